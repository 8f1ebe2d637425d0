/*
 * The query for inner-cancel rules: the system they belong to.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

/**
 * 内部抵消规则查询参数
 */
public class InnerCancelRuleParam implements Serializable {

    private Long systemId;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}
