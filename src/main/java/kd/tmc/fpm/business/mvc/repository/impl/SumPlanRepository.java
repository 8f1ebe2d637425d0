/*
 * Reads and writes what plan summing keeps: summary plan records (fpm_reportplansum, with their
 * counts in t_fpm_reportplansum), summary parameter configs (fpm_summaryconfig) and their snapshots
 * (fpm_summaryconfig_snp), inner offset rules (fpm_internalcancelrule) and records
 * (fpm_innercancelrecord), and approved amount records (fpm_approvedamount, one entry row per
 * approved report data and org). Id lists are stored comma separated.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;

/**
 * Maps the plan summing entities to and from their domain models through the platform's load,
 * query, save and delete services, plus direct SQL on t_fpm_reportplansum for plan status and sub
 * plan counts. Loads build models row by row: configs get an org tree with levels, records get
 * their comma separated id lists split into lists. Saves assign a global id when the model has
 * none, then either load and overwrite the existing row with that id or create a new one. The
 * helpers refId, toIds, joinIds and ref convert reference fields and id lists between rows and
 * models. No state is kept between calls.
 */
public class SumPlanRepository implements ISumPlanRepository {

    private static final String RECORD = "fpm_reportplansum";
    private static final String CONFIG = "fpm_summaryconfig";
    private static final String CONFIG_SNAPSHOT = "fpm_summaryconfig_snp";
    private static final String CANCEL_RULE = "fpm_internalcancelrule";
    private static final String CANCEL_RECORD = "fpm_innercancelrecord";
    private static final String APPROVED = "fpm_approvedamount";

    // ---- summary parameter configs ----

    /**
     * The first enabled config of the system that covers the report type.
     */
    @Override
    public SumPlanParamConfig loadSumConfigBySystem(Long systemId, Long reportTypeId) {
        // Delegates with autoSum true, so only enabled configs count; when several match, the
        // first in load order is returned, and no match gives null.
        List<SumPlanParamConfig> configs = loadSumConfigBySystems(Collections.singletonList(systemId), Collections.singletonList(reportTypeId), true);
        return configs.isEmpty() ? null : configs.get(0);
    }

    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId) {
        // Reads every config of the system, enabled or not, with no report type filter.
        return loadConfigs(CONFIG, new QFilter("bodysys", "=", systemId));
    }

    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId, Collection<Long> reportTypeIds, boolean autoSum) {
        return loadSumConfigBySystems(Collections.singletonList(systemId), reportTypeIds, autoSum);
    }

    /**
     * Configs of the systems covering one of the report types; with autoSum only the enabled ones.
     */
    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> systemIds, Collection<Long> reportTypeIds, boolean autoSum) {
        QFilter filter = new QFilter("bodysys", "in", systemIds);
        if (autoSum) {
            filter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        // Report types are matched in memory against each config's stored ids: a null
        // reportTypeIds keeps every config, an empty collection keeps none. Example: config types
        // [1, 2] with requested [2] keep the config; requested [3] drops it.
        return loadConfigs(CONFIG, filter).stream()
                .filter(config -> reportTypeIds == null || config.getReportPeriodTypeIdS().stream().anyMatch(reportTypeIds::contains))
                .collect(Collectors.toList());
    }

    @Override
    public SumPlanParamConfig getSumPlanParamConfigBySnapshotId(Long snapshotId) {
        // Snapshots are looked up by their own id and come back as SumPlanParamConfigSnapshot,
        // because loadConfigs picks the model type from the entity name.
        List<SumPlanParamConfig> configs = loadConfigs(CONFIG_SNAPSHOT, new QFilter("id", "=", snapshotId));
        return configs.isEmpty() ? null : configs.get(0);
    }

    private static List<SumPlanParamConfig> loadConfigs(String entity, QFilter filter) {
        List<SumPlanParamConfig> configs = new ArrayList<>();
        for (DynamicObject dy : BusinessDataServiceHelper.load(entity, "*", filter.toArray())) {
            // Only the snapshot entity yields snapshot models, and only those also read the MD5 of
            // their config info list.
            SumPlanParamConfig config = CONFIG_SNAPSHOT.equals(entity) ? new SumPlanParamConfigSnapshot() : new SumPlanParamConfig();
            config.setId(dy.getLong("id"));
            config.setNumber(dy.getString("number"));
            config.setSystemId(refId(dy, "bodysys"));
            config.setAllowSubmit(dy.getBoolean("allowsubmit"));
            config.setReportPeriodTypeIdS(toIds(dy.getString("reporttypeids")));
            if (config instanceof SumPlanParamConfigSnapshot) {
                ((SumPlanParamConfigSnapshot) config).setConfigInfoListMD5(dy.getString("configinfomd5"));
            }
            List<SumPlanParamConfigInfo> infoList = new ArrayList<>();
            // Each tree entry row becomes one info node holding its org, its parent org and
            // whether it is a summary audit node; links and levels are filled in afterwards.
            for (DynamicObject entry : dy.getDynamicObjectCollection("treeentryentity")) {
                SumPlanParamConfigInfo info = new SumPlanParamConfigInfo();
                info.setId(entry.getLong("id"));
                info.setOrgMemberId(refId(entry, "sum_reportorg"));
                info.setParentId(refId(entry, "sum_parentorg"));
                info.setSumAuditNode(entry.getBoolean("sum_issumaudit"));
                infoList.add(info);
            }
            // Nodes are grouped under their parent's org member id; a node with no children gets
            // null from the map on the next line, not an empty list.
            Map<Long, List<SumPlanParamConfigInfo>> byParent = infoList.stream()
                    .filter(info -> info.getParentId() != null)
                    .collect(Collectors.groupingBy(SumPlanParamConfigInfo::getParentId));
            infoList.forEach(info -> info.setChildren(byParent.get(info.getOrgMemberId())));
            // level: depth in the config tree, the top nodes (no parent in the config) being 1
            Map<Long, Long> parentOf = infoList.stream().filter(info -> info.getParentId() != null)
                    .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::getParentId, (a, b) -> a));
            // Counts the steps up the parentOf map, so a node whose parent org is not itself a
            // child entry stops the walk. Example: A on top, B under A, C under B gives A 1, B 2,
            // C 3. An org listed twice keeps the first parent seen, and the cap at the list size
            // ends the walk if parents form a loop.
            for (SumPlanParamConfigInfo info : infoList) {
                int level = 1;
                for (Long parent = parentOf.get(info.getOrgMemberId()); parent != null && level <= infoList.size(); parent = parentOf.get(parent)) {
                    level++;
                }
                info.setLevel(level);
            }
            config.setConfigInfoList(infoList);
            configs.add(config);
        }
        return configs;
    }

    // ---- inner offset rules and records ----

    @Override
    public List<InnerCancelRule> loadInCancelRule(InnerCancelRuleParam innerCancelRuleParam) {
        // Only the system id of the parameter is used for the lookup.
        return loadInCancelRuleBySystem(innerCancelRuleParam.getSystemId());
    }

    @Override
    public List<InnerCancelRule> loadInCancelRuleBySystem(Long systemId) {
        // Only id and number are loaded, so the returned rules carry no other fields.
        return Arrays.stream(BusinessDataServiceHelper.load(CANCEL_RULE, "id,number", new QFilter("bodysys", "=", systemId).toArray()))
                .map(dy -> {
                    InnerCancelRule rule = new InnerCancelRule();
                    rule.setId(dy.getLong("id"));
                    rule.setNumber(dy.getString("number"));
                    return rule;
                })
                .collect(Collectors.toList());
    }

    @Override
    public boolean saveInnerCancelRecord(InnerCancelRecord innerCancelRecord) {
        // The result is true whenever the batch save returns.
        batchSaveInnerCancleRecord(Collections.singletonList(innerCancelRecord));
        return true;
    }

    @Override
    public void batchSaveInnerCancleRecord(List<InnerCancelRecord> innerCancelRecords) {
        // Each detail becomes its own row linked to its record's summary plan id; a record adds no
        // row of its own, so a record with no details writes nothing.
        List<DynamicObject> rows = new ArrayList<>();
        for (InnerCancelRecord record : innerCancelRecords) {
            for (InnerCancelDetail detail : record.getCancelDetailList()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CANCEL_RECORD);
                row.set("sumplanrecord", record.getSumPlanRecordId());
                row.set("reportdataid", detail.getReportDataId());
                row.set("cancelamt", detail.getCancelAmt());
                rows.add(row);
            }
        }
        // All rows of all records go out in one save call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    @Override
    public List<InnerCancelRecord> loadInCRecordBySumId(Long sumPlanId) {
        // All detail rows of the summary plan are folded into one record model below.
        List<InnerCancelDetail> details = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(CANCEL_RECORD, "reportdataid,cancelamt",
                new QFilter("sumplanrecord", "=", sumPlanId).toArray())) {
            InnerCancelDetail detail = new InnerCancelDetail();
            detail.setReportDataId(row.getLong("reportdataid"));
            detail.setCancelAmt(row.getBigDecimal("cancelamt"));
            details.add(detail);
        }
        // No stored detail gives an empty list rather than a record with an empty detail list.
        if (details.isEmpty()) {
            return new ArrayList<>(0);
        }
        InnerCancelRecord record = new InnerCancelRecord();
        record.setSumPlanRecordId(sumPlanId);
        record.setCancelDetailList(details);
        return Collections.singletonList(record);
    }

    @Override
    public int deleteInnerCancleRecordBySumPlanId(Long sumPlanId) {
        // Primary keys are collected first and passed to the platform delete operation; the count
        // returned is the number of keys found.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(CANCEL_RECORD, new QFilter("sumplanrecord", "=", sumPlanId).toArray(), null, -1);
        OperationServiceHelper.executeOperate("delete", CANCEL_RECORD, ids.toArray(), OperateOption.create());
        return ids.size();
    }

    // ---- summary plan records ----

    @Override
    public Long saveSumPlanRecord(SumPlanRecord sumPlanRecord) {
        // The single save goes through the list save and returns the id the record was given or
        // already had.
        return saveSumPlanRecord(Collections.singletonList(sumPlanRecord)).get(0);
    }

    @Override
    public List<Long> saveSumPlanRecord(List<SumPlanRecord> sumPlanRecordList) {
        List<DynamicObject> rows = new ArrayList<>(sumPlanRecordList.size());
        for (SumPlanRecord record : sumPlanRecordList) {
            // A missing id is generated before the row is built, so the caller's model holds that
            // id afterwards.
            if (record.getId() == null) {
                record.setId(DB.genGlobalLongId());
            }
            // An existing row is loaded and overwritten field by field, so fields toRow does not
            // set keep their stored values; otherwise a new row is created.
            DynamicObject row = QueryServiceHelper.exists(RECORD, record.getId())
                    ? BusinessDataServiceHelper.loadSingle(record.getId(), RECORD)
                    : BusinessDataServiceHelper.newDynamicObject(RECORD);
            toRow(record, row);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        for (SumPlanRecord record : sumPlanRecordList) {
            // After the save, each record's plan status value is written to its table row with a
            // merge keyed on fid, updating the row or inserting one; a null status writes null.
            DB.update(DBRouteConst.TMC, "merge into t_fpm_reportplansum (fid, fplanstatus) key (fid) values (?, ?)",
                    new Object[]{record.getId(), record.getReportStatus() == null ? null : record.getReportStatus().getVal()});
        }
        // Ids come back in the order of the input list.
        return sumPlanRecordList.stream().map(SumPlanRecord::getId).collect(Collectors.toList());
    }

    @Override
    public Long save(SumPlanRecord sumPlanRecord) {
        return saveSumPlanRecord(sumPlanRecord);
    }

    @Override
    public SumPlanRecord loadSumPlanRecord(Long sumPlanId) {
        // No record with that id gives null.
        List<SumPlanRecord> records = loadRecords(new QFilter("id", "=", sumPlanId));
        return records.isEmpty() ? null : records.get(0);
    }

    @Override
    public SumPlanRecord load(Long sumPlanId) {
        return loadSumPlanRecord(sumPlanId);
    }

    @Override
    public List<SumPlanRecord> loadSumPlanRecord(Collection<Long> bodySystemIds, Long reportPeriodId) {
        // callers pass the summary org ids (the records' report orgs)
        return loadRecords(new QFilter("reportorg", "in", bodySystemIds).and(new QFilter("reportperiod", "=", reportPeriodId)));
    }

    @Override
    public List<SumPlanRecord> loadSumPlanRecordForLinkSearchSubReport(Collection<Long> sumSystemIds, Long reportPeriodId) {
        return loadSumPlanRecord(sumSystemIds, reportPeriodId);
    }

    @Override
    public SumPlanRecord loadSumPlanRecord(Long reportPeriodId, Long systemId) {
        // Returns the first record for the org and period, or null when there is none.
        List<SumPlanRecord> records = loadSumPlanRecord(Collections.singletonList(systemId), reportPeriodId);
        return records.isEmpty() ? null : records.get(0);
    }

    @Override
    public List<SumPlanRecord> loadSumPlanRecord(List<Long> systemIds) {
        // Filters on the plan system, unlike the overload above, which filters on the report org.
        return loadRecords(new QFilter("bodysys", "in", systemIds));
    }

    /**
     * The sub plan counts kept on the record's row of t_fpm_reportplansum.
     */
    @Override
    public SumPlanRecordCount countSumPlan(Long sumPlanId) {
        // When no row exists for the id, the count model comes back with its fields unset.
        SumPlanRecordCount count = new SumPlanRecordCount();
        // The try-with-resources block closes the DataSet whether or not a row is read.
        try (DataSet dataSet = DB.queryDataSet(SumPlanRepository.class.getName(), DBRouteConst.TMC,
                "select fsubplannum, fsubsumplannum, freportedplannum, funreportedplannum from t_fpm_reportplansum where fid = ?",
                new Object[]{sumPlanId})) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                count.setSubPlanNum(row.getInteger("fsubplannum"));
                count.setSubSumPlanNum(row.getInteger("fsubsumplannum"));
                count.setReportedPlanNum(row.getInteger("freportedplannum"));
                count.setUnReportedPlanNum(row.getInteger("funreportedplannum"));
            }
        }
        return count;
    }

    private static List<SumPlanRecord> loadRecords(QFilter filter) {
        return Arrays.stream(BusinessDataServiceHelper.load(RECORD, "*", filter.toArray()))
                .map(SumPlanRepository::toRecord)
                .collect(Collectors.toList());
    }

    private static SumPlanRecord toRecord(DynamicObject dy) {
        SumPlanRecord record = new SumPlanRecord();
        record.setId(dy.getLong("id"));
        record.setNumber(dy.getString("billno"));
        record.setName(dy.getString("name"));
        record.setSystemId(refId(dy, "bodysys"));
        record.setOrgId(refId(dy, "org"));
        record.setReportOrg(refId(dy, "reportorg"));
        // The report type and report period fields each fill two model properties with the same
        // id; toRow writes the first of each pair and falls back to the second when the first is
        // null.
        record.setReportType(refId(dy, "reporttype"));
        record.setReportPeriodTypeId(refId(dy, "reporttype"));
        record.setReportPeriod(refId(dy, "reportperiod"));
        record.setReportPeriodId(refId(dy, "reportperiod"));
        record.setPeriodMemberIdList(toIds(dy.getString("periodmemberids")));
        record.setSumPlanReportIdList(toIds(dy.getString("sumreportids")));
        record.setOriginalReportIdList(toIds(dy.getString("originalreportids")));
        record.setReportCount(dy.getInt("reportcount"));
        record.setReportStatus(ReportStatus.getByVal(dy.getString("planstatus")));
        record.setStatus(ITypeEnum.getByNumber(dy.getString("billstatus"), BillStatus.class));
        record.setSumPlanSumType(ITypeEnum.getByNumber(dy.getString("sumtype"), SumPlanSumType.class));
        record.setAmountUnit(AmountUnit.getByNumber(dy.getString("amountunit")));
        record.setCurrencyIdList(toIds(dy.getString("currencyids")));
        record.setExchangeRateTableId(refId(dy, "exratetable"));
        record.setRateDate(dy.getDate("ratedate"));
        record.setDeclareStartDate(dy.getDate("declarestartdate"));
        record.setDeclareEndDate(dy.getDate("declareenddate"));
        record.setInnerCancel(dy.getBoolean("isinnercancel"));
        return record;
    }

    private static void toRow(SumPlanRecord record, DynamicObject row) {
        // The model's id is written into the row, so a new row takes the id generated in
        // saveSumPlanRecord.
        row.set("id", record.getId());
        row.set("billno", record.getNumber());
        row.set("name", record.getName());
        // References are written as rows holding only the id, built by ref; a null or zero id
        // clears the field.
        row.set("bodysys", ref("fpm_bodysysmanage", record.getSystemId()));
        row.set("org", ref("bos_org", record.getOrgId()));
        row.set("reportorg", ref("fpm_member", record.getReportOrg()));
        // Example: report type null and period type id 7 store reference 7, so a model filled only
        // through either property still saves its type.
        row.set("reporttype", ref("fpm_orgreporttype", record.getReportType() != null ? record.getReportType() : record.getReportPeriodTypeId()));
        row.set("reportperiod", ref("fpm_member", record.getReportPeriod() != null ? record.getReportPeriod() : record.getReportPeriodId()));
        // Id lists are stored as comma separated text; a null list becomes an empty string, which
        // toIds reads back as an empty list.
        row.set("periodmemberids", joinIds(record.getPeriodMemberIdList()));
        row.set("sumreportids", joinIds(record.getSumPlanReportIdList()));
        row.set("originalreportids", joinIds(record.getOriginalReportIdList()));
        row.set("reportcount", record.getReportCount());
        // Enum fields store their value or number, and a null enum stores null.
        row.set("planstatus", record.getReportStatus() == null ? null : record.getReportStatus().getVal());
        row.set("billstatus", record.getStatus() == null ? null : record.getStatus().getNumber());
        row.set("sumtype", record.getSumPlanSumType() == null ? null : record.getSumPlanSumType().getNumber());
        row.set("amountunit", record.getAmountUnit() == null ? null : record.getAmountUnit().getNumber());
        row.set("currencyids", joinIds(record.getCurrencyIdList()));
        row.set("exratetable", ref("bd_exratetable", record.getExchangeRateTableId()));
        row.set("ratedate", record.getRateDate());
        row.set("declarestartdate", record.getDeclareStartDate());
        row.set("declareenddate", record.getDeclareEndDate());
        row.set("isinnercancel", record.isInnerCancel());
    }

    // ---- approved amounts ----

    @Override
    public ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanId) {
        // Loads with no report data filter and with the org details.
        return loadApprovedAmtBySumId(sumPlanId, null, true);
    }

    /**
     * The approval record of the summary plan with its amounts per summary report data (only those
     * given, when some are); the org details only when loadAmountDetail.
     */
    @Override
    public ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanId, List<Long> budgetPeriods, boolean loadAmountDetail) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(APPROVED, "*", new QFilter("sumplanrecord", "=", sumPlanId).toArray());
        // No approval record for the summary plan gives null.
        if (rows.length == 0) {
            return null;
        }
        // Only the first approval record of the summary plan is read.
        DynamicObject dy = rows[0];
        ApprovedAmountRecord record = new ApprovedAmountRecord();
        record.setId(dy.getLong("id"));
        record.setNumber(dy.getString("billno"));
        record.setSumPlanRecordId(sumPlanId);
        record.setSystemId(refId(dy, "bodysys"));
        record.setMember(refId(dy, "member"));
        record.setOrgReportType(refId(dy, "reporttype"));
        record.setOrgReportPeriod(refId(dy, "reportperiod"));
        record.setAmountUnit(AmountUnit.getByNumber(dy.getString("amountunit")));
        record.setExRateTable(refId(dy, "exratetable"));
        record.setExRateDate(dy.getDate("exratedate"));
        // The linked map groups entries by summary report data id and keeps them in first-seen
        // entry order.
        Map<Long, ApprovedAmountAmtInfo> amtInfoMap = new LinkedHashMap<>();
        for (DynamicObject entry : dy.getDynamicObjectCollection("entryentity")) {
            Long reportDataId = entry.getLong("sumreportdataid");
            // callers pass the summary report data ids to keep here (none: all)
            if (budgetPeriods != null && !budgetPeriods.isEmpty() && !budgetPeriods.contains(reportDataId)) {
                continue;
            }
            ApprovedAmountAmtInfo amtInfo = amtInfoMap.computeIfAbsent(reportDataId, id -> {
                ApprovedAmountAmtInfo info = new ApprovedAmountAmtInfo();
                info.setReportDataId(id);
                info.setReportDataIdStr(String.valueOf(id));
                info.setApprovedAmt(BigDecimal.ZERO);
                info.setAmtDetailInfoList(new ArrayList<>());
                return info;
            });
            // saveApprovedAmountRecord writes the same sum amount to every entry of one summary
            // report data id, so setting it per entry leaves that amount; otherwise the last
            // entry's amount wins.
            amtInfo.setApprovedAmt(entry.getBigDecimal("sumapprovedamt"));
            if (loadAmountDetail) {
                // Without loadAmountDetail the detail list stays empty, but each info still gets
                // its amount.
                amtInfo.getAmtDetailInfoList().add(toDetail(entry));
            }
        }
        record.setAmountAmtInfoList(new ArrayList<>(amtInfoMap.values()));
        return record;
    }

    @Override
    public boolean existApprovedRecord(Long sumPlanId, Collection<Long> orgIds) {
        // callers pass the system id and the summary plan record ids
        QFilter filter = new QFilter("bodysys", "=", sumPlanId).and(new QFilter("sumplanrecord", "in", orgIds));
        // True when at least one approval record matches both conditions.
        return QueryServiceHelper.exists(APPROVED, filter.toArray());
    }

    @Override
    public List<ApprovedAmountAmtDetailInfo> loadDownOrgApprovedAmt(List<Long> sumPlanIds, List<Long> orgIds) {
        // callers pass the lower plan report data ids
        return queryDetails(new QFilter("sumplanrecord", "in", sumPlanIds).and(new QFilter("entryentity.reportdataid", "in", orgIds)));
    }

    /**
     * Details of the summary plan for the approval row; with onlySumOrg true only the summary org's
     * own rows.
     */
    @Override
    public List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumId(Long sumPlanId, Long orgId, Boolean onlySumOrg) {
        QFilter filter = new QFilter("sumplanrecord", "=", sumPlanId);
        // callers pass the summary report data id of the approval row
        if (orgId != null) {
            // The id narrows the query to entries of that summary report data.
            filter.and(new QFilter("entryentity.sumreportdataid", "=", orgId));
        }
        if (Boolean.TRUE.equals(onlySumOrg)) {
            // Keeps only entries marked as the summary org's own row, which
            // saveApprovedAmountRecord sets where a detail's report data id equals its summary
            // one.
            filter.and(new QFilter("entryentity.sumorg", "=", Boolean.TRUE));
        }
        return queryDetails(filter);
    }

    @Override
    public List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumIds(Collection<Long> sumPlanIds, Boolean onlySumOrg) {
        QFilter filter = new QFilter("sumplanrecord", "in", sumPlanIds);
        if (Boolean.TRUE.equals(onlySumOrg)) {
            filter.and(new QFilter("entryentity.sumorg", "=", Boolean.TRUE));
        }
        return queryDetails(filter);
    }

    private static List<ApprovedAmountAmtDetailInfo> queryDetails(QFilter filter) {
        String fields = "entryentity.id as id,entryentity.reportid as reportid,entryentity.reportdataid as reportdataid,"
                + "entryentity.planreportnumber as planreportnumber,entryentity.approvedamt as approvedamt,"
                + "entryentity.originalapprovedamt as originalapprovedamt,entryentity.amountunit as amountunit,"
                + "entryentity.evaladjustreason as evaladjustreason,entryentity.filluser as filluser,"
                + "entryentity.approved as approved,entryentity.evaldetail as evaldetail";
        // The query gives one row per entry row; rows without an entry id are dropped, so only
        // real entries become details.
        return QueryServiceHelper.query(APPROVED, fields, filter.toArray()).stream()
                .filter(row -> row.get("id") != null)
                .map(SumPlanRepository::toDetail)
                .collect(Collectors.toList());
    }

    private static ApprovedAmountAmtDetailInfo toDetail(DynamicObject row) {
        ApprovedAmountAmtDetailInfo detail = new ApprovedAmountAmtDetailInfo();
        detail.setId(row.getLong("id"));
        detail.setReportId(row.getLong("reportid"));
        detail.setReportDataId(row.getLong("reportdataid"));
        detail.setPlanReportNumber(row.getString("planreportnumber"));
        detail.setApprovedAmt(row.getBigDecimal("approvedamt"));
        // approvedAmt and dataBaseApproveAmt both start as the stored approved amount.
        detail.setDataBaseApproveAmt(row.getBigDecimal("approvedamt"));
        detail.setOriginalApprovedAmt(row.getBigDecimal("originalapprovedamt"));
        detail.setAmountUnit(AmountUnit.getByNumber(row.getString("amountunit")));
        detail.setEvalAdjustReason(row.getString("evaladjustreason"));
        // filluser is read as a Long only when set, so an empty field gives null rather than zero.
        detail.setFillUser(row.get("filluser") == null ? null : row.getLong("filluser"));
        detail.setApproved(row.getBoolean("approved"));
        detail.setEvalDetail(row.getBoolean("evaldetail"));
        return detail;
    }

    /**
     * Writes the record with one entry row per approved amount detail, each with its row's approved amount.
     */
    @Override
    public FpmOperateResult saveApprovedAmountRecord(ApprovedAmountRecord approvedAmountRecord) {
        // A missing id is generated first, so the caller's model holds it after the save.
        if (approvedAmountRecord.getId() == null) {
            approvedAmountRecord.setId(DB.genGlobalLongId());
        }
        // An existing record is loaded and updated; otherwise a new row is created.
        DynamicObject dy = QueryServiceHelper.exists(APPROVED, approvedAmountRecord.getId())
                ? BusinessDataServiceHelper.loadSingle(approvedAmountRecord.getId(), APPROVED)
                : BusinessDataServiceHelper.newDynamicObject(APPROVED);
        dy.set("id", approvedAmountRecord.getId());
        dy.set("billno", approvedAmountRecord.getNumber());
        dy.set("sumplanrecord", approvedAmountRecord.getSumPlanRecordId());
        dy.set("bodysys", ref("fpm_bodysysmanage", approvedAmountRecord.getSystemId()));
        dy.set("member", ref("fpm_member", approvedAmountRecord.getMember()));
        dy.set("reporttype", ref("fpm_orgreporttype", approvedAmountRecord.getOrgReportType()));
        dy.set("reportperiod", ref("fpm_member", approvedAmountRecord.getOrgReportPeriod()));
        dy.set("amountunit", approvedAmountRecord.getAmountUnit() == null ? null : approvedAmountRecord.getAmountUnit().getNumber());
        dy.set("exratetable", ref("bd_exratetable", approvedAmountRecord.getExRateTable()));
        dy.set("exratedate", approvedAmountRecord.getExRateDate());
        DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
        // Existing entry rows are cleared, so the saved entries are exactly the details passed; an
        // info with no detail list writes no row.
        entries.clear();
        if (approvedAmountRecord.getAmountAmtInfoList() != null) {
            for (ApprovedAmountAmtInfo amtInfo : approvedAmountRecord.getAmountAmtInfoList()) {
                if (amtInfo.getAmtDetailInfoList() == null) {
                    continue;
                }
                for (ApprovedAmountAmtDetailInfo detail : amtInfo.getAmtDetailInfoList()) {
                    DynamicObject entry = entries.addNew();
                    entry.set("reportid", detail.getReportId());
                    entry.set("sumreportdataid", amtInfo.getReportDataId());
                    // Every detail row of one summary report data id repeats that id's approved
                    // amount, which the loader reads back from any of them.
                    entry.set("sumapprovedamt", amtInfo.getApprovedAmt());
                    entry.set("reportdataid", detail.getReportDataId());
                    entry.set("planreportnumber", detail.getPlanReportNumber());
                    entry.set("approvedamt", detail.getApprovedAmt());
                    entry.set("originalapprovedamt", detail.getOriginalApprovedAmt());
                    entry.set("amountunit", detail.getAmountUnit() == null ? null : detail.getAmountUnit().getNumber());
                    entry.set("evaladjustreason", detail.getEvalAdjustReason());
                    entry.set("filluser", detail.getFillUser());
                    // A null approved flag is stored as false.
                    entry.set("approved", Boolean.TRUE.equals(detail.getApproved()));
                    entry.set("evaldetail", detail.isEvalDetail());
                    // Marks the detail whose report data id equals its summary report data id, the
                    // summary org's own row. Example: summary id 5 with details 5 and 8 marks only
                    // the first.
                    entry.set("sumorg", Objects.equals(detail.getReportDataId(), amtInfo.getReportDataId()));
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dy});
        // The result is success whenever the save call returns.
        return FpmOperateResult.success();
    }

    // ---- helpers ----

    static Long refId(DynamicObject row, String field) {
        // Accepts a loaded reference row or a raw id value; null gives null.
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    static List<Long> toIds(String ids) {
        // Blank text gives an empty list; parts are trimmed and empty parts skipped, so " 1, 2,,3
        // " gives [1, 2, 3]; a part that is not a number makes Long.valueOf throw.
        if (ids == null || ids.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(ids.split(",")).map(String::trim).filter(s -> !s.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
    }

    private static String joinIds(List<Long> ids) {
        // Null and empty lists both give an empty string; [1, 2, 3] gives "1,2,3".
        return ids == null ? "" : ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * A reference to the row of the entity with that id (null for no id), as reference fields hold.
     */
    private static DynamicObject ref(String entity, Long id) {
        // Zero counts as no id, so it clears the reference instead of pointing at id 0.
        if (id == null || id == 0L) {
            return null;
        }
        // The new row carries only the id, which is what the reference field stores.
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
