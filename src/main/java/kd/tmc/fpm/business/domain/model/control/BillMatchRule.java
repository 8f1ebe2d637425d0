/*
 * A bill match rule (业务取数规则): which business bill of which fund plan system is matched to
 * plan data, under which conditions, and how its fields map to dimensions. A rule without a mapping
 * entry number reads its fields from the bill head.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BillMatchRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long systemId;

    private String name;

    private String number;

    /**
     * 业务单据实体编码
     */
    private String entityType;

    /**
     * 异常条件
     */
    private String extraCondition;

    /**
     * 适用条件
     */
    private String applyCondition;

    /**
     * 取数分录标识，单头取数时为空
     */
    private String mappingEntryNumber;

    private boolean enable;

    /**
     * 无映射行时为空
     */
    private List<MatchMapping> mappings;

    /**
     * 是否按单头取数
     */
    public boolean isBillHead() {
        return StringUtils.isBlank(mappingEntryNumber);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setExtraCondition(String extraCondition) {
        this.extraCondition = extraCondition;
    }

    public String getApplyCondition() {
        return applyCondition;
    }

    public void setApplyCondition(String applyCondition) {
        this.applyCondition = applyCondition;
    }

    public String getMappingEntryNumber() {
        return mappingEntryNumber;
    }

    public void setMappingEntryNumber(String mappingEntryNumber) {
        this.mappingEntryNumber = mappingEntryNumber;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<MatchMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MatchMapping> mappings) {
        this.mappings = mappings;
    }
}
