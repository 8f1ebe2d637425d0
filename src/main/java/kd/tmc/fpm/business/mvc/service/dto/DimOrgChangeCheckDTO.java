/*
 * Serializable input for a dimension member check, holding only the newly added records as a list
 * of DynamicObject with plain accessors.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度成员校验入参
 */
public class DimOrgChangeCheckDTO implements Serializable {


    /**
     * 新增加的数据
     */
    private List<DynamicObject> newData;

    public List<DynamicObject> getNewData() {
        return newData;
    }

    public void setNewData(List<DynamicObject> newData) {
        this.newData = newData;
    }
}
