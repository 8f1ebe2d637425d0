/*
 * Loads and saves plan change records (fpm_reportplan_adjust). A loaded record carries one change
 * report per original report: its template, report type and periods come from the original
 * report, its rows are the change rows stored in the bill (main_entryentity, with the detail row
 * and the auxiliary values of each), rebuilt into ReportChangeData with their dimension members.
 * Saving a record goes through the record converter; saving a row stores it as it is.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.dto.PlanChangeReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;

public class PlanChangeRepository implements IPlanChangeRepository {

    private static final String ENTITY = "fpm_reportplan_adjust";

    @Override
    public PlanChangeRecord load(Long id) {
        // When no bill has the id, the list is empty and null is returned. Otherwise the first
        // loaded record is returned.
        List<PlanChangeRecord> records = load(Collections.singletonList(id));
        return records.isEmpty() ? null : records.get(0);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids) {
        // The shorter overloads all pass model=true; since the four-argument load ignores its
        // flags, they all read the same data.
        return load(ids, false, false, true);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids, boolean join) {
        return load(ids, join, false, true);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids, boolean join, boolean subInitial) {
        return load(ids, join, subInitial, true);
    }

    /**
     * join, subInitial and model do not change what is read: every record comes with its change
     * reports and their change rows.
     */
    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids, boolean join, boolean subInitial, boolean model) {
        // Each bill is turned into a record with every change report; the null passed to toRecord
        // below means no report is filtered out.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY, "*", new QFilter("id", "in", ids).toArray());
        List<PlanChangeRecord> records = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            records.add(toRecord(bill, null));
        }
        return records;
    }

    @Override
    public List<PlanChangeRecord> load(PlanChangeReportQDTO reportQDTO) {
        // The query DTO carries no condition, so every record is loaded.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY, new QFilter[0], null, -1);
        // Each primary key is cast to Long; a key of another type would throw ClassCastException
        // here.
        return load(ids.stream().map(id -> (Long) id).collect(Collectors.toList()));
    }

    /**
     * The record with only the change report of the given original report.
     */
    @Override
    public PlanChangeRecord load(Long id, Long reportId) {
        // Unlike the list load, this keeps only the change report of reportId. When the bill does
        // not exist, null is returned without building a record.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        return bill == null ? null : toRecord(bill, reportId);
    }

    @Override
    public Long save(PlanChangeRecord record) {
        // The model is converted to a bill object first and then goes through the same save path
        // as a raw bill.
        DynamicObject bill = ConverterUtils.convert(DynamicObject.class, record);
        return save(bill);
    }

    @Override
    public Long save(DynamicObject dataEntity) {
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        // The id is read after the save, so it reflects whatever the save wrote into the object.
        return dataEntity.getLong("id");
    }

    private static PlanChangeRecord toRecord(DynamicObject bill, Long onlyReportId) {
        PlanChangeRecord record = new PlanChangeRecord();
        record.setId(bill.getLong("id"));
        record.setNumber(bill.getString("billno"));
        record.setSystemId(SumPlanRepository.refId(bill, "bodysys"));
        record.setReportOrg(SumPlanRepository.refId(bill, "reportorg"));
        record.setReportType(SumPlanRepository.refId(bill, "reporttype"));
        record.setReportPeriod(SumPlanRepository.refId(bill, "reportperiod"));
        List<Long> originalReportIds = SumPlanRepository.toIds(bill.getString("originalreportids"));
        record.setOriginalReportIdList(originalReportIds);
        record.setAdjustRollPeriod(bill.getBoolean("adjustrollperiod"));
        record.setAdjustType(ITypeEnum.getByNumber(bill.getString("adjusttype"), AdjustType.class));
        record.setApplyDate(bill.getDate("applydate"));
        record.setAdjustReason(bill.getString("adjustreason"));
        record.setAmountUnit(AmountUnit.getByNumber(bill.getString("amountunit")));
        // The creator may be a referenced user row or a bare id; either way its id is stored as
        // text, e.g. 100 becomes "100". When there is no creator, the creator id is left unset.
        Object creator = bill.get("creator");
        if (creator != null) {
            record.setCreatorId(String.valueOf(creator instanceof DynamicObject ? ((DynamicObject) creator).getLong("id") : creator));
        }
        record.setStatus(ITypeEnum.getByNumber(bill.getString("billstatus"), BillStatus.class));

        // The set removes repeated original report ids, so [5, 5, 7] gives {5, 7}. If onlyReportId
        // is not among them the set becomes empty, loadSimpleReport returns an empty list and the
        // record carries no change reports.
        Set<Long> reportIds = new HashSet<>(originalReportIds);
        if (onlyReportId != null) {
            reportIds.retainAll(Collections.singleton(onlyReportId));
        }
        // The simple load reads no data rows of the original reports; the rows of each change
        // report come only from the bill. Change reports follow the header-row order of
        // fpm_report, not the order of originalreportids.
        List<Report> reports = ReportNewRepository.loadSimpleReport(reportIds, ReportNeedPropDTO.buildAll());
        Map<Long, List<ReportChangeData>> changeDataMap = readChangeData(bill, reports);
        List<PlanChangeReport> changeReports = new ArrayList<>(reports.size());
        for (Report report : reports) {
            PlanChangeReport changeReport = new PlanChangeReport(report);
            // Every change report carries the bill status of its record.
            changeReport.setRecordBillStatus(record.getStatus());
            changeReport.setPeriodMemberList(report.getPeriodMemberList());
            // Each change report gets its own copied list. An original report with no change rows
            // gets an empty list rather than null.
            changeReport.setReportDataList(new ArrayList<>(changeDataMap.getOrDefault(report.getId(), Collections.emptyList())));
            changeReports.add(changeReport);
        }
        record.setChangeReportList(changeReports);
        return record;
    }

    /**
     * The change rows of the bill by original report id, each with its members read back through
     * the bill's dimension fields.
     */
    private static Map<Long, List<ReportChangeData>> readChangeData(DynamicObject bill, List<Report> reports) {
        // If an id appears twice, the first report is kept, so a duplicate does not make toMap
        // throw.
        Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> a));
        Map<String, String> dimFieldMap = DimensionMappingHelper.getAdjustAllDimMappingWithoutEntry(SumPlanRepository.refId(bill, "bodysys"));
        // Detail rows are keyed by the id of the main row they belong to. If two detail rows point
        // at the same main row, only the first is kept.
        Map<Long, DynamicObject> detailRows = bill.getDynamicObjectCollection("detail_entryentity").stream()
                .collect(Collectors.toMap(row -> row.getLong("detail_maindimdataid"), Function.identity(), (a, b) -> a));
        Map<Long, Map<Long, String>> auxMap = new HashMap<>();
        // Auxiliary values are grouped by change-row id and then by auxiliary type id. A repeated
        // type for the same row overwrites the earlier value.
        for (DynamicObject auxRow : bill.getDynamicObjectCollection("auxentry")) {
            auxMap.computeIfAbsent(auxRow.getLong("aux_reportdataid"), k -> new HashMap<>())
                    .put(SumPlanRepository.refId(auxRow, "aux_bdtype"), auxRow.getString("aux_content"));
        }
        Map<Long, List<ReportChangeData>> result = new HashMap<>();
        for (DynamicObject mainRow : bill.getDynamicObjectCollection("main_entryentity")) {
            Long reportId = mainRow.getLong("main_originalreportid");
            Report report = reportMap.get(reportId);
            // Rows of original reports that were not loaded are skipped. With onlyReportId set,
            // this drops the rows of every other report.
            if (report == null) {
                continue;
            }
            ReportChangeData data = new ReportChangeData();
            data.setId(mainRow.getLong("id"));
            // The row is tied to its original report both as its report id and as its original
            // report id, and takes the system id from that report.
            data.setReportId(reportId);
            data.setSystemId(report.getSystemId());
            data.setOriginalReportId(reportId);
            data.setOriginalReportDataId(mainRow.getLong("main_originalreportdataid"));
            data.setPlanAmt(mainRow.getBigDecimal("main_planamt"));
            data.setOriginalPlanAmt(mainRow.getBigDecimal("main_originalplanamt"));
            data.setLockAmt(mainRow.getBigDecimal("main_lockamt"));
            data.setActAmt(mainRow.getBigDecimal("main_realamt"));
            data.setCurrentAdjustAmt(mainRow.getBigDecimal("main_currentadjustamt"));
            data.setAdjustedPlanAmt(mainRow.getBigDecimal("main_adjustedplanamt"));
            data.setPreCalcActAmt(mainRow.getBigDecimal("precalcrealamt"));
            data.setRow(mainRow.getInt("main_origindatarow"));
            data.setCol(mainRow.getInt("main_origindatacol"));
            data.setEffectFlag(mainRow.getBoolean("main_effectflag"));
            // Only the stored text "1" counts as main table; any other value, including null,
            // gives false.
            data.setMainTable("1".equals(mainRow.getString("main_maintable")));
            data.setAmountUnit(AmountUnit.getByNumber(mainRow.getString("main_amountunit")));
            data.setReportPeriodId(mainRow.getLong("main_reportperiod"));
            // The detail row is found by this main row's id through the map built above. Without a
            // match, the remark stays unset.
            DynamicObject detailRow = detailRows.get(data.getId());
            if (detailRow != null) {
                data.setRemark(detailRow.getString("detail_remark"));
            }
            // auxiliaryInfo is set only for rows that have at least one auxiliary value; other
            // rows keep the model's default for both fields.
            if (auxMap.containsKey(data.getId())) {
                data.setAuxiliaryValMap(auxMap.get(data.getId()));
                data.setAuxiliaryInfo(true);
            }
            List<TemplateDim> dimList = new ArrayList<>();
            List<Object> dimValList = new ArrayList<>();
            // A detail dimension is looked up by its detail dimension type number and any other
            // dimension by its dimension type number. Dimensions with no mapped bill field are
            // skipped, so dimList and dimValList stay the same length and index-aligned.
            for (TemplateDim templateDim : report.getTemplate().getAllTemplateDim()) {
                String key = templateDim.getDimType() == DimensionType.DETAILDIM
                        ? templateDim.getDetailDimType().getNumber() : templateDim.getDimType().getNumber();
                String field = dimFieldMap.get(key);
                if (field == null) {
                    continue;
                }
                // Detail dimensions are read from the detail row and the others from the main row.
                // A missing detail row still adds the dimension, but with a null value.
                DynamicObject source = templateDim.getDimType() == DimensionType.DETAILDIM ? detailRow : mainRow;
                Object value = source == null ? null : source.get(field);
                // Reference values are reduced to the referenced id; plain values are kept as
                // read.
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getLong("id");
                }
                dimList.add(templateDim);
                dimValList.add(value);
            }
            data.setDimList(dimList);
            data.setDimValList(dimValList);
            // Rows are grouped by original report id in the order of main_entryentity.
            result.computeIfAbsent(reportId, k -> new ArrayList<>()).add(data);
        }
        return result;
    }
}
