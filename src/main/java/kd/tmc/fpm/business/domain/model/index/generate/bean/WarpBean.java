/*
 * Wraps one piece of data with the key it is indexed by and its dimension info, as input for
 * QueryIndexInfoMapGenerator.build.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class WarpBean<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private K key;

    private DimensionInfoBean dimensionInfoBean;

    private V data;

    public WarpBean(K key, DimensionInfoBean dimensionInfoBean, V data) {
        this.key = key;
        this.dimensionInfoBean = dimensionInfoBean;
        this.data = data;
    }

    public K getKey() {
        return key;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public V getData() {
        return data;
    }
}
