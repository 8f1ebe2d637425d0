/*
 * Decides, for a batch of dimension members being disabled, which ones must be rejected. It reads
 * the body system and dimension type once from the first entity. It then runs bulk queries up
 * front to build lookup maps keyed by member id: template references, plan reports that use a
 * period member, and templates that use a metric member. A single loop checks each entity against
 * those maps. Period members are also rejected by their report cycle and type, metric members when
 * they are preset, and org members when they are the user of an enabled template.
 */
package kd.tmc.fpm.business.validate.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * 禁用成员校验器
 *
 */
public class MemberDisableValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields the validate loop reads from each entity, including the reporttype, preset
     * and metrictype values used by the period and metric checks.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        selector.add("parent");
        selector.add("bodysystem");
        selector.add("dimtype");
        selector.add("dimension");
        selector.add("reporttype");
        selector.add("preset");
        selector.add("metrictype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // An empty batch returns before any query, since extendedDataEntities[0] is read right
        // below.
        if (extendedDataEntities.length == 0) {
            return;
        }

        List<Long> memberIdList = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The whole batch is treated as one body system and one dimension type, both taken from
        // the first entity. Members of other systems or types in the same batch are checked
        // against these values.
        long systemId = extendedDataEntities[0].getDataEntity().getLong("bodysystem.id");
        String dimType = extendedDataEntities[0].getDataEntity().getString("dimtype");

        // 查询引用模板信息
        String entryBaseDataIdProp = "dimsettingentry.plantemplatemember.fbasedataid";
        // Only enabled templates of this body system count as references, so a member used only by
        // disabled templates passes the template checks.
        QFilter qFilter = new QFilter("model", "=", systemId);
        qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        String selectProp = String.join(",", "id,name,user.fbasedataid", entryBaseDataIdProp);
        DynamicObjectCollection refColl = QueryServiceHelper.query("fpm_template", selectProp, new QFilter[]{qFilter});
        Map<Object, DynamicObject> orgRefMap = new HashMap<>(refColl.size());
        // Templates whose user org id is zero are skipped. When two templates have the same org
        // id, the later put wins, and its name is the one shown in the error.
        for (DynamicObject template : refColl) {
            long orgId = template.getLong("user.fbasedataid");
            if (NumberUtils.equalsZero(orgId)) {
                continue;
            }
            orgRefMap.put(orgId, template);
        }
        
        // The query returns one row per template member entry, so a template appears once for each
        // member it lists. The map links each referenced member id to the first such row, and the
        // merge function stops duplicate keys from throwing.
        Map<Long, DynamicObject> refMap = refColl.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong(entryBaseDataIdProp), v -> v, (k1, k2) -> k1));
        // 时间维度要处理期间成员关联的编制单据
        Map<Long, DynamicObject> refReportPeriodMap = new HashMap<>(16);
        Map<Long, DynamicObject> refReportPeriodMemberMap = new HashMap<>(16);
        // For period dimensions, reports of this system are looked up two ways: by their header
        // reportperiod and by the periodmem of their main dimension entry. A match in either map
        // later blocks the member, and each map keeps the first report per member id. For other
        // dimension types both maps stay empty.
        if (DimensionType.PERIOD.getNumber().equals(dimType)) {
            QFilter periodQFilter1 = new QFilter("bodysys", "=", systemId);
            periodQFilter1.and(new QFilter("reportperiod", "in", memberIdList));
            final DynamicObjectCollection refReportByReportPeriodColl = QueryServiceHelper.query("fpm_report", "id,billno,reportperiod", new QFilter[]{periodQFilter1});
            refReportPeriodMap = refReportByReportPeriodColl.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("reportperiod"), v -> v, (k1, k2) -> k1));
            QFilter periodQFilter2 = new QFilter("bodysys", "=", systemId);
            periodQFilter2.and(new QFilter("maindimentry.periodmem", "in", memberIdList));
            final DynamicObjectCollection refReportByPeriodMemberColl = QueryServiceHelper.query("fpm_report", "id,billno,maindimentry.periodmem", new QFilter[]{periodQFilter2});
            refReportPeriodMemberMap = refReportByPeriodMemberColl.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("maindimentry.periodmem"), v -> v, (k1, k2) -> k1));
        }

        // 度量维度要处理度量指标被模板引用的情况
        Map<Long, String> templateRefMetricMap = new HashMap<>(16);
        Map<Long, String> templateRefPosMetricMap = new HashMap<>(16);
        if (DimensionType.METRIC.getNumber().equals(dimType)) {
            String metricProp = "metricentry.newmetrictype";
            String remarkSelectProp = String.join(",", "id", "number", "name", metricProp);
            final DynamicObjectCollection metricLoad = QueryServiceHelper.query("fpm_template", remarkSelectProp, new QFilter[]{new QFilter(metricProp, "in", memberIdList), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
            
            // Groups template rows by referenced metric member id and joins each template's number
            // and name with "、". For example, templates T01 "Plan A" and T02 "Plan B" that both
            // reference member 5 give 5 → "T01Plan A、T02Plan B" for the error message.
            templateRefMetricMap = metricLoad.stream().collect(Collectors.groupingBy(d -> d.getLong(metricProp), 
                    Collectors.mapping(o1 -> o1.getString("number") + o1.getString("name"), Collectors.joining("、"))));

            // 处理报表类型，新回写度量指标时的引用
            String posBDProp = String.join(".", "reporttypeentry", "newreferencepos", "fbasedataid");
            String posSelectProp = String.join(",", "id", "number", "name", posBDProp);
            // A second lookup covers metrics referenced as newreferencepos in a template's
            // reporttypeentry, restricted to enabled templates. It is grouped and joined the same
            // way as the first lookup.
            final DynamicObjectCollection posLoad = QueryServiceHelper.query("fpm_template", posSelectProp, new QFilter[]{new QFilter(posBDProp, "in", memberIdList),new QFilter("enable","=", BaseEnableEnum.ENABLE.getValue())});

            templateRefPosMetricMap = posLoad.stream().collect(Collectors.groupingBy(d -> d.getLong(posBDProp),
                    Collectors.mapping(o1 -> o1.getString("number") + o1.getString("name"), Collectors.joining("、"))));
        }

        // 循环校验
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long memberId = dataEntity.getLong("id");
            String dimensionName = dataEntity.getString("dimension.name");
            // 时间维度特殊处理
            if (DimensionType.PERIOD.getNumber().equals(dimType)) {
                DynamicObject reportType = dataEntity.getDynamicObject("reporttype");
                String orgReportCycle = reportType.getString("orgreportcycle");
                String orgReportType = reportType.getString("orgreporttype");
                // Cycles of year, half year, quarter or month add a non-fatal error here, unlike
                // the fatal errors below. A month-cycle member also gets the fatal month error
                // further down.
                if (Arrays.asList(OrgReportTypeCycleEnum.YEAR.getValue(),
                        OrgReportTypeCycleEnum.HALFYEAR.getValue(),
                        OrgReportTypeCycleEnum.QUARTER.getValue(),
                        OrgReportTypeCycleEnum.MONTH.getValue()).contains(orgReportCycle)) {
                    String errorInfo = ResManager.loadKDString("期间“%s”禁用失败，期间长度大于或等于月的，不允许禁用。", "MemberDisableValidator_1", "tmc-fpm-business");
                    addErrorMessage(extendedDataEntity, String.format(errorInfo, dataEntity.getString("name")));
                }
                // 明细期间成员不支持禁用
                List<String> orgReportTypeList = Arrays.asList(OrgReportTypeEnum.TEN.getValue(), OrgReportTypeEnum.WEEK.getValue(), OrgReportTypeEnum.DAY.getValue());
                // Detail period members are those with a month cycle and a ten-day, week or day
                // report type, or those with a ten-day or week cycle and a day report type. For
                // example, a month cycle with a week type matches the first branch.
                if ((OrgReportTypeCycleEnum.MONTH.getValue().equals(orgReportCycle) && orgReportTypeList.contains(orgReportType)) ||
                        ((OrgReportTypeCycleEnum.TEN.getValue().equals(orgReportCycle) || OrgReportTypeCycleEnum.WEEK.getValue().equals(orgReportCycle))
                                && OrgReportTypeEnum.DAY.getValue().equals(orgReportType))) {
                    final String errorInfo = ResManager.loadKDString("期间“%s”禁用失败，明细期间成员不允许禁用。", "MemberDisableValidator_2", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, dataEntity.getString("name")));

                }
                // 编报周期为月的期间成员不允许禁用
                if (OrgReportTypeCycleEnum.MONTH.getValue().equals(orgReportCycle)) {
                    final String errorInfo = ResManager.loadKDString("期间“%s”禁用失败，编报周期为月的期间成员不允许禁用。", "MemberDisableValidator_3", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, dataEntity.getString("name")));
                }
                // 关联资金计划编制单据的时间维度成员不允许禁用
                if (((!refReportPeriodMap.isEmpty()) && refReportPeriodMap.containsKey(memberId))
                        || (!refReportPeriodMemberMap.isEmpty()) && refReportPeriodMemberMap.containsKey(memberId)) {
                    String errorInfo = ResManager.loadKDString("期间“%s”禁用失败，因期间成员已关联资金计划编制单据，无法禁用。", "MemberDisableValidator_4", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, dataEntity.getString("name")));
                }
            } else if (DimensionType.METRIC.getNumber().equals(dimType)){
                // 系统预置的度量指标不允许停用
                if (dataEntity.getBoolean("preset")) {
                    String errorInfo = ResManager.loadKDString("禁用失败，系统预置的度量及指标记录不允许禁用。", "MemberDisableValidator_5", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, errorInfo);
                }
                // 度量指标被引用，不允许停用
                if (templateRefMetricMap.containsKey(memberId)) {
                    String msg = String.format(ResManager.loadKDString("“%1$s”下的“%2$s”已被“%3$s”引用，仅当该模板为禁用时，才允许禁用该维度成员。",
                            "MemberDisableValidator_0", "tmc-fpm-business"),
                            Objects.requireNonNull(MetricMemberTypeEnum.getEnumByCode(dataEntity.getString("metrictype"))).getName(),
                            dataEntity.get("name"),
                            templateRefMetricMap.get(memberId));
                    addFatalErrorMessage(extendedDataEntity, msg);
                }

                // 度量指标被引用(报表类型-新回写定义时的度量指标)，不允许停用
                if (templateRefPosMetricMap.containsKey(memberId)) {
                    String msg = String.format(ResManager.loadKDString("“%1$s”下的“%2$s”已被“%3$s”引用，仅当该模板为禁用时，才允许禁用该维度成员。",
                            "MemberDisableValidator_0", "tmc-fpm-business"),
                            Objects.requireNonNull(MetricMemberTypeEnum.getEnumByCode(dataEntity.getString("metrictype"))).getName(),
                            dataEntity.get("name"),
                            templateRefPosMetricMap.get(memberId));
                    addFatalErrorMessage(extendedDataEntity, msg);
                }
            }

            // Org members are matched against the template user map. When that map has no entry,
            // the loop moves to the next entity and skips the general template check below.
            if (DimensionType.ORG.getNumber().equals(dimType)) {
                if (!orgRefMap.containsKey(memberId)) {
                    continue;
                }
                DynamicObject refTemplateObj = orgRefMap.get(memberId);
                final String errorInfo = ResManager.loadKDString("“%1$s”下的“%2$s”已被“%3$s”引用，仅当该模板为禁用时，才允许禁用该维度成员。", "MemberDisableValidator_0", "tmc-fpm-business");
                addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, dimensionName, dataEntity.getString("name"), refTemplateObj.getString("name")));

            }

            // This general check runs for every dimension type, including period and metric
            // members after their own checks. It also runs for org members that are a template
            // user, so such a member can receive two messages.
            if (refMap.isEmpty() || !refMap.containsKey(memberId)) {
                continue;
            }

            DynamicObject refTemplateObj = refMap.get(memberId);
            final String errorInfo = ResManager.loadKDString("“%1$s”下的“%2$s”已被“%3$s”引用，仅当该模板为禁用时，才允许禁用该维度成员。", "MemberDisableValidator_0", "tmc-fpm-business");
            addFatalErrorMessage(extendedDataEntity, String.format(errorInfo, dimensionName, dataEntity.getString("name"), refTemplateObj.getString("name")));
        }
    }
}
