/*
 * Translates between a fund plan system's dimensions and members and their counterparts in the
 * system's multidimensional cube (Shrek): cube dimensions are named by dimension number, members by
 * their sync key (see CommonUtils.getSyncShrekKey). It also names the dimensions the cube adds of
 * its own (version, main-table flag, amount unit, report period).
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 维度与多维模型维度的对应关系
 */
public class RelationDimensionShrekDimMap {

    //多维模型自带的维度
    private static final String VERSION_DIM = "version";
    private static final String MAIN_TABLE_DIM = "maintable";
    private static final String AMOUNT_UNIT_DIM = "amountunit";
    private static final String REPORT_PERIOD_DIM = "ReportPeriodDim";

    private final FundPlanSystem system;

    //维度id -> 维度 (体系主维度)
    private final Map<Long, Dimension> dimensionMap = new LinkedHashMap<>(16);

    //多维维度编码 -> 模板维度
    private final Map<String, TemplateDim> templateDimMap = new HashMap<>(16);

    //成员id -> 成员
    private final Map<Long, DimMember> memberMap = new HashMap<>(256);

    //维度id -> (多维成员编码 -> 成员)
    private final Map<Long, Map<String, DimMember>> memberKeyMap = new HashMap<>(16);

    private RelationDimensionShrekDimMap(FundPlanSystem system) {
        this.system = system;
        for (Dimension dimension : system.getMainDimList()) {
            dimensionMap.put(dimension.getId(), dimension);
            TemplateDim templateDim = new TemplateDim();
            templateDim.setDimensionId(dimension.getId());
            templateDim.setDimensionName(dimension.getName());
            templateDim.setDimType(dimension.getDimType());
            templateDimMap.put(dimension.getNumber(), templateDim);
            Map<String, DimMember> keyMap = new HashMap<>(64);
            for (DimMember member : dimension.getAllDimMemberList()) {
                memberMap.put(member.getId(), member);
                keyMap.put(CommonUtils.getSyncShrekKey(member), member);
            }
            memberKeyMap.put(dimension.getId(), keyMap);
        }
    }

    public static RelationDimensionShrekDimMap getInstance(FundPlanSystem system) {
        return new RelationDimensionShrekDimMap(system);
    }

    public static boolean isMultiCustomAddReportVersionDim(String multiDimension) {
        return VERSION_DIM.equalsIgnoreCase(multiDimension);
    }

    public static boolean isMultiCustomAddReportMainTableDim(String multiDimension) {
        return MAIN_TABLE_DIM.equalsIgnoreCase(multiDimension);
    }

    public static boolean isMultiCustomAddReportAmountUnitDim(String multiDimension) {
        return AMOUNT_UNIT_DIM.equalsIgnoreCase(multiDimension);
    }

    public static boolean isMultiCustomAddReportPeriodDim(String multiDimension) {
        return REPORT_PERIOD_DIM.equalsIgnoreCase(multiDimension);
    }

    /**
     * The cube of the system.
     */
    public String getCubName() {
        return system.getShrekKey();
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public Long getSystemId() {
        return system.getId();
    }

    /**
     * A new map of the system's main dimensions by id; changing it leaves this object alone.
     */
    public Map<Long, Dimension> copyDimensionMap() {
        return new LinkedHashMap<>(dimensionMap);
    }

    /**
     * The member of any main dimension with this id, or null.
     */
    public DimMember getDimMember(Long memberId) {
        return memberMap.get(memberId);
    }

    /**
     * The cube key of a member, or null for an unknown id.
     */
    public String getMultiDimMemberKey(Long memberId) {
        DimMember member = memberMap.get(memberId);
        return member == null ? null : CommonUtils.getSyncShrekKey(member);
    }

    /**
     * The template dimension standing for a cube dimension, or null when it is none of the
     * system's.
     */
    public TemplateDim getRelationTemplateDimension(String multiDimension) {
        return templateDimMap.get(multiDimension);
    }

    /**
     * The member of the dimension that has this cube key, or null.
     */
    public DimMember getRelationDimMember(Long dimensionId, String memberKey) {
        return memberKeyMap.getOrDefault(dimensionId, new HashMap<>(0)).get(memberKey);
    }

    public Long getRelationDimMemberId(Long dimensionId, String memberKey) {
        DimMember member = getRelationDimMember(dimensionId, memberKey);
        return member == null ? null : member.getId();
    }
}
