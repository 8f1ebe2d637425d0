/*
 * One fund plan system read from an import file: its name, the duty org and that org's currency,
 * and the exchange rate table.
 */
package kd.tmc.fpm.business.domain.model.bodysysimport;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 体系导入信息
 */
public class BodySysImportInfo implements Serializable {

    private String bodySysName;

    //责任组织
    private DynamicObject dutyOrgId;

    private Long dutyOrgCurrencyId;

    private Long rateTableId;

    public String getBodySysName() {
        return bodySysName;
    }

    public DynamicObject getDutyOrgId() {
        return dutyOrgId;
    }

    public Long getDutyOrgCurrencyId() {
        return dutyOrgCurrencyId;
    }

    public Long getRateTableId() {
        return rateTableId;
    }

    public void setBodySysName(String bodySysName) {
        this.bodySysName = bodySysName;
    }

    public void setDutyOrgId(DynamicObject dutyOrgId) {
        this.dutyOrgId = dutyOrgId;
    }

    public void setDutyOrgCurrencyId(Long dutyOrgCurrencyId) {
        this.dutyOrgCurrencyId = dutyOrgCurrencyId;
    }

    public void setRateTableId(Long rateTableId) {
        this.rateTableId = rateTableId;
    }
}
