/*
 * A smart collection scheme (fpm_smartcollect): from which source bill (and which of its entities)
 * bills are collected into which target bill, under which apply condition, with which field mappings.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;
import java.util.List;

public class IntelligentGatherScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    // 方案id
    private Long id;

    // 方案编码
    private String number;

    // 方案名称
    private String name;

    // 来源单据
    private String sourceBill;

    // 关联实体（来源单据或其分录）
    private String linkEntity;

    // 目标单据
    private String targetBill;

    // 适用条件（CRCondition JSON）
    private String applyCondi;

    // 字段映射
    private List<FieldMapRelation> fieldMapRelations;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getLinkEntity() {
        return linkEntity;
    }

    public void setLinkEntity(String linkEntity) {
        this.linkEntity = linkEntity;
    }

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getApplyCondi() {
        return applyCondi;
    }

    public void setApplyCondi(String applyCondi) {
        this.applyCondi = applyCondi;
    }

    public List<FieldMapRelation> getFieldMapRelations() {
        return fieldMapRelations;
    }

    public void setFieldMapRelations(List<FieldMapRelation> fieldMapRelations) {
        this.fieldMapRelations = fieldMapRelations;
    }
}
