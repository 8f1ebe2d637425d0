/*
 * Builds a matching key from one plan execute record: the report org, the members of system
 * dimensions, and the members of detail or float dimensions that the record says were hit. The
 * constructor fills everything from the record's report data, and isMatch then compares another
 * combination against this one. The check runs one way only. It walks just the other object's
 * entries, so this combination may hold extra dimensions the other lacks and still match.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 维度组合，封装维度配置
 */
public class DimensionCombination {

    private static Log logger = LogFactory.getLog(DimensionCombination.class);

    /**
     * Holds org, subject, period and currency; it is filled once in the static block and read-only
     * afterwards, so members of these types always go into dimensionValueMap.
     */
    private static Set<DimensionType> SYSTEM_DIMENSION_TYPE;

    /**
     * 维度id，维度成员Id
     */
    private Map<Long, Object> dimensionValueMap = new HashMap<>(16);


    /**
     * 明细字段id，明细字段取值
     */
    private Map<Long, Object> detailFieldValueMap = new HashMap<>(16);

    /**
     *  编报主体
     */
    private Long reportOrgId;

    /**
     * 编报主体维度id
     */
    private Long reportOrgDimensionId;


    static {
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(DimensionType.ORG);
        dimensionTypeSet.add(DimensionType.SUBJECTS);
        dimensionTypeSet.add(DimensionType.PERIOD);
        dimensionTypeSet.add(DimensionType.CURRENCY);
        SYSTEM_DIMENSION_TYPE = Collections.unmodifiableSet(dimensionTypeSet);
    }



    public DimensionCombination(PlanExecuteRecord planExecuteRecord) {
        ReportData reportData = planExecuteRecord.getReportData();
        List<TemplateDim> dimList = reportData.getDimList();

        List<Long> detailMatchedDimIdS = planExecuteRecord.getDetailMatchedDimIdS();
        List<Long> floatMatchedDimIdS = planExecuteRecord.getFloatMatchedDimIdS();
        // Null id lists are replaced by empty ones so the contains checks below never throw; when
        // both are empty, only system dimensions are recorded.
        detailMatchedDimIdS = Objects.isNull(detailMatchedDimIdS) ? Collections.emptyList() : detailMatchedDimIdS;
        floatMatchedDimIdS = Objects.isNull(floatMatchedDimIdS) ? Collections.emptyList() : floatMatchedDimIdS;

        for (TemplateDim templateDim : dimList) {
            Long dimensionId = templateDim.getDimensionId();
            DimensionType dimType = templateDim.getDimType();
            Object dimVal = reportData.getDimValByDimensionId(dimensionId);
            if (SYSTEM_DIMENSION_TYPE.contains(dimType)) {
                //系统维度
                if (dimType == DimensionType.ORG) {
                    // The cast throws ClassCastException if the org member is not a Long, and when
                    // there are several org dimensions the last one wins.
                    this.reportOrgId = (Long) dimVal;
                    this.reportOrgDimensionId = dimensionId;
                }
                // The org member is stored here too, so isMatch also compares it as a dimension
                // member and not only through reportOrgId.
                dimensionValueMap.put(dimensionId, dimVal);
                continue;
            }
            //预算的明细维度，只有命中明细字段的时候，记录维度成员信息
            if (dimType == DimensionType.DETAILDIM) {
                // A detail dimension missing from the detail list is skipped even if it appears in
                // the float list.
                if (detailMatchedDimIdS.contains(dimensionId)) {
                    detailFieldValueMap.put(dimensionId, dimVal);
                }
                continue;
            }
            //预算的自定义维度，只有命中普通字段且是浮动维度的时候，才记录维度成员信息
            if (floatMatchedDimIdS.contains(dimensionId)) {
                detailFieldValueMap.put(dimensionId, dimVal);
            }
        }
    }

    /**
     * 其他维度组合是否匹配当前维度组合
     * @param dimensionCombination 其他维度组合
     * @return true匹配 false 不匹配
     */
    public boolean isMatch(DimensionCombination dimensionCombination) {
        logger.info("维度匹配，当前维度信息：{}，待匹配维度信息：{}", this, dimensionCombination);
        //编报主体必须一致
        if (!Objects.equals(dimensionCombination.getReportOrgId(), this.reportOrgId)) {
            logger.info("编报主体不一致，当前编报主体:{},待匹配编报主体{}", this.reportOrgId, dimensionCombination.getReportOrgId());
            return false;
        }

        //系统维度，维度成员必须一致
        Map<Long, Object> dimensionValueMap = dimensionCombination.getDimensionValueMap();
        for (Map.Entry<Long, Object> entry : dimensionValueMap.entrySet()) {
            Long dimensionId = entry.getKey();
            Object value = entry.getValue();
            // A key the other has but this lacks gives null here, so it matches only if the
            // other's value is also null; e.g. other {5: 7} against this {} fails, while other {}
            // against this {5: 7} passes.
            Object currentVal = this.dimensionValueMap.get(dimensionId);
            if (!Objects.equals(currentVal, value)) {
                logger.info("匹配失败,维度：{}，对应的维度成员不一致,当前维度成员{}，待匹配维度成员:{}", dimensionId, currentVal, value);
                return false;
            }
        }
        //关键字段，必须一致
        Map<Long, Object> detailFieldValueMap = dimensionCombination.getDetailFieldValueMap();
        for (Map.Entry<Long, Object> entry : detailFieldValueMap.entrySet()) {
            Long dimensionId = entry.getKey();
            Object value = entry.getValue();
            Object currentVal = this.detailFieldValueMap.get(dimensionId);
            if (!Objects.equals(currentVal, value)) {
                logger.info("匹配失败,明细字段：{}，对应的明细字段取值,当前取值{}，待匹配取值:{}", dimensionId, currentVal, value);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the live map, so changes a caller makes to it alter later matches.
     */
    public Map<Long, Object> getDimensionValueMap() {
        return dimensionValueMap;
    }

    public Map<Long, Object> getDetailFieldValueMap() {
        return detailFieldValueMap;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Long getReportOrgDimensionId() {
        return reportOrgDimensionId;
    }

    @Override
    public String toString() {
        return "DimensionCombination{" +
                "dimensionValueMap=" + dimensionValueMap +
                ", detailFieldValueMap=" + detailFieldValueMap +
                ", reportOrgId=" + reportOrgId +
                ", reportOrgDimensionId=" + reportOrgDimensionId +
                '}';
    }
}
