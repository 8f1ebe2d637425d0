/*
 * A saved copy of a summary parameter config, with the MD5 of its entries to tell whether the
 * config has changed since.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

/**
 * 汇总参数配置快照
 */
public class SumPlanParamConfigSnapshot extends SumPlanParamConfig {

    private static final long serialVersionUID = 1L;

    private String configInfoListMD5;

    public String getConfigInfoListMD5() {
        return configInfoListMD5;
    }

    public void setConfigInfoListMD5(String configInfoListMD5) {
        this.configInfoListMD5 = configInfoListMD5;
    }
}
