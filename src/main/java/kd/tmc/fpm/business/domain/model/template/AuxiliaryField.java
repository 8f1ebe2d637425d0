/*
 * An auxiliary field of a fund plan system (an extra text value kept on report rows, such as an
 * adjust reason): its id, number, owning system and use type.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldType;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;

/**
 * 辅助字段
 */
public class AuxiliaryField implements Serializable {

    private Long id;

    private String number;

    private Long systemId;

    private AuxiliaryFieldsUseType useType;

    private AuxiliaryFieldType type;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public AuxiliaryFieldsUseType getUseType() {
        return useType;
    }

    public AuxiliaryFieldType getType() {
        return type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setUseType(AuxiliaryFieldsUseType useType) {
        this.useType = useType;
    }

    public void setType(AuxiliaryFieldType type) {
        this.type = type;
    }
}
