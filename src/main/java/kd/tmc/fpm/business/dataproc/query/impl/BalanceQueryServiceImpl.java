/*
 * Available plan balance of a business bill: its plan execution records (fpm_executeplan), narrowed
 * as asked, grouped by bill entry; each record's report data row gives a detail (amounts, members),
 * and per system and currency the range of available amounts and whether any is overdrawn.
 */
package kd.tmc.fpm.business.dataproc.query.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryAvailableResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResultDetail;
import kd.tmc.fpm.business.dataproc.openapi.model.DetailFieldDim;
import kd.tmc.fpm.business.dataproc.openapi.model.OptionDim;
import kd.tmc.fpm.business.dataproc.query.IBalanceQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 可用余额查询
 */
public class BalanceQueryServiceImpl implements IBalanceQueryService {

    /**
     * Fields read from each execution record: reportdataid links a record to its report data row,
     * and entrytypenumber with entryid identify the bill entry that results are grouped by.
     */
    private static final String RECORD_FIELDS = String.join(",", "id", "entrytypenumber", "entryid", "reportdataid",
            "bodysys.number", "bodysys.name", "reporttype.number", "reporttype.name");

    /**
     * Works in three passes: query the matching execution records, load their report data rows in
     * one batch and the members those rows refer to in one more query, then walk the records in
     * query order, building one result per bill entry and, inside it, one available-amount summary
     * per system and currency.
     */
    @Override
    public FpmOperateResult<List<BalanceQueryResult>> queryAvailableBalance(BalanceQueryParam param) {
        // Either code missing ends here with an error result, before any query runs.
        if (EmptyUtil.isEmpty(param.getBizObjectNo()) || EmptyUtil.isEmpty(param.getBizBillNo())) {
            return FpmOperateResult.error(ResManager.loadKDString("业务对象编码和业务单据编码不能为空。", "BalanceQueryServiceImpl_0", "tmc-fpm-business"));
        }
        DynamicObjectCollection records = QueryServiceHelper.query("fpm_executeplan", RECORD_FIELDS, buildFilters(param));
        // No records is a success with an empty list, and it also keeps the report data query from
        // running with an empty id list.
        if (records.isEmpty()) {
            return FpmOperateResult.success(new ArrayList<>(0));
        }
        // The set drops duplicates when several records point at the same report data row.
        Set<Long> reportDataIds = records.stream().map(r -> r.getLong("reportdataid")).collect(Collectors.toSet());
        IReportDataQueryService queryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        // The consumer fills the query object the report data service creates, with the detail
        // flag on; the merge function after the query keeps the first row on a duplicate id, so
        // toMap does not throw.
        Map<Long, ReportData> reportDataMap = queryService.queryReportData(q -> {
            q.setIdList(new ArrayList<>(reportDataIds));
            q.setQueryDetail(Boolean.TRUE);
        }).stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        Map<Long, DynamicObject> memberMap = loadMembers(reportDataMap.values());

        Map<String, BalanceQueryResult> resultMap = new LinkedHashMap<>(8);
        Map<String, Map<String, BalanceQueryAvailableResult>> availableMap = new LinkedHashMap<>(8);
        for (DynamicObject record : records) {
            ReportData reportData = reportDataMap.get(record.getLong("reportdataid"));
            // A record whose report data row was not returned is skipped and adds nothing to any
            // result.
            if (reportData == null) {
                continue;
            }
            // For example entry type number entry and entry id 1001 give the key entry#1001;
            // records with a null entry id share the key entry#null.
            String entryKey = record.getString("entrytypenumber") + "#" + record.get("entryid");
            // Only the first record of an entry creates its result; later ones only add details.
            // The entry id is parsed from its string form so any number type becomes a Long, and
            // null stays null.
            BalanceQueryResult result = resultMap.computeIfAbsent(entryKey, k -> {
                BalanceQueryResult r = new BalanceQueryResult();
                r.setBizBillEntryName(record.getString("entrytypenumber"));
                Object entryId = record.get("entryid");
                r.setEntryId(entryId == null ? null : Long.valueOf(entryId.toString()));
                return r;
            });
            BalanceQueryResultDetail detail = buildDetail(record, reportData, memberMap);
            result.addBalanceQueryResultDetail(detail);
            // A detail is overdrawn when its available amount is below zero; once the entry flag
            // is true it stays true.
            boolean overage = detail.getAvailableAmt().signum() < 0;
            result.setOverage(result.isOverage() || overage);

            // Summaries nest by entry key, then by system number and currency number, e.g.
            // SYS1#CNY, so the same currency under two systems gives two summaries.
            BalanceQueryAvailableResult available = availableMap.computeIfAbsent(entryKey, k -> new LinkedHashMap<>(4))
                    .computeIfAbsent(detail.getBodySysNum() + "#" + detail.getCurrencyNum(), k -> {
                        BalanceQueryAvailableResult a = new BalanceQueryAvailableResult();
                        a.setBodySysNum(detail.getBodySysNum());
                        a.setBodySysName(detail.getBodySysName());
                        a.setCurrencyNum(detail.getCurrencyNum());
                        a.setCurrencyName(detail.getCurrencyName());
                        return a;
                    });
            // Every detail amount of this system and currency is passed on to the summary, in
            // record order.
            available.updateAvailableAmt(detail.getAvailableAmt());
            available.setOverage(available.isOverage() || overage);
        }
        // Each key in resultMap also has an entry in availableMap, since both are filled in the
        // same loop pass, so get does not return null here.
        resultMap.forEach((key, result) -> result.setBalanceQueryAvailableResultList(new ArrayList<>(availableMap.get(key).values())));
        return FpmOperateResult.success(new ArrayList<>(resultMap.values()));
    }

    /**
     * Business object, bill number and a false delete flag always apply; system, report org and
     * report type are added only when given.
     */
    private QFilter[] buildFilters(BalanceQueryParam param) {
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("billbizetype", "=", param.getBizObjectNo()));
        filters.add(new QFilter("bizbillcode", "=", param.getBizBillNo()));
        filters.add(new QFilter("deleteflag", "=", Boolean.FALSE));
        if (EmptyUtil.isNoEmpty(param.getBodySysNumber())) {
            filters.add(new QFilter("bodysys.number", "=", param.getBodySysNumber()));
        }
        if (EmptyUtil.isNoEmpty(param.getReportOrgNumber())) {
            filters.add(new QFilter("reportorg.number", "=", param.getReportOrgNumber()));
        }
        if (EmptyUtil.isNoEmpty(param.getReportTypeNumber())) {
            filters.add(new QFilter("reporttype.number", "=", param.getReportTypeNumber()));
        }
        // 精确查询只取精确匹配的执行记录
        if (param.isAccurate()) {
            filters.add(new QFilter("accuratematch", "=", Boolean.TRUE));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Number and name of every dimension member the rows refer to (fpm_member).
     */
    private Map<Long, DynamicObject> loadMembers(Iterable<ReportData> reportDataList) {
        // Detail dimensions are left out because buildDetail uses their values directly as text,
        // and null values are skipped.
        Set<Object> memberIds = new HashSet<>(16);
        for (ReportData reportData : reportDataList) {
            for (int i = 0; i < reportData.getDimList().size(); i++) {
                if (!reportData.getDimList().get(i).isDetailDim() && reportData.getDimValList().get(i) != null) {
                    memberIds.add(reportData.getDimValList().get(i));
                }
            }
        }
        // One query for all members, keyed by long id; buildDetail looks up with Long.valueOf of
        // the value's string form, so the key matches whatever number type the row holds.
        return QueryServiceHelper.query("fpm_member", "id,number,name", new QFilter[]{new QFilter("id", "in", memberIds)})
                .stream().collect(Collectors.toMap(m -> m.getLong("id"), Function.identity(), (a, b) -> a));
    }

    /**
     * Plan, lock and actual amounts default to zero when null, while the available amount is
     * copied as it is; each dimension position ends up in one place only: the detail-field list, a
     * fixed org, period, subject or currency field, or the option list.
     */
    private BalanceQueryResultDetail buildDetail(DynamicObject record, ReportData reportData, Map<Long, DynamicObject> memberMap) {
        BalanceQueryResultDetail detail = new BalanceQueryResultDetail();
        detail.setBodySysNum(record.getString("bodysys.number"));
        detail.setBodySysName(record.getString("bodysys.name"));
        detail.setReportTypeNumber(record.getString("reporttype.number"));
        detail.setReportTypeName(record.getString("reporttype.name"));
        detail.setPlanAmt(amt(reportData.getPlanAmt()));
        detail.setLockAmt(amt(reportData.getLockAmt()));
        detail.setActAmt(amt(reportData.getActAmt()));
        detail.setAvailableAmt(reportData.getAvailableAmt());
        List<OptionDim> optionDimList = new ArrayList<>(4);
        List<DetailFieldDim> detailFieldDimList = new ArrayList<>(4);
        for (int i = 0; i < reportData.getDimList().size(); i++) {
            TemplateDim templateDim = reportData.getDimList().get(i);
            Object value = reportData.getDimValList().get(i);
            // Checked before the member lookup, so a detail dimension never reaches it; either the
            // flag or the DETAILDIM type is enough.
            if (templateDim.isDetailDim() || templateDim.getDimType() == DimensionType.DETAILDIM) {
                DetailFieldDim detailFieldDim = new DetailFieldDim();
                detailFieldDim.setDetailFieldNumber(templateDim.getDetailDimType() == null ? null : templateDim.getDetailDimType().getNumber());
                detailFieldDim.setDetailFieldName(templateDim.getDimensionName());
                detailFieldDim.setValue(value == null ? null : value.toString());
                detailFieldDimList.add(detailFieldDim);
                continue;
            }
            // A value with no matching member leaves number and name null, and the target fields
            // are then set to null.
            DynamicObject member = value == null ? null : memberMap.get(Long.valueOf(value.toString()));
            String number = member == null ? null : member.getString("number");
            String name = member == null ? null : member.getString("name");
            DimensionType dimType = templateDim.getDimType();
            if (dimType == DimensionType.ORG) {
                detail.setReportOrgNum(number);
                detail.setReportOrgName(name);
            } else if (dimType == DimensionType.PERIOD) {
                detail.setPeriodNum(number);
                detail.setPeriodName(name);
            } else if (dimType == DimensionType.SUBJECTS) {
                detail.setSubjectNum(number);
                detail.setSubjectName(name);
            } else if (dimType == DimensionType.CURRENCY) {
                detail.setCurrencyNum(number);
                detail.setCurrencyName(name);
            } else if (dimType != DimensionType.METRIC && !dimType.isVirtualDim()) {
                OptionDim optionDim = new OptionDim();
                optionDim.setOptionDimNumber(dimType.getNumber());
                optionDim.setOptionDimName(templateDim.getDimensionName());
                optionDim.setMemberNumber(number);
                optionDim.setMemberName(name);
                optionDimList.add(optionDim);
            }
        }
        detail.setOptionDimList(optionDimList);
        detail.setDetailFieldDimList(detailFieldDimList);
        return detail;
    }

    /**
     * Keeps zero in place of null so the three amounts always carry a number.
     */
    private BigDecimal amt(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }
}
