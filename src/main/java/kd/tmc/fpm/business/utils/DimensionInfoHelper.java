/*
 * Turns report rows into dimension id and value pairs, matches rows on detail fields, resolves
 * display names and member codes, and derives subject mappings from a FundPlanSystem. Most
 * extractors walk ReportData.getDimList() and getDimValList() by the same index, so position i in
 * one list always describes position i in the other. Name and code lookups go through cached loads
 * by entity name. The subject-flow methods build an in-memory virtual dimension and append it to
 * the system's dimension list. Nothing is kept between calls except the logger and the closures
 * returned by the filter and path factories.
 */
package kd.tmc.fpm.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;
import kd.tmc.fpm.business.domain.service.impl.CommonDimMemberStrategy;
import kd.tmc.fpm.business.domain.service.impl.ReportDimensionMemberStrategy;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.utils.DateTimeUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless utility class: every member is static and the logger is the only field.
 */
public class DimensionInfoHelper {


    /**
     * Used only by the detail-field match filter, which logs every row it tests at info level.
     */
    private static final Log logger = LogFactory.getLog(DimensionInfoHelper.class);

    /**
     * 将维度信息中的核算组织字段替换为上一层组织的组织id
     *
     * @param reportData 编制数据
     * @param sumOrgId   上一层的组织id
     * @return 替换后的维度信息，明细维度字段被抛弃
     */
    public static DimensionInfoBean replaceSumOrgFromDownDimensionInfo(ReportData reportData, Long sumOrgId) {
        // Passes filterDetailField as true, so detail dimensions never reach the result.
        return replaceSumOrgFromDownDimensionInfo(reportData, sumOrgId, true);
    }


    /**
     * Writes through List.set on the list returned by getMemberIdList, with no copy taken here,
     * and relies on the id and member lists being parallel. Only the first position of dimensionId
     * is replaced, because indexOf stops there. An absent id leaves the bean unchanged.
     */
    public static void replaceDimValue(DimensionInfoBean dimensionInfoBean, Long dimensionId, Object value) {
        List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
        List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
        int index = dimensionIdList.indexOf(dimensionId);
        if (index == -1) {
            return;
        }
        memberIdList.set(index, value);
    }


    /**
     * 将维度信息中的核算组织字段替换为上一层组织的组织id
     *
     * @param reportData        编制数据
     * @param sumOrgId          上一层的组织id
     * @param filterDetailField 是否过滤明细字段
     * @return 替换后的维度信息
     */
    public static DimensionInfoBean replaceSumOrgFromDownDimensionInfo(ReportData reportData, Long sumOrgId, boolean filterDetailField) {
        // The row's template dimensions and values are parallel lists, so each index in one refers
        // to the same dimension in the other.
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        return replaceSumOrgFromDownDimensionInfo(dimList, dimValList, sumOrgId, filterDetailField);
    }

    /**
     * 将维度信息中的核算组织字段替换为上一层组织的组织id
     *
     * @param templateDims      维度定义
     * @param dimValList        维度值
     * @param sumOrgId          上一层的组织id
     * @param filterDetailField 是否过滤明细字段
     * @return 替换后的维度信息
     */
    public static DimensionInfoBean replaceSumOrgFromDownDimensionInfo(List<TemplateDim> templateDims, List<Object> dimValList, Long sumOrgId, boolean filterDetailField) {
        // Walks from the last template dimension back to the first, so both result lists come out
        // in reverse template order. Example: dims [ORG, CURRENCY, detail] with values [o1, c1,
        // d1] and filterDetailField true give ids [CURRENCY, ORG] and values [c1, sumOrgId].
        List<Long> dimensionIdList = new ArrayList<>(templateDims.size());
        List<Object> dimensionValueList = new ArrayList<>(templateDims.size());
        for (int i = templateDims.size() - 1; i >= 0; i--) {
            TemplateDim templateDim = templateDims.get(i);
            // A dimension is kept when it is not a detail dimension or when filtering is off.
            // Empty values are not dropped here. The ORG-type dimension takes sumOrgId in place of
            // its own value, and every other kept dimension keeps the row value at the same index.
            if (!templateDim.isDetailDim() || !filterDetailField) {
                dimensionIdList.add(templateDim.getDimensionId());
                dimensionValueList.add(templateDim.getDimType() == DimensionType.ORG ? sumOrgId : dimValList.get(i));
            }
        }
        return DimensionInfoBean.of(dimensionIdList, dimensionValueList);
    }

    /**
     * 获取维度信息，忽略明细字段、忽略空值
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData) {
        // Uses an accept-all predicate with empty values dropped. The result holds every
        // non-DETAILDIM dimension whose value EmptyUtil does not consider empty, in reverse
        // template order.
        return getDimensionInfoBeanByFilter(reportData, t -> true);
    }

    /**
     * 获取维度信息，忽略明细字段、忽略空值
     */
    public static DimensionInfoBean getDimensionInfoBean(List<TemplateDim> templateDims, List<Object> dimValList) {
        // Same rule as the ReportData overload, applied to lists the caller supplies directly. The
        // two lists must have matching positions.
        return getDimensionInfoBeanByFilter(templateDims, dimValList, true, t -> true);
    }

    /**
     * 获取维度信息，忽略明细字段、忽略空值
     */
    public static DimensionInfoBean getDimensionInfoBean(List<TemplateDim> templateDims, List<Object> dimValList,Predicate<TemplateDim> filterFun) {
        // The caller's predicate narrows the dimensions further. DETAILDIM dimensions and empty
        // values are still dropped.
        return getDimensionInfoBeanByFilter(templateDims, dimValList, true, filterFun);
    }

    /**
     * 根据模板维度、录入样式去获取对应的维度信息
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData, ReportTemplate reportTemplate) {
        // The default predicate keeps only template dimensions that are visible and are not detail
        // dimensions.
        return getDimensionInfoBean(reportData, reportTemplate, t -> !t.isDetailDim() && t.isVisible());
    }
    public static DimensionInfoBean getMainDimensionInfoBean(ReportData reportData) {
        // Keeps dimensions whose type reports itself as a main dimension type. Empty values are
        // dropped.
        return getDimensionInfoBeanByFilter(reportData,templateDim -> templateDim.getDimType().isMainDimensionType());
    }

    /**
     * 根据模板维度、录入样式去获取对应的维度信息
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData, ReportTemplate reportTemplate, Predicate<TemplateDim> predicate) {
        // First collects the ids of the template's dimensions that pass the predicate.
        // EvalDimensionCombination then picks those dimensions out of the row.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        Set<Long> dimensionIds = allTemplateDim.stream().filter(predicate::test).map(TemplateDim::getDimensionId).collect(Collectors.toSet());

        EvalDimensionCombination evalDimensionCombination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, templateDim -> dimensionIds.contains(templateDim.getDimensionId()));
        List<EvalDimensionVal> evalDimensionValList = evalDimensionCombination.getEvalDimensionValList();

        // The id and value lists follow the order of the combination's value list, not the
        // template order, and they stay paired one to one.
        return DimensionInfoBean.of(
                evalDimensionValList.stream().map(EvalDimensionVal::getDimensionId).collect(Collectors.toList()),
                evalDimensionValList.stream().map(EvalDimensionVal::getValue).collect(Collectors.toList()));
    }

    /**
     * 根据过滤器获取维度信息
     *
     * @param reportData
     * @param filter     过滤器
     * @return
     */
    public static DimensionInfoBean getDimensionInfoBeanByFilter(ReportData reportData, Predicate<TemplateDim> filter) {
        // Empty values are dropped by default.
        return getDimensionInfoBeanByFilter(reportData, true, filter);
    }


    /**
     * 根据过滤器获取维度信息
     *
     * @param reportData
     * @param filterEmptyVale 是否过滤空值
     * @param filter          过滤器
     * @return 目标维度信息
     */
    public static DimensionInfoBean getDimensionInfoBeanByFilter(ReportData reportData, boolean filterEmptyVale, Predicate<TemplateDim> filter) {
        // Unpacks the row's parallel lists and defers to the list-based overload.
        List<Object> dimValList = reportData.getDimValList();
        List<TemplateDim> dimList = reportData.getDimList();
        return getDimensionInfoBeanByFilter(dimList , dimValList, filterEmptyVale ,filter);
    }

    /**
     * 根据过滤器获取维度信息
     *
     * @param filterEmptyVale 是否过滤空值
     * @param filter          过滤器
     * @return 目标维度信息
     */
    public static DimensionInfoBean getDimensionInfoBeanByFilter(List<TemplateDim> templateDims, List<Object> dimValList, boolean filterEmptyVale, Predicate<TemplateDim> filter) {
        // Same reverse walk as the sum-org replacement, so results run from the last template
        // dimension to the first.
        List<Long> dimensionIdList = new ArrayList<>(templateDims.size());
        List<Object> dimensionValueList = new ArrayList<>(templateDims.size());
        for (int i = templateDims.size() - 1; i >= 0; i--) {
            TemplateDim templateDim = templateDims.get(i);
            // DETAILDIM dimensions are always skipped here, whatever the predicate says.
            if (templateDim.getDimType() != DimensionType.DETAILDIM && filter.test(templateDim)) {
                Object val = dimValList.get(i);
                // With filterEmptyVale false, null or empty values are kept, so the two lists stay
                // the same length but may carry nulls.
                if (!filterEmptyVale || !EmptyUtil.isEmpty(val)) {
                    dimensionIdList.add(templateDim.getDimensionId());
                    dimensionValueList.add(val);
                }
            }
        }
        return DimensionInfoBean.of(dimensionIdList, dimensionValueList);
    }


    /**
     * Builds the lookup maps once from the system's main dimensions and returns a reusable
     * function. That function renders a bean as member names joined by "/", ordered by
     * getScoreByDimensionType. Members are keyed by id, and the first one wins on a duplicate.
     * Collectors.toMap on the dimension ids throws IllegalStateException if two main dimensions
     * share an id.
     */
    public static Function<DimensionInfoBean, String> getDimPathFunction(FundPlanSystem system) {
        // 全维度数据
        Map<Long, Dimension> dimensionMap = system.getMainDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // 维度成员数据
        Map<Long, DimMember> dimMemberMap = system.getMainDimList().stream().map(Dimension::getAllDimMemberList).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, m -> m, (a, b) -> a));

        // Example: a bean with CURRENCY member named CNY and ORG member named HQ renders as
        // "HQ/CNY", since ORG scores 1 and CURRENCY scores 20. Dimensions with equal scores keep
        // whatever order the HashMap key set yields.
        return dimensionInfoBean -> {
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            // 得到目标编制数据的维度和名称映射关系
            Map<Long, String> dimNameMap = new HashMap<>(dimensionIdList.size());
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                // Dimension ids that are not in the system's main list are skipped. So are member
                // ids with no known member. Neither leaves a segment in the path.
                if (dimensionMap.containsKey(dimensionId)) {
                    Object memberId = memberIdList.get(i);
                    DimMember dimMember = dimMemberMap.get(memberId);
                    if (!Objects.isNull(dimMember)) {
                        // putIfAbsent keeps the first name when the bean lists the same dimension
                        // twice.
                        dimNameMap.putIfAbsent(dimensionId, dimMember.getName());
                    }
                }
            }
            // 按维度类型排序，固定展示顺序
            return dimNameMap.keySet().stream().map(dimensionMap::get)
                    .sorted(Comparator.comparing(dimension -> getScoreByDimensionType(dimension)))
                    .map(Dimension::getId)
                    .map(dimNameMap::get)
                    .collect(Collectors.joining("/"));
        };
    }


    /**
     * 数值越小越靠前
     *
     * @param dimension
     * @return
     */
    public static int getScoreByDimensionType(Dimension dimension) {
        // Lower scores sort first. A PLAN_AMOUNT detail dimension and any type not listed score 0,
        // ahead of ORG at 1. SETTLEMENT_TYPE, ACCOUNTTYPE and COMPANY tie at 50. The
        // counterparty-type detail dimension scores 90 and every other detail dimension scores
        // 100.
        DimensionType dimType = dimension.getDimType();
        switch (dimType) {
            case ORG:
                return 1;
            case CURRENCY:
                return 20;
            case PERIOD:
                return 30;
            case SUBJECTS:
                return 40;
            case SETTLEMENT_TYPE:
            case ACCOUNTTYPE:
            case COMPANY:
                return 50;
            case CUSTOM:
                return 60;
            case DETAILDIM:
                 DetailDimType detailDimType = dimension.getDetailDimType();
                if(detailDimType == DetailDimType.PLAN_AMOUNT){
                    return 0;
                }
                if(detailDimType == DetailDimType.CONNTERPARTY_TYPE){
                    return 90;
                }
                return 100;
            default:
                break;
        }
        return 0;
    }

    /**
     * 获取需要进行明细控制的字段map
     *
     * @param reportData                    目标编制数据
     * @param detailControlBaseDimensionIds 需要进行明细控制的字段id
     * @return 对应的编制数据的明细字段id和字段值的对应关系
     */
    public static Map<Long, Object> getDetailDimValueMap(ReportData reportData, Set<Long> detailControlBaseDimensionIds) {
        // Values that EmptyUtil considers empty are left out by default.
        return getDetailDimValueMap(reportData, detailControlBaseDimensionIds, true);
    }

    /**
     * 获取需要进行明细控制的字段map
     *
     * @param reportData                    目标编制数据
     * @param detailControlBaseDimensionIds 需要进行明细控制的字段id
     * @param filterNullOrEmpty             是否过滤空值
     * @return 对应的编制数据的明细字段id和字段值的对应关系
     */
    public static Map<Long, Object> getDetailDimValueMap(ReportData reportData, Set<Long> detailControlBaseDimensionIds, boolean filterNullOrEmpty) {
        // Walks in template order and keeps only visible dimensions whose id is in the given set.
        // Nothing here checks that a dimension is a detail dimension, so a main dimension id in
        // the set is returned too.
        Map<Long, Object> detailDimValueMap = new HashMap<>(detailControlBaseDimensionIds.size());
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.isVisible()) {
                Long dimensionId = templateDim.getDimensionId();
                if (!detailControlBaseDimensionIds.contains(dimensionId)) {
                    continue;
                }
                Object val = dimValList.get(i);
                // If the same id occurs at two visible positions, the later value wins because put
                // overwrites.
                if (!filterNullOrEmpty || !EmptyUtil.isEmpty(val)) {
                    detailDimValueMap.put(dimensionId, val);
                }
            }
        }
        return detailDimValueMap;
    }

    public static Predicate<ReportData> getDetailFieldMatchFilter(Map<Long, Object> detailDimValueMap) {
        // Compares on exactly the keys of the reference map. A reference entry already dropped as
        // empty is therefore not checked on the row either.
        return getDetailFieldMatchFilter(detailDimValueMap, detailDimValueMap.keySet());
    }

    /**
     * 返回是否明细字段匹配的过滤器
     * @param detailDimValueMap 用作对比的明细字段id和字段值的对应关系
     * @param detailControlBaseDimensionIds 需要对比的维度id集合
     * @return 返回是否匹配的过滤器，值匹配则过滤通过
     */
    public static Predicate<ReportData> getDetailFieldMatchFilter(Map<Long, Object> detailDimValueMap, Set<Long> detailControlBaseDimensionIds) {
        // The predicate re-extracts each row's values for the id set, dropping empty ones. It then
        // requires equal map sizes and Objects.equals on every reference entry. Example: reference
        // {A=1, B=2} matches a row yielding {A=1, B=2}. It fails a row yielding {A=1} on size and
        // one yielding {A=1, B=3} on value. Because Objects.equals is used, a Long 2 does not
        // match an Integer 2 or the text "2".
        return rd -> {
            Map<Long, Object> rdDetailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(rd, detailControlBaseDimensionIds);
            logger.info("明细字段匹配,待匹配的明细字段维度id：{}，待匹配的编制数据：{}，对应的明细字段值：{}，目标编制数据的明细字段值：{}",detailControlBaseDimensionIds,rd.getId(),rdDetailDimValueMap,detailDimValueMap);
            // Equal sizes plus every reference key matching means the two maps hold the same
            // entries. A row missing a key cannot pass with a null lookup alone.
            if (detailDimValueMap.size() != rdDetailDimValueMap.size()) {
                return false;
            }
            for (Map.Entry<Long, Object> entry : detailDimValueMap.entrySet()) {
                Long key = entry.getKey();
                Object value = entry.getValue();
                Object val = rdDetailDimValueMap.get(key);
                if (!Objects.equals(val, value)) {
                    return false;
                }
            }
            return true;
        };

    }

    /**
     * 返回主维度值，主维度不包括明细维度
     *
     * @param dimList    所有维度
     * @param dimValList 所有维度值
     * @param dimType    需要查找的维度
     * @return
     */
    public static Object getMainDimVal(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType) {
        // DETAILDIM is refused up front. A null detail type passed to getDimVal would otherwise
        // match the first detail dimension found.
        if (dimType == DimensionType.DETAILDIM) {
            return null;
        }
        // Passing a null detail type makes the lookup match on dimension type alone.
        return getDimVal(dimList, dimValList, dimType, null);
    }


    /**
     * 返回某个维度值
     *
     * @param dimList       所有维度
     * @param dimValList    所有维度值
     * @param dimType       需要查找的维度
     * @param detailDimType 需要查找的明细维度
     * @return
     */
    public static Object getDimVal(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType, DetailDimType detailDimType) {
        // Returns the value at the matched index, or null when no dimension matches. A null value
        // stored at a match also gives null, so callers cannot tell the two cases apart.
        OptionalInt dimValIdxOpt = getDimIdx(dimList, dimType, detailDimType);
        return dimValIdxOpt.isPresent() ? dimValList.get(dimValIdxOpt.getAsInt()) : null;
    }


    public static String getDimValDisplayName(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType, DetailDimType detailDimType) {
        // No matching dimension gives null before any value is read.
        OptionalInt dimValIdxOpt = getDimIdx(dimList, dimType, detailDimType);
        if (!dimValIdxOpt.isPresent()) {
            return null;
        }
        int idx = dimValIdxOpt.getAsInt();
        Object auxDimVal = null;
        // A counterparty name is resolved against the entity given by the counterparty-type
        // dimension of the same row, so that value is fetched and passed as auxDimVal. For every
        // other type auxDimVal stays null.
        if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
            //如果是交易伙伴，需要找到交易类型，因为交易伙伴需要取交易类型对应的值
            OptionalInt opUserTypeDetailDimIdx = getDimIdx(dimList, DimensionType.DETAILDIM, DetailDimType.CONNTERPARTY_TYPE);
            auxDimVal = opUserTypeDetailDimIdx.isPresent()? dimValList.get(opUserTypeDetailDimIdx.getAsInt()) : null;
        }
        // Hands the matched template, its value and the helper value to the single-value overload,
        // which picks the lookup by type.
        return DimensionInfoHelper.getDimValDisplayName(dimList.get(idx), dimValList.get(idx), auxDimVal);
    }

    private static OptionalInt getDimIdx(List<TemplateDim> dimList, DimensionType dimType, DetailDimType detailDimType) {
        // A null detailDimType matches any detail type. findAny is not bound to return the first
        // match, so when several positions match, the contract does not fix which one is used.
        return IntStream.range(0, dimList.size()).filter(i -> dimType == dimList.get(i).getDimType()
                && (detailDimType == null || detailDimType == dimList.get(i).getDetailDimType())
        ).findAny();
    }

    /**
     * Checks in order. An empty value gives null. A main dimension value is a member id whose name
     * is loaded from the cached fpm_member entity. Bank category, bank account and business
     * partner values are ids in the entity named by the detail type's extVal. A plan date is
     * formatted as a date. Extra fields use the template's own data type and base data type.
     * Anything else becomes String.valueOf.
     */
    public static String getDimValDisplayName(TemplateDim dimTpl, Object dimVal, Object auxDimVal) {
        if (EmptyUtil.isEmpty(dimVal)) {
            return null;
        }
        if (dimTpl.getDimType() != DimensionType.DETAILDIM) {
            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(dimVal, "fpm_member", "name");
            return Objects.nonNull(dynamicObject) ? dynamicObject.getLocaleString("name").getLocaleValue() : null;
        }
        DetailDimType detailDimType = dimTpl.getDetailDimType();
        if (Arrays.asList(DetailDimType.BANK_CATE, DetailDimType.BANK_ACCOUNT, DetailDimType.BUSINESS_PARTNER).contains(detailDimType)) {
            return getDetailDimDataDisplayName(DetailDataType.BASEDATA, dimVal, String.valueOf(detailDimType.getExtVal()));
        }
        if (DetailDimType.PLAN_DATE == detailDimType) {
            return getDetailDimDataDisplayName(DetailDataType.DATE, dimVal, null);
        }
        if (DetailDimType.COUNTERPARTY_NAME == detailDimType) {
            if (Objects.nonNull(auxDimVal)) {
                // auxDimVal is cast to String, so a non-String counterparty-type value throws
                // ClassCastException. With no counterparty type in the row, the raw value text is
                // returned instead.
                String bdEntity = (String) auxDimVal;
                return getDetailDimDataDisplayName(DetailDataType.MUTIBASEDATA, dimVal, bdEntity);
            } else {
                return String.valueOf(dimVal);
            }
        }
        // Extra fields carry their own data type on the template. A null type there leads to null
        // from getDetailDimDataDisplayName.
        if (DetailDimType.isExtraField(detailDimType)) {
            return getDetailDimDataDisplayName(dimTpl.getDetailDataType(), dimVal, dimTpl.getBaseDataType());
        }
        return String.valueOf(dimVal);
    }

    /**
     * A null data type gives null. Example: a BigDecimal 1E+3 under AMOUNT prints as "1000",
     * because toPlainString never uses exponent form.
     */
    private static String getDetailDimDataDisplayName(DetailDataType detailDataType, Object dimVal, String baseDataType) {
        if (EmptyUtil.isEmpty(detailDataType)) {
            return null;
        }
        switch (detailDataType) {
            case DATE:
                // Only a real Date is formatted as yyyy/MM/dd. A date already stored as text is
                // returned unchanged.
                return dimVal instanceof Date ? DateTimeUtil.format((Date) dimVal, "yyyy/MM/dd") : String.valueOf(dimVal);
            case AMOUNT:
                return dimVal instanceof BigDecimal ? ((BigDecimal) dimVal).toPlainString() : String.valueOf(dimVal);
            case BASEDATA:
            case MUTIBASEDATA:
                // Base data values are accepted as a Long or as text parsed by Long.valueOf, which
                // throws NumberFormatException on non-numeric text. A record missing from the
                // cache yields null.
                Long pkId = dimVal instanceof Long ? (Long) dimVal : Long.valueOf(String.valueOf(dimVal));
                DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(pkId, baseDataType, "name");
                return Objects.nonNull(dynamicObject) ? dynamicObject.getLocaleString("name").getLocaleValue() : null;
            default:
                return String.valueOf(dimVal);
        }
    }


    /**
     * Each resolved id is cast to Long. Unknown codes come back as null entries and pass the cast.
     * For a non-main dimension the values come back as String, and the cast throws
     * ClassCastException.
     */
    public static List<Long> transferMainDimValByCode(Dimension dimension, List<String> memberCodeList) {
        List<Object> memberIds = transferDimValByCode(dimension, memberCodeList, null);
        return memberIds.stream().map(o -> (Long) o).collect(Collectors.toList());
    }

    /**
     * Maps user-entered codes to the values stored for a dimension. An empty or null code list
     * gives an empty list.
     */
    public static List<Object> transferDimValByCode(Dimension dimension, List<String> memberCodeList, List<String> assistMemberCodeList) {
        if (CollectionUtils.isEmpty(memberCodeList)) {
            return new ArrayList<>(0);
        }
        DimensionType dimensionType = dimension.getDimType();
        // Main dimensions look up member ids by number, giving one output per code in input order,
        // with null for an unknown code. The first member wins when two share a number. Other
        // non-detail dimensions return the codes unchanged.
        if (dimensionType.isMainDimensionType()) {
            Map<String, Long> dimMemberMap = dimension.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getNumber, DimMember::getId, (a, b) -> a));
            return memberCodeList.stream().map(dimMemberMap::get).collect(Collectors.toList());
        } else if (dimensionType != DimensionType.DETAILDIM) {
            return new ArrayList(memberCodeList);
        }
        DetailDimType detailDimType = dimension.getDetailDimType();
        // For these detail types the codes are numbers in the entity named by extVal. The result
        // is the key set of the loaded map, so unknown codes simply drop out, and the order
        // follows that map rather than the input.
        if (Arrays.asList(DetailDimType.BANK_CATE, DetailDimType.BANK_ACCOUNT, DetailDimType.BUSINESS_PARTNER).contains(detailDimType)) {

            Map<Object, DynamicObject> memberIdMap = BusinessDataServiceHelper.loadFromCache(String.valueOf(detailDimType.getExtVal()), new QFilter[]{new QFilter("number", "in", memberCodeList)});
            return new ArrayList<>(memberIdMap.keySet());
        }
        if (DetailDimType.PLAN_DATE == detailDimType) {
            // Plan date codes go through transferDetailFieldDBValList so they take the value type
            // used in storage.
            return transferDetailFieldDBValList(dimension, new ArrayList<>(memberCodeList));
        }
        if (DetailDimType.COUNTERPARTY_NAME == detailDimType) {
            List<Object> memberIds = new ArrayList<>(memberCodeList.size());
            Set<String> entityNameSet;
            // Counterparty names are searched in every candidate entity. The candidates are the
            // assist codes when given, otherwise the "key" of each entry in the JSON list held by
            // the counterparty-type extVal. Ids from all entities are concatenated, so a number
            // found in two entities yields two ids.
            if (CollectionUtils.isNotEmpty(assistMemberCodeList)) {
                entityNameSet = new HashSet<>(assistMemberCodeList);
            } else {
                String counterPartyTypeExtVal = (String) DetailDimType.CONNTERPARTY_TYPE.getExtVal();
                List<Map<String, String>> listMap = (List<Map<String, String>>) SerializationUtils.fromJsonString(counterPartyTypeExtVal, List.class);
                entityNameSet = listMap.stream().map(counterPartyTypeMap -> counterPartyTypeMap.get("key")).collect(Collectors.toSet());
            }
            for (String entityName : entityNameSet) {
                Map<Object, DynamicObject> memberIdMap = BusinessDataServiceHelper.loadFromCache(entityName, new QFilter[]{new QFilter("number", "in", memberCodeList)});
                memberIds.addAll(memberIdMap.keySet());
            }
            return memberIds;
        }
        if (DetailDimType.isExtraField(detailDimType)) {
            MemberType memberType = dimension.getMemberType();
            // For base data extra fields, numbers are first resolved to primary keys in the
            // dimension's own base data entity. They are then converted to stored form, which for
            // extra fields is text. Example: key 1001L becomes "1001".
            if (memberType == MemberType.BASE_DATA || memberType == MemberType.MUTI_BASE_DATA) {
                Map<Object, DynamicObject> memberIdMap = BusinessDataServiceHelper.loadFromCache(dimension.getBaseDataType(), new QFilter[]{new QFilter("number", "in", memberCodeList)});
                return transferDetailFieldDBValList(dimension, new ArrayList<>(memberIdMap.keySet()));
            } else {
                return transferDetailFieldDBValList(dimension, new ArrayList(memberCodeList));
            }
        }
        // Detail types not handled above pass their codes through unchanged.
        return new ArrayList(memberCodeList);
    }


    /**
     * 转换明细字段的值的类型从在数据库中的类型
     * @param detailDim
     * @param valList
     * @return
     */
    public static List<Object> transferDetailFieldDBValList(Dimension detailDim, List<Object> valList) {
        // Returns the input list itself, not a copy, for a null dimension, a non-detail dimension,
        // or an empty or null list.
        if (Objects.isNull(detailDim) || detailDim.getDimType() != DimensionType.DETAILDIM || CollectionUtils.isEmpty(valList)) {
            return valList;
        }
        DetailDimType detailDimType = detailDim.getDetailDimType();
        MemberType memberType = detailDim.getMemberType();
        List<Object> transferValList = new ArrayList<>(valList.size());
        for (Object value : valList) {
            // Nulls are kept in place so the output stays aligned with the input.
            if (Objects.isNull(value)) {
                transferValList.add(null);
            } else if (!DetailDimType.isExtraField(detailDimType)) {
                if (memberType == MemberType.DATE && value instanceof String && DateTimeUtil.isValidDateStr((String) value)) {
                    Date date = DateTimeUtil.parseDate((String) value);
                    transferValList.add(date);
                } else if (memberType == MemberType.BASE_DATA && value instanceof String) {
                    Long id = Long.valueOf((String) value);
                    transferValList.add(id);
                } else {
                    transferValList.add(value);
                }
            } else {
                // Extra fields are stored as text. A Date, or a valid date string under a DATE
                // member, becomes its epoch milliseconds as a string, so 86400000 ms gives
                // "86400000". A BigDecimal becomes its plain string, and everything else
                // String.valueOf.
                if (value instanceof Date) {
                    Date date = (Date) value;
                    transferValList.add(String.valueOf(date.getTime()));
                } else if (memberType == MemberType.DATE && value instanceof String && DateTimeUtil.isValidDateStr((String) value)) {
                    Date date = DateTimeUtil.parseDate((String) value);
                    transferValList.add(String.valueOf(date.getTime()));
                } else if (value instanceof BigDecimal) {
                    BigDecimal amt = (BigDecimal) value;
                    transferValList.add(amt.toPlainString());
                } else {
                    transferValList.add(String.valueOf(value));
                }
            }
        }
        return transferValList;
    }


    /**
     * 从维度值信息（DimensionValueInfo）中 一次性解析出来所有的维度和维度成员的组合
     *
     * @param dimValueListInfo
     * @return
     */
    public static List<DimensionInfoBean> getDimensionInfoBeanFromDimensionValueInfo(DimValueListInfo dimValueListInfo) {
        // Builds the Cartesian product of the member lists, one dimension at a time. Example: A
        // with [a1, a2] and B with [b1] give {A=a1, B=b1} and {A=a2, B=b1}. The result size is the
        // product of the list sizes.
        if (dimValueListInfo.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<Object>> dimValueList = dimValueListInfo.getDimValueList();
        List<Dimension> dimensionList = dimValueListInfo.getDimensionList();
        List<DimensionInfoBean> dimensionInfoBeanList = Collections.emptyList();
        for (int i = 0; i < dimensionList.size(); i++) {
            List<Object> objectList = dimValueList.get(i);
            Dimension dimension = dimensionList.get(i);
            Long dimensionId = dimension.getId();
            // The running list starts empty and is seeded from the first dimension's members.
            // Whenever it is empty at the start of a step, that step seeds it afresh instead of
            // multiplying.
            if (EmptyUtil.isEmpty(dimensionInfoBeanList)) {
                dimensionInfoBeanList = objectList.stream().map(memberId -> DimensionInfoBean.of(
                        Lists.newArrayList(dimensionId), Lists.newArrayList(memberId))).collect(Collectors.toList());
            } else {
                dimensionInfoBeanList = dimensionInfoBeanList.stream()
                        .map(dimensionInfoBean -> objectList.stream().map(memberId -> {
                            // Every existing bean is copied once per new member, so no two results
                            // share a bean.
                            DimensionInfoBean copy = dimensionInfoBean.copy();
                            copy.addDimensionInfo(dimensionId, memberId);
                            return copy;

                        }).collect(Collectors.toList())).flatMap(Collection::stream).collect(Collectors.toList());
            }
        }
        return dimensionInfoBeanList;
    }



    public static List<IDimensionMemberStrategy> getDimensionMemberStrategyList(Report report) {
        // The order matters: getDimensionInfoBeanListFromTemplate uses the first strategy that
        // returns a non-null scope. The report-based strategy is therefore consulted before the
        // common one.
        return Lists.newArrayList(new ReportDimensionMemberStrategy(report), new CommonDimMemberStrategy());
    }

    /**
     * 获取模板中出现过的维度信息
     *
     * @param system                    体系数据
     * @param template                  模板数据
     * @param dimensionMemberStrategyList 维度成员策略
     * @return 目标框中的维度信息
     */
    public static List<DimensionInfoBean> getDimensionInfoBeanListFromTemplate(FundPlanSystem system, ReportTemplate template, List<IDimensionMemberStrategy> dimensionMemberStrategyList) {
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // The first dimension wins on a duplicate id. A template dimension missing from the system
        // map yields a null dimension, which is handed to the strategies as is.
        Map<Long, Dimension> dimensionMap = system.getMainDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        for (TemplateDim templateDim : allTemplateDim) {
            // 获取模板中出现的维度信息
            Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
            // Strategies are asked in list order, and the first non-null scope is used before the
            // loop breaks. An empty scope still counts as an answer and adds nothing. If every
            // strategy returns null, the dimension contributes nothing.
            for (IDimensionMemberStrategy dimensionMemberStrategy : dimensionMemberStrategyList) {
                List<?> memberScope = dimensionMemberStrategy.getMemberScope(dimension, templateDim);
                if (memberScope == null) {
                    continue;
                }
                memberScope.forEach(val -> dimValueListInfo.addDimensionValue(dimension, val));
                break;
            }
        }
        // The per-dimension value lists collected above are expanded into every combination.
        return DimensionInfoHelper.getDimensionInfoBeanFromDimensionValueInfo(dimValueListInfo);
    }


    /**
     * 建立维度索引树
     *
     * @param dataSource
     * @return
     */
    @Deprecated
    public static DimensionIndexTree buildIndex(ReportDataSource dataSource, FundPlanSystem system) {
        // Delegates unchanged to DimensionIndexTreeHelper.buildIndexTree.
        return DimensionIndexTreeHelper.buildIndexTree(dataSource, system);
    }


    /**
     * 如果体系不包含科目流向维度，则创建，并返回科目和科目流向id的映射
     *
     * @param system
     * @return
     */
    public static Map<Long, Long> createViAccountDim(FundPlanSystem system) {
        // 体系中是否有科目流向维度
        if (system.getDimList().stream().anyMatch(dim -> dim.getDimType() == DimensionType.ACCOUNTTYPE)) {
            // 如果有则不需要更新
            return Maps.newHashMapWithExpectedSize(0);
        }
        // Reached only when the system has no ACCOUNTTYPE dimension. An existing one leads to an
        // empty map with nothing added.
        Dimension viSubjectDim = createSubjectFlowDim();
        List<Dimension> dimList = system.getDimList();
        // 科目维度
        Optional<Dimension> subjectOptional = dimList.stream().filter(item -> item.getDimType().isSubjectDim()).findFirst();
        // Without a subject dimension the new flow dimension is discarded and the system is left
        // unchanged.
        if (!subjectOptional.isPresent()) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 科目流向维度
        List<DimMember> memberList = viSubjectDim.getMemberList();
        // Virtual flow members are keyed by number, and these numbers are the FlowType numbers set
        // in fillFlowMember.
        Map<String, DimMember> virtualSubjectFlowMemberMap = memberList.stream().collect(Collectors.toMap(DimMember::getNumber, Function.identity(), (a, b) -> a));

        Dimension subject = subjectOptional.get();
        // Every subject member is cast to AccountMember, so any other member type throws
        // ClassCastException.
        List<AccountMember> subjectMemberList = subject.getAllDimMemberList().stream().map(AccountMember.class::cast).collect(Collectors.toList());
        Map<Long, Long> subject2SubjectFlowMap = Maps.newHashMapWithExpectedSize(subjectMemberList.size());
        // Each subject's flow type number picks its virtual flow member. Subjects whose flow has
        // no such member are left out. putIfAbsent keeps the first mapping for a repeated subject
        // id.
        for (AccountMember subjectMember : subjectMemberList) {
            // 科目中对应的流向
            FlowType flowType = subjectMember.getFlowType();
            // 虚拟的科目流向成员
            DimMember virtualSubjectFlowMember = virtualSubjectFlowMemberMap.get(flowType.getNumber());
            if (Objects.isNull(virtualSubjectFlowMember)) {
                continue;
            }
            subject2SubjectFlowMap.putIfAbsent(subjectMember.getId(), virtualSubjectFlowMember.getId());
        }

        // The new dimension is appended to the list returned by getDimList, which changes the
        // system. This happens only after the mapping is fully built.
        dimList.add(viSubjectDim);
        return subject2SubjectFlowMap;
    }


    public static Dimension createSubjectFlowDim() {
        // The dimension name is a localized resource string.
        String dimName = ResManager.loadKDString("流向", "ReportTemplateBuildV2Action_9", "tmc-fpm-business");
        Dimension subjectFlowDim = createVirtualDim(DimensionType.ACCOUNTTYPE, dimName);
        // Creation leaves the member list empty, so the flow members must be filled before the
        // dimension is returned.
        fillFlowMember(subjectFlowDim);
        return subjectFlowDim;
    }


    public static Dimension createVirtualDim(DimensionType dimensionType, String dimName) {
        // Each call takes a fresh id from DB.genGlobalLongId, so two virtual dimensions of the
        // same type never share an id. Number and ShrekKey are both set to the type's number, and
        // the member list starts empty and visible.
        long dimId = DB.genGlobalLongId();
        Dimension virtualDim = new Dimension();
        virtualDim.setId(dimId);
        virtualDim.setDimType(dimensionType);
        virtualDim.setName(dimName);
        virtualDim.setVisible(true);
        virtualDim.setNumber(dimensionType.getNumber());
        virtualDim.setShrekKey(virtualDim.getNumber());
        virtualDim.setMemberList(new ArrayList<>(0));
        return virtualDim;
    }

    /**
     * 填充科目流向成员
     *
     * @param virtualDim 虚拟科目流向维度
     */
    private static void fillFlowMember(Dimension virtualDim) {
        // Creates one member per FlowType. Its virtual id is the member id, and its number is
        // reused as number, long number, sort code and ShrekKey. The name comes from the FlowEnum
        // whose value equals that number, or is empty when none does.
        FlowType[] values = FlowType.values();
        List<DimMember> memberList = new ArrayList<>(values.length);
        for (FlowType flowType : values) {
            DimMember inDimMember = new DimMember();
            inDimMember.setId(flowType.getVirtualId());
            inDimMember.setNumber(flowType.getNumber());
            inDimMember.setLongNumber(flowType.getNumber());
            inDimMember.setSortCode(flowType.getNumber());
            Optional<FlowEnum> flowEnumOpt = Arrays.stream(FlowEnum.values()).filter(flowEnum -> flowEnum.getValue().equals(flowType.getNumber())).findAny();
            inDimMember.setName(flowEnumOpt.isPresent() ? flowEnumOpt.get().getName() : "");
            inDimMember.setMemberType(MemberType.DIM_MEMBER);
            inDimMember.setShrekKey(flowType.getNumber());
            inDimMember.setDimensionId(virtualDim.getId());
            memberList.add(inDimMember);
        }
        // Replaces the dimension's member list rather than appending to it.
        virtualDim.setMemberList(memberList);
    }

    /**
     * 获取编制数据的非明细维度值
     * @param reportData
     * @return
     */
    public static Set<Long> getDimValues(ReportData reportData) {
        // Collects the values of all non-detail dimensions as Long. A non-Long value throws
        // ClassCastException, a null value is added as a null element, and duplicate ids collapse
        // in the set.
        Set<Long> set = new HashSet<>(8);
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dataDimValList = reportData.getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            if(!dimList.get(i).isDetailDim()){
                set.add((Long)dataDimValList.get(i));
            }
        }
        return set;
    }

    /**
     * 获取期末科目与期初科目的映射
     *
     * @param system
     * @return
     */
    public static Map<Long, Long> getBeginEndSubjectReverseMap(FundPlanSystem system) {
        // A null flag turns off the auto-fetch check, so every qualifying subject is included.
        return getBeginEndSubjectReverseMap(system, null);
    }

    /**
     * 获取自动取数的期末科目与期初科目的映射
     *
     * @param system
     * @return
     */
    public static Map<Long, Long> getAutoPlanAmtBeginEndSubjectReverseMap(FundPlanSystem system) {
        // Keeps only subjects whose associated account has automatic plan amount fetching switched
        // on.
        return getBeginEndSubjectReverseMap(system, true);
    }

    /**
     * 获取期末科目与期初科目的映射
     *
     * @param system
     * @return
     */
    public static Map<Long, Long> getBeginEndSubjectReverseMap(FundPlanSystem system, Boolean autoPlanAmt) {
        // 获取科目维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // A system without a subject dimension gives an empty map.
        if (Objects.isNull(subjectDim)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // Only subject members that have both a period direction and an associated account are
        // treated as end-of-period subjects. Every member is cast to AccountMember.
        List<AccountMember> endMemberList = memberList.stream().map(AccountMember.class::cast).filter(item ->
                Objects.nonNull(item.getPeriodDirection()) && Objects.nonNull(item.getAssociateAccount())).collect(Collectors.toList());
        // Maps each end subject id to its associated begin subject id. The first entry wins on a
        // duplicate key.
        return endMemberList.stream().filter(item -> isAutoPlanAmt(autoPlanAmt, item))
                .collect(Collectors.toMap(DimMember::getId, accountMember -> accountMember.getAssociateAccount().getId(), (k1, k2) -> k1));
    }

    /**
     * 获取期初科目与期末科目的映射
     *
     * @param system
     * @return
     */
    public static Map<Long, Long> getBeginEndSubjectMap(FundPlanSystem system) {
        return getBeginEndSubjectMap(system, null);
    }

    /**
     * 获取期初科目与期末科目的映射
     *
     * @param system
     * @return
     */
    public static Map<Long, Long> getBeginEndSubjectMap(FundPlanSystem system, Boolean autoPlanAmt) {
        // 获取科目维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // A system without a subject dimension gives an empty map.
        if (Objects.isNull(subjectDim)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        List<AccountMember> endMemberList = memberList.stream().map(AccountMember.class::cast).filter(item ->
                Objects.nonNull(item.getPeriodDirection()) && Objects.nonNull(item.getAssociateAccount())).collect(Collectors.toList());
        // The inverse of the reverse map: begin subject id to end subject id. When two end
        // subjects share one begin subject, the first in member order wins. Example: end 11 and
        // end 12 both linked to 5 give {5=11}.
        return endMemberList.stream().filter(item -> isAutoPlanAmt(autoPlanAmt, item))
                .collect(Collectors.toMap(k -> k.getAssociateAccount().getId(), DimMember::getId, (k1, k2) -> k1));
    }

    /**
     * 获取期初期末科目
     *
     * @param system
     * @param autoPlanAmt true 仅包含自动取数的期初科目、期末科目
     * @return
     */
    public static Set<Long> listBeginEndSubjectIds(FundPlanSystem system, Boolean autoPlanAmt) {
        // 获取科目维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Each empty case returns a fresh modifiable set: no subject dimension, no end subjects,
        // or none passing the auto-fetch check.
        if (Objects.isNull(subjectDim)) {
            return new HashSet<>(0);
        }
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        List<AccountMember> endMemberList = memberList.stream().map(AccountMember.class::cast).filter(item ->
                Objects.nonNull(item.getPeriodDirection()) && Objects.nonNull(item.getAssociateAccount())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(endMemberList)) {
            return new HashSet<>(0);
        }
        List<AccountMember> endMember = endMemberList.stream().filter(item -> isAutoPlanAmt(autoPlanAmt, item)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(endMember)) {
            return new HashSet<>(0);
        }
        // The result is the union of the end subject ids and their associated begin subject ids. A
        // subject that is both is stored once.
        Set<Long> result = new HashSet<>(16);
        // 期末科目
        result.addAll(endMember.stream().map(DimMember::getId).collect(Collectors.toSet()));
        // 期初科目
        result.addAll(endMember.stream().map(i -> i.getAssociateAccount().getId()).collect(Collectors.toSet()));
        return result;
    }


    private static boolean isAutoPlanAmt(Boolean autoPlanAmt, AccountMember item) {
        // A null flag accepts every member. Otherwise the associated account's isPlanAmtAuto must
        // equal the flag under Objects.equals.
        return Objects.isNull(autoPlanAmt) || Objects.equals(item.getAssociateAccount().isPlanAmtAuto(), autoPlanAmt);
    }


    public static Map<Long, Set<Long>> getReportDataMainDimInfo(List<ReportData> reportDataList) {
        // Keeps every non-detail dimension and drops empty values.
        return getReportDataMainDimInfo(reportDataList, true, rd -> true);
    }

    public static Map<Long, Set<Long>> getReportDataMainDimInfo(List<ReportData> reportDataList, boolean filterEmptyVale, Predicate<TemplateDim> filter) {
        // 维度id和成员id的对应关系
        Map<Long, Set<Long>> mainDimInfoMap = new HashMap<>(8, 1);
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                // Gathers, per non-detail dimension id, the distinct member ids across all rows.
                // Values are cast to Long, and with filterEmptyVale false a null value is added to
                // the set.
                if (templateDim.getDimType() != DimensionType.DETAILDIM && filter.test(templateDim)) {
                    Object val = dimValList.get(i);
                    if (!filterEmptyVale || !EmptyUtil.isEmpty(val)) {
                        Set<Long> curDimValSet = mainDimInfoMap.computeIfAbsent(templateDim.getDimensionId(), v -> new HashSet<>(8));
                        curDimValSet.add((Long) val);
                    }
                }
            }
        }
        return mainDimInfoMap;
    }
}
