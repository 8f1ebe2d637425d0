/*
 * Maps business base data (main entity, optionally together with an assist entity) to the members
 * of one dimension, as a list of MappingInfo rows.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.List;

/**
 * Plain holder with no lookup logic: finding the member for a base data value means walking the
 * mappings list outside this class.
 */
public class DimMemberMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    /**
     * 业务基础资料实体编码
     */
    private String mainEntityType;

    /**
     * 维度id
     */
    private Long dimId;

    /**
     * 是否使用辅助基础资料
     */
    private boolean assistEntity;

    /**
     * Only stored; nothing keeps it in step with the assistEntity flag, so a set type with the
     * flag false, or a true flag with no type, is accepted.
     */
    private String assistEntityType;

    /**
     * Starts null and is stored as given by the setter, not copied.
     */
    private List<MappingInfo> mappings;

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

    public String getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(String mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    /**
     * Nothing here ties this id to the dimId of a MatchMapping that holds this mapping; the two
     * are kept apart.
     */
    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    /**
     * Primitive, so a mapping whose setter is never called reads false.
     */
    public boolean isAssistEntity() {
        return assistEntity;
    }

    public void setAssistEntity(boolean assistEntity) {
        this.assistEntity = assistEntity;
    }

    public String getAssistEntityType() {
        return assistEntityType;
    }

    public void setAssistEntityType(String assistEntityType) {
        this.assistEntityType = assistEntityType;
    }

    /**
     * May return null when no rows were set, so callers must check before iterating.
     */
    public List<MappingInfo> getMappings() {
        return mappings;
    }

    public void setMappings(List<MappingInfo> mappings) {
        this.mappings = mappings;
    }
}
