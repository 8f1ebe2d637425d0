/*
 * Reads the enabled report verification rules (fpm_reportcheckrule) of a plan system for report
 * types: check type and effect, the report types and templates checked, the check and checked
 * report types, the dimension scope rows (entryentity: dimension and members), the check and
 * checked dimension values (JSON tags), the value formulas, relation, tolerance and deviation.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyDataRelTypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportVerifyRuleRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Turns the enabled verification rule rows of one plan system into rule models, keeping only rules
 * that name at least one of the requested report types. load queries the rule rows once, loads the
 * plan system once and hands each kept row to toRule. toRule resolves report types through that
 * system, loads templates through a new TemplateRepository, turns each dimension scope row into
 * dimension and member models, and parses the JSON tag fields into dimension lists. baseDataIds
 * and refId read multi base data and reference fields whether they hold loaded rows or raw ids. No
 * state is kept between calls.
 */
public class ReportVerifyRuleRepository implements IReportVerifyRuleRepository {

    @Override
    public List<ReportVerifyRule> load(Long systemId, List<Long> reportTypeIds) {
        // Only this system's enabled rules are queried; the report type filter is not part of the
        // query and is applied per row in the loop below.
        QFilter filter = new QFilter("bodysysmanage", "=", systemId).and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject[] rows = BusinessDataServiceHelper.load("fpm_reportcheckrule", "*", filter.toArray());
        // The system is loaded once for all rows, since toRule resolves every period type id of
        // every rule through this one object.
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(systemId);
        List<ReportVerifyRule> rules = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            List<Long> periodTypes = baseDataIds(row, "reporttype");
            // A null id list keeps every rule; otherwise a rule is kept only when one of its
            // report types is requested, so an empty list, or a rule with no report types, skips
            // the rule. Example: rule types [10, 20] with requested [20, 30] keep it; requested
            // [30] skips it.
            if (reportTypeIds != null && periodTypes.stream().noneMatch(reportTypeIds::contains)) {
                continue;
            }
            rules.add(toRule(row, periodTypes, system));
        }
        return rules;
    }

    private static ReportVerifyRule toRule(DynamicObject row, List<Long> periodTypes, FundPlanSystem system) {
        ReportVerifyRule rule = new ReportVerifyRule();
        rule.setId(row.getLong("id"));
        rule.setCheckType(ReportVerifyCheckTypeEnum.getByCode(row.getString("checktype")));
        rule.setCheckEffect(ReportVerifyCheckEffectEnum.getByCode(row.getString("checkeffect")));
        // Ids the system does not know map to null and are dropped here, so the period type list
        // can be shorter than the field's id list.
        rule.setPeriodTypeList(periodTypes.stream().map(system::getPeriodTypeByPeriodTypeId).filter(Objects::nonNull).collect(Collectors.toList()));
        rule.setTemplateCheck(row.getBoolean("templatecheck"));
        // Template ids come from the templaterange multi field and are loaded through a fresh
        // TemplateRepository for each rule.
        rule.setReportTemplateList(new TemplateRepository().loadTemplate(baseDataIds(row, "templaterange")));
        rule.setCheckReportPeriodType(system.getPeriodTypeByPeriodTypeId(refId(row, "checkreporttype")));
        rule.setCheckedReportPeriodType(system.getPeriodTypeByPeriodTypeId(refId(row, "checkedreporttype")));
        List<ReportVerifyRuleDimension> dimensionList = new ArrayList<>();
        for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
            DynamicObject dimensionRow = entry.getDynamicObject("dimension");
            // Scope rows with no dimension chosen are skipped instead of producing a dimension
            // with no id.
            if (dimensionRow == null) {
                continue;
            }
            ReportVerifyRuleDimension dimension = new ReportVerifyRuleDimension();
            dimension.setDimensionId(dimensionRow.getLong("id"));
            dimension.setDimensionName(dimensionRow.getString("name"));
            dimension.setDimsionEnums(DimensionType.getDimsionByNumber(dimensionRow.getString("number")));
            List<ReportVerifyRuleDimensionMember> members = new ArrayList<>();
            // Each selected member becomes one member model carrying its dimension's id; a scope
            // row with no members gets an empty member list, not null.
            for (Long memberId : baseDataIds(entry, "mulmembers")) {
                ReportVerifyRuleDimensionMember member = new ReportVerifyRuleDimensionMember();
                member.setDimensionId(dimension.getDimensionId());
                member.setDimensionMemberId(memberId);
                members.add(member);
            }
            dimension.setMemberParams(members);
            dimensionList.add(dimension);
        }
        rule.setDimensionList(dimensionList);
        // The tag fields hold JSON arrays of dimension models; parseDimensions gives an empty list
        // for a null or empty tag, so callers never see null here.
        rule.setCheckDimensionValue(parseDimensions(row.getString("checkdimensionvalue_tag")));
        rule.setCheckedDimensionValue(parseDimensions(row.getString("checkeddimensionvalue_tag")));
        rule.setValueFormulaValue(row.getString("valueformula"));
        rule.setValuedFormulaValue(row.getString("valuedformula"));
        rule.setFormulaType(ReportVerifyDataRelTypeEnum.getByCode(row.getString("dataverifyrel")));
        rule.setTolerance(row.getBigDecimal("tolerance"));
        rule.setDuringDeviation(row.getInt("duringdeviation"));
        return rule;
    }

    private static List<ReportVerifyRuleDimension> parseDimensions(String json) {
        return json == null || json.isEmpty() ? new ArrayList<>(0) : JSON.parseArray(json, ReportVerifyRuleDimension.class);
    }

    /**
     * Ids of a multi base data field (its rows' fbasedataid).
     */
    private static List<Long> baseDataIds(DynamicObject row, String field) {
        // Each row's fbasedataid may hold the referenced row or a bare id; both become a Long id,
        // kept in the field's row order.
        return row.getDynamicObjectCollection(field).stream()
                .map(item -> item.get("fbasedataid"))
                .map(value -> value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : Long.valueOf(value.toString()))
                .collect(Collectors.toList());
    }

    /**
     * Reference fields may hold the loaded row or a raw id value; no value gives null rather than
     * zero.
     */
    private static Long refId(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
