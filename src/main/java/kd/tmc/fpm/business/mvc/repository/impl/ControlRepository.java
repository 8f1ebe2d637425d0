/*
 * Reads plan execute records (fpm_executeplan) through PlanExecuteRecordConverter, and control
 * strategies (fpm_controlstrategy) with their report types, report orgs and subject details.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.mvc.converter.PlanExecuteRecordConverter;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;

public class ControlRepository implements IControlRepository {

    private static final String STRATEGY_ENTITY = "fpm_controlstrategy";

    /**
     * Loads with "*" so that every field of each execute record is there for the converter. The
     * records are wrapped as a list without copying.
     */
    @Override
    public List<PlanExecuteRecord> loadPlanExecuteRecords(List<Long> recordIds) {
        DynamicObject[] records = BusinessDataServiceHelper.load("fpm_executeplan", "*",
                new QFilter("id", "in", recordIds).toArray());
        return PlanExecuteRecordConverter.converterToExecuteRecord(Arrays.asList(records));
    }

    @Override
    public List<ControlStrategy> loadStrategy(Set<Long> systemIds, boolean onlyEnable) {
        QFilter filter = new QFilter("bodysys", "in", systemIds);
        if (onlyEnable) {
            filter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        // "*" is needed because toStrategy reads the three entry collections as well as the
        // header.
        DynamicObject[] strategies = BusinessDataServiceHelper.load(STRATEGY_ENTITY, "*", filter.toArray());
        return Arrays.stream(strategies).map(this::toStrategy).collect(Collectors.toList());
    }

    /**
     * Maps the header fields and then turns each entry collection into a list in entry order:
     * report types, applicable report orgs, and subject details with their dimension id lists.
     */
    private ControlStrategy toStrategy(DynamicObject dy) {
        ControlStrategy strategy = new ControlStrategy();
        strategy.setId(dy.getLong("id"));
        strategy.setNumber(dy.getString("number"));
        strategy.setName(dy.getString("name"));
        strategy.setEnable(dy.getBoolean("enable"));
        strategy.setSystemId(refId(dy, "bodysys"));
        strategy.setPeriodControlStrategyType(ITypeEnum.getByNumber(dy.getString("periodcontroltype"), PeriodControlStrategyType.class));
        strategy.setNeedUnAvailableWarn(dy.getBoolean("needunavailablewarn"));
        // getInt is used, so the warning value is held as a whole number.
        strategy.setUnAvailableWarn(dy.getInt("unavailablewarn"));

        List<ReportType> reportTypes = new ArrayList<>();
        for (DynamicObject entry : dy.getDynamicObjectCollection("reporttypeentry")) {
            ReportType reportType = new ReportType();
            reportType.setReportTypeId(refId(entry, "reporttype"));
            reportTypes.add(reportType);
        }
        strategy.setReportType(reportTypes);

        List<ApplyReportOrg> applyReportOrgs = new ArrayList<>();
        for (DynamicObject entry : dy.getDynamicObjectCollection("orgentry")) {
            ApplyReportOrg applyReportOrg = new ApplyReportOrg();
            applyReportOrg.setReportOrgId(refId(entry, "reportorg"));
            applyReportOrgs.add(applyReportOrg);
        }
        strategy.setApplyReportOrgs(applyReportOrgs);

        List<ControlStrategyDetail> details = new ArrayList<>();
        for (DynamicObject entry : dy.getDynamicObjectCollection("detailentry")) {
            ControlStrategyDetail detail = new ControlStrategyDetail();
            detail.setSubjectId(refId(entry, "subject"));
            // parent is read the same way as subject. An empty reference gives null rather than
            // failing.
            detail.setParentId(refId(entry, "parent"));
            detail.setDetailDimIds(toIds(entry.getString("detaildims")));
            detail.setOptionalDimIds(toIds(entry.getString("optionaldims")));
            details.add(detail);
        }
        strategy.setControlStrategyDetails(details);
        return strategy;
    }

    /**
     * Ids stored comma separated, e.g. "1,2".
     */
    private static List<Long> toIds(String ids) {
        // Null, empty or blank text gives an empty list. Otherwise "1, 2" splits into "1" and "
        // 2", which are trimmed to 1 and 2. A trailing comma in "1,2," is dropped by split, but
        // "1,,2" yields an empty part and Long.valueOf throws NumberFormatException.
        if (ids == null || ids.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(ids.split(",")).map(String::trim).map(Long::valueOf).collect(Collectors.toList());
    }

    /**
     * Id of a reference field: a referenced row's id, or a plain id value; null when empty.
     */
    private static Long refId(DynamicObject row, String field) {
        // A reference field may hold the referenced row or a bare id. A row gives its "id", while
        // a bare value goes through toString, so Long 5 or "5" both give 5 and a non-numeric value
        // throws NumberFormatException.
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
