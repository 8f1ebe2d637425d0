/*
 * Converts execute-plan rows of the fpm_executeplan entity into PlanExecuteRecord models, and
 * writes records back as rows to insert or update. On the read side, the batch overload collects
 * the matched report-data ids from every row and runs one report query for all of them. Each row
 * is then mapped against that shared id-to-ReportData map, and fillControlInfo adds the
 * control-library fields and the hold and wait entries. On the write side, converterToDO loads the
 * rows that already exist or creates new ones with generated bill numbers, and resolves each match
 * rule's mapping from business field to dimension. It copies the report data's dimensions onto the
 * row's fields, rebuilds the business-info entries, and caches currency lookups across the batch.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.constant.ExecutePlanConstant;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordWithoutHoldingInfo;
import kd.tmc.fpm.business.domain.model.control.WaitConsumeInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

/**
 * Stateless helper with only static methods; its one static field is the logger.
 */
public class PlanExecuteRecordConverter {

    private static Log logger = LogFactory.getLog(PlanExecuteRecordConverter.class);

    /**
     * Single-row entry point that runs its own report-data query and then delegates to the
     * two-argument overload. For many rows, prefer the list overload, which queries once for the
     * whole batch.
     */
    public static PlanExecuteRecord converterToExecuteRecord(DynamicObject dynamicObject) {
        String matchedIds = dynamicObject.getString("matchedreportdataids");
        List<ReportData> convert = new ArrayList<>(0);
        // The ids are stored as a comma-separated string such as "101,102". Every segment must
        // parse as a long, because Long.valueOf throws NumberFormatException on an empty or
        // non-numeric segment.
        if (StringUtils.isNotEmpty(matchedIds)) {
            String[] split = matchedIds.split(",");
            List<Long> reportIdS = Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList());

            IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setIdList(reportIdS);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryObject);
            convert = ReportHelper.convert(resultList);
        }
        // The map stays null when there are no ids or the query returns nothing, and the overload
        // then leaves the matched report-data list and the primary report data unset.
        Map<Long, ReportData> reportDataMap = null;
        if (!CollectionUtils.isEmpty(convert)) {
            // Duplicate ids keep the first ReportData, so toMap does not throw on a repeated key.
            reportDataMap = convert.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (k1, k2) -> k1));
        }
        return converterToExecuteRecord(dynamicObject, reportDataMap);
    }

    /**
     * Builds a record from one row using a map of report data supplied by the caller, which may be
     * null. It reads no report data itself, so batch callers can share one query result.
     */
    public static PlanExecuteRecord converterToExecuteRecord(DynamicObject dynamicObject, Map<Long, ReportData> reportDataMap) {
        PlanExecuteRecord record = new PlanExecuteRecord();
        record.setId(dynamicObject.getLong("id"));
        record.setRelateRecordId(dynamicObject.getLong("relaterecordid"));
        record.setOriginalRecordId(dynamicObject.getLong("originalrecordid"));
        record.setRecordNumber(dynamicObject.getString("billno"));
        record.setAccurateMatch(dynamicObject.getBoolean("accuratematch"));

        // 记录与报表数据的浮动匹配维度
        String matchedDimensions = dynamicObject.getString("matcheddimensions");
        // Empty segments are dropped here, so a value such as "3,,7" yields [3, 7].
        if (StringUtils.isNotBlank(matchedDimensions)) {
            record.setFloatMatchedDimIdS(Arrays.stream(matchedDimensions.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()));
        }
        // 记录与报表数据的明细匹配维度
        String matchedDetailFields = dynamicObject.getString("matchdetailfields");
        if (StringUtils.isNotBlank(matchedDetailFields)) {
            record.setDetailMatchedDimIdS(Arrays.stream(matchedDetailFields.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()));
        }
        // Reference fields are read through their "field.id" path, which yields the referenced
        // primary key as a long.
        record.setSystemId(dynamicObject.getLong(String.join(".", "bodysys", "id")));
        record.setExecuteStatus(PlanExecuteStatus.getByNumber(dynamicObject.getString("executeoperatorstatus")));
        // 原始状态等同于当前状态
        record.setOriginalExecuteStatus(record.getExecuteStatus());
        record.setExecuteDate(dynamicObject.getDate("executedate"));
        record.setBizBillAmount(dynamicObject.getBigDecimal("bizbillamount"));
        record.setVersion(dynamicObject.getString("version"));
        record.setReportOrgId(dynamicObject.getLong(String.join(".", "reportorg", "id")));
        record.setSubjectId(dynamicObject.getLong(String.join(".", "subjectmem", "id")));
        record.setMatchRuleId(dynamicObject.getLong(String.join(".", "billmatchrule", "id")));
        record.setRateDate(dynamicObject.getDate("ratedate"));
        record.setRate(dynamicObject.getBigDecimal("rate"));
        record.setActAmount(dynamicObject.getBigDecimal("realamt"));
        record.setExecuteOpType(PlanExecuteOpType.get(dynamicObject.getString("planexecuteop")));
        record.setBizOpName(dynamicObject.getString("executeinfo"));
        record.setDeleteStatus(dynamicObject.getBoolean("deleteflag"));
        record.setOriginalDeleteStatus(record.getDeleteStatus());

        DynamicObject reportTypeObj = dynamicObject.getDynamicObject("reporttype");
        // A missing report type becomes 0 rather than null; otherwise the primary key is cast to
        // Long.
        record.setReportTypeId(EmptyUtil.isEmpty(reportTypeObj) ? Long.valueOf(0L) : (Long) reportTypeObj.getPkValue());
        record.setAclRemainAmt(dynamicObject.getBigDecimal("aclremainamt"));
        record.setCreateTime(dynamicObject.getDate("createtime"));
        DynamicObject bizCurrency = dynamicObject.getDynamicObject("bizbillcurrency");
        if (Objects.nonNull(bizCurrency)) {
            record.setBizCurrencyId(bizCurrency.getLong("id"));
        }
        // 支持同时匹配到多个报表数据
        String matchedIds = dynamicObject.getString("matchedreportdataids");
        Long reportDataId = dynamicObject.getLong("reportdataid");

        // Every matched id is resolved through the map, and ids absent from it are logged and
        // skipped. Example: ids "5,6,7" with only 5 and 7 in the map and reportdataid 7 give a
        // matched list [5, 7] and primary report data 7.
        if (StringUtils.isNotEmpty(matchedIds) && reportDataMap != null) {
            String[] split = matchedIds.split(",");
            List<Long> reportIdS = Arrays.stream(split).map(item -> Long.valueOf(item)).collect(Collectors.toList());
            List<ReportData> result = new ArrayList<>(reportIdS.size());

            for (Long reportId : reportIdS) {
                ReportData reportData = reportDataMap.get(reportId);
                if (reportData == null) {
                    logger.warn("ID为 {} 的执行记录，匹配到的报表数据 {}，已不存在！", dynamicObject.getLong("id"), reportId);
                    continue;
                }
                // The primary report data is the matched entry whose id equals the row's
                // reportdataid. If that id is not among the matched ids, the primary stays unset.
                if (reportData.getId().equals(reportDataId)) {
                    record.setReportData(reportData);
                }
                result.add(reportData);
            }
            record.setMatchedReportDataList(result);
        }

        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(dynamicObject.getLong("bizbillid"));
        // Assumes billbizetype is always set, since its primary key is read without a null check;
        // its string form is the business entity type number.
        billBizInfo.setEntityType(dynamicObject.getDynamicObject("billbizetype").getPkValue().toString());
        billBizInfo.setBillNo(dynamicObject.getString("bizbillcode"));
        // entryid is parsed from its string form, so a null or empty value leaves the entry id
        // unset instead of failing.
        Object entryIdObj = dynamicObject.get("entryid");
        if (null != entryIdObj && StringUtils.isNotEmpty(entryIdObj.toString())) {
            billBizInfo.setEntryId(Long.valueOf(entryIdObj.toString()));
        }

        // Each business-info entry becomes a BizProps pair of property path and value, kept in
        // entry order.
        DynamicObjectCollection bizInfoColl = dynamicObject.getDynamicObjectCollection("bizinfoentry");
        List<BizProps> bizPropsList = new ArrayList<>(bizInfoColl.size());

        for (DynamicObject bizInfoObj : bizInfoColl) {
            BizProps bizProps = new BizProps();
            bizProps.setBizProp(bizInfoObj.getString("bizprop"));
            bizProps.setValue(bizInfoObj.getString("bizvalue"));
            bizPropsList.add(bizProps);
        }
        billBizInfo.setBizProps(bizPropsList);
        record.setBillBizInfo(billBizInfo);
        //补充控件关联信息
        fillControlInfo(record, dynamicObject);
        return record;
    }

    /**
     * Copies the control-library fields and rebuilds the hold and wait lists from the row's two
     * entry collections. An empty collection gives an empty list, never null.
     */
    private static void fillControlInfo(PlanExecuteRecord record, DynamicObject dynamicObject) {
        //补充控件库相关信息
        record.setDbRouteKey(dynamicObject.getString("dbroutekey"));
        record.setControlTraceId(dynamicObject.getLong("controltraceid"));
        record.setRequestId(dynamicObject.getLong("requestid"));
        record.setReleasedAmt(dynamicObject.getBigDecimal("releasedamt"));
        DynamicObjectCollection holdEntryEntity = dynamicObject.getDynamicObjectCollection("hold_entryentity");
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = new ArrayList<>(holdEntryEntity.size());
        for (DynamicObject holdDy : holdEntryEntity) {
            RecordWithoutHoldingInfo holdingInfo = new RecordWithoutHoldingInfo();
            holdingInfo.setId(holdDy.getLong("id"));
            holdingInfo.setReportDataId(holdDy.getLong("hold_reportdataid"));
            holdingInfo.setHoldLockAmt(holdDy.getBigDecimal("hold_holdlockamt"));
            holdingInfo.setHoldActAmt(holdDy.getBigDecimal("hold_holdactamt"));
            recordWithoutHoldingInfoList.add(holdingInfo);
        }
        record.setRecordWithoutHoldingInfoList(recordWithoutHoldingInfoList);

        DynamicObjectCollection waitEntryEntity = dynamicObject.getDynamicObjectCollection("wait_entryentity");
        List<WaitConsumeInfo> waitConsumeInfoList = new ArrayList<>(waitEntryEntity.size());
        for (DynamicObject waitDy : waitEntryEntity) {
            WaitConsumeInfo waitConsumeInfo = new WaitConsumeInfo();
            waitConsumeInfo.setId(waitDy.getLong("id"));
            waitConsumeInfo.setWaitConsumeRecordId(waitDy.getLong("wait_recordid"));
            waitConsumeInfoList.add(waitConsumeInfo);
        }
        record.setWaitConsumeInfoList(waitConsumeInfoList);
    }

    /**
     * Gathers the matched ids of all rows into one list, queries the report data once, and maps
     * every row against the shared map. Repeated ids across rows are sent in the query as they
     * are; the merge function keeps the first ReportData per id.
     */
    public static List<PlanExecuteRecord> converterToExecuteRecord(List<DynamicObject> dynamicObjectList) {
        List<PlanExecuteRecord> result = new ArrayList<>(dynamicObjectList.size());
        // 获取所有报表ID
        List<Long> reportIdS = dynamicObjectList.stream().filter(item -> StringUtils.isNotEmpty(item.getString("matchedreportdataids"))).map(item -> {
            String matchedIds = item.getString("matchedreportdataids");
            String[] split = matchedIds.split(",");
            return Arrays.stream(split).map(ii -> Long.valueOf(ii)).collect(Collectors.toList());
        }).flatMap(Collection::stream).collect(Collectors.toList());
        // The map stays null when no row has matched ids or the query finds nothing, and each row
        // is then converted without report data.
        Map<Long, ReportData> reportDataMap = null;
        if (!CollectionUtils.isEmpty(reportIdS)) {
            IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setIdList(reportIdS);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryObject);
            List<ReportData> convert = ReportHelper.convert(resultList);
            if (!CollectionUtils.isEmpty(convert)) {
                reportDataMap = convert.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (k1, k2) -> k1));

            }
        }

        for (DynamicObject dynamicObject : dynamicObjectList) {
            result.add(converterToExecuteRecord(dynamicObject, reportDataMap));
        }
        return result;
    }

    /**
     * Turns records into fpm_executeplan rows. Records whose id already exists in storage update
     * the loaded row; all others become new rows. The rule mapping and the currency cache are
     * built once per call and shared by every record.
     */
    public static List<DynamicObject> converterToDO(List<PlanExecuteRecord> executeRecordList) {
        List<DynamicObject> result = new ArrayList<>(executeRecordList.size());
        // 按执行计划ID查询FPM系统表
        List<Long> idList = executeRecordList.stream().map(PlanExecuteRecord::getId).collect(Collectors.toList());
        Map<Long, DynamicObject> dbDataMap = null;
        // The existence check avoids a load when none of the ids is stored yet. An empty map then
        // sends every record down the insert branch.
        if(QueryServiceHelper.exists("fpm_executeplan",new QFilter("id","in",idList).toArray()))
        {
            DynamicObject[] dbArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
            dbDataMap = Arrays.stream(dbArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        }
        else
        {
            dbDataMap = Collections.emptyMap();
        }
        // 查询出该记录上的匹配方案，需要知道维度与字段的关系
        Set<Long> ruleIdS = executeRecordList.stream().map(PlanExecuteRecord::getMatchRuleId).collect(Collectors.toSet());
        // K 规则ID，V<K 业务单据字段， V 模板维度类型>
        Map<Long, Map<String, String>> dimAndFiledMMap = getDimAndFiledMMap(ruleIdS);
        // K 报表币别成员ID，V 币别ID
        Map<Long, Long> currencyAndSMap = new HashMap<>(executeRecordList.size());
        // Counts the bill numbers issued per generated id within this call, so numbers made with
        // the same id stay distinct.
        Map<Long,Integer> numberIdMap = new HashMap<>(executeRecordList.size());
        for (PlanExecuteRecord planExecuteRecord : executeRecordList) {
            Long matchRuleId = planExecuteRecord.getMatchRuleId();
            Map<String, String> dimAndFiledMap = dimAndFiledMMap.get(matchRuleId);
            Long recordId = planExecuteRecord.getId();
            // A null id, or an id not found among the loaded rows, takes the insert branch;
            // otherwise the loaded row is overwritten in place and returned.
            if (recordId != null && dbDataMap.containsKey(recordId)) {
                // 更新的情况
                DynamicObject dO = dbDataMap.get(recordId);
                converterToDO(planExecuteRecord, dO, dimAndFiledMap, currencyAndSMap);
                result.add(dO);
            } else {
                // Example: a new record with generated id 123456 gets count 1 and the number
                // PE-123456-0001. The count is zero-padded to four digits by %04d.
                long numberId = DB.genGlobalLongId();
                Integer numberIdCount=0;
                if(numberIdMap.containsKey(numberId)){
                    numberIdCount = numberIdMap.get(numberId);
                }
                numberIdCount++;
                numberIdMap.put(numberId,numberIdCount);
                String lsNumber = String.format("%04d",numberIdCount);
                String number = String.format("PE-%s-%s",numberId,lsNumber);
                Long userId = RequestContext.get().getCurrUserId();
                // 新增的情况
                DynamicObject dO = TmcDataServiceHelper.newDynamicObject("fpm_executeplan");
                converterToDO(planExecuteRecord, dO, dimAndFiledMap, currencyAndSMap);
                dO.set("billno", number);
                dO.set("billstatus", BillStatusEnum.AUDIT.getValue());
                dO.set("creator", userId);
                // The matched-dimension strings, the creator, the bill status and the
                // control-library fields are written only for new rows. An update keeps whatever
                // the loaded row already holds for them.
                dO.set("matcheddimensions", planExecuteRecord.getFloatMatchedDimIdS().stream().map(String::valueOf).collect(Collectors.joining(",")));
                dO.set("matchdetailfields", planExecuteRecord.getDetailMatchedDimIdS().stream().map(String::valueOf).collect(Collectors.joining(",")));
                fillControlInfoOfDynamic(planExecuteRecord, dO);
                result.add(dO);
            }
        }
        return result;
    }

    /**
     * Builds, per match rule, a map from business-bill field to a dimension type string. The
     * string is the dimension's basedata value for fpm_dimension entries and the detaildimtype
     * value for any other entity.
     */
    private static Map<Long, Map<String, String>> getDimAndFiledMMap(Set<Long> ruleIdS) {
        Map<Object, DynamicObject> matchRuleMap = TmcDataServiceHelper.loadFromCache(ruleIdS.toArray(), "fpm_matchrule");
        Map<Long, Map<String, String>> dimAndFiledMMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : matchRuleMap.entrySet()) {
            DynamicObject matchRule = entry.getValue();
            DynamicObjectCollection mappingEntry = matchRule.getDynamicObjectCollection("entryentity");

            // K 模板维度类型，V 维度详情，用于通过维度ID查询维度编码/维度名称
            Map<String, List<DynamicObject>> dimTypeMap = mappingEntry.stream().collect(Collectors.groupingBy(item -> item.getString("entry_dimensiontype")));
            // K 模板维度类型 V Map<K 维度ID, V 维度详情>
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = dimTypeMap.entrySet().iterator();
            // entry_dimensiontype holds an entity name, so each group's dimension details are
            // loaded from the cache of that entity. The results are keyed by entity name, then by
            // detail id.
            Map<String, Map<Object, DynamicObject>> dimInfoMap = new HashMap<>(16);
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> next = iterator.next();
                String key = next.getKey();
                // Example: two entries of type "fpm_dimension" with detail ids 5 and 9 cause a
                // single cached load of both ids from fpm_dimension.
                List<Long> dimIdList = next.getValue().stream().map(item -> item.getLong("entry_dimensiondetail.id")).collect(Collectors.toList());
                Map<Object, DynamicObject> dataMap = TmcDataServiceHelper.loadFromCache(dimIdList.toArray(), key);
                dimInfoMap.put(key, dataMap);
            }
            // Entries with a blank business field are skipped. Two entries in one rule with the
            // same business field make toMap throw IllegalStateException.
            Map<String, String> dimAndFiledMap = mappingEntry.stream()
                    .filter(item -> StringUtils.isNotBlank(item.getString("entry_businessbillfield")))
                    .collect(Collectors.toMap(item -> item.getString("entry_businessbillfield"), item -> {
                        String dimType = item.getString("entry_dimensiontype");
                        Map<Object, DynamicObject> dimObjColl = dimInfoMap.get(dimType);
                        DynamicObject dimObj = dimObjColl.get(item.getLong("entry_dimensiondetail.id"));
                        if(dimType.equals("fpm_dimension")){
                            return dimObj.getString("basedata");
                        }
                        return dimObj.getString("detaildimtype");
                    }));

            // Rules are keyed by their primary key parsed as Long, which matches the record's
            // getMatchRuleId used for lookup.
            dimAndFiledMMap.put(Long.valueOf(matchRule.getPkValue().toString()), dimAndFiledMap);
        }
        return dimAndFiledMMap;
    }

    /**
     * Writes the control-library fields and rebuilds the hold and wait entries of the row from the
     * record.
     */
    private static void fillControlInfoOfDynamic(PlanExecuteRecord planExecuteRecord, DynamicObject dO) {
        //补充控件库相关信息
        dO.set("dbroutekey", planExecuteRecord.getDbRouteKey());
        dO.set("controltraceid", planExecuteRecord.getControlTraceId());
        dO.set("requestid", planExecuteRecord.getRequestId());
        dO.set("releasedamt", planExecuteRecord.getReleasedAmt());
        dO.set("aclremainamt",planExecuteRecord.getAclRemainAmt());
        DynamicObjectCollection dynamicObjectCollection = dO.getDynamicObjectCollection("hold_entryentity");

        //清空分录数据
        dynamicObjectCollection.clear();
        // Hold entries are always cleared and then refilled only when the list is non-empty, so an
        // empty list removes all stored hold entries.
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = planExecuteRecord.getRecordWithoutHoldingInfoList();
        if (EmptyUtil.isNoEmpty(recordWithoutHoldingInfoList)) {
            for (RecordWithoutHoldingInfo holdingInfo : recordWithoutHoldingInfoList) {
                DynamicObject holdDy = dynamicObjectCollection.addNew();
                holdDy.set("id", holdingInfo.getId());
                holdDy.set("hold_reportdataid", holdingInfo.getReportDataId());
                holdDy.set("hold_holdlockamt", holdingInfo.getHoldLockAmt());
                holdDy.set("hold_holdactamt", holdingInfo.getHoldActAmt());
            }
        }

        List<WaitConsumeInfo> waitConsumeInfoList = planExecuteRecord.getWaitConsumeInfoList();
        // Wait entries behave differently: an empty or null list returns before the clear, so
        // stored wait entries are kept unchanged.
        if (EmptyUtil.isEmpty(waitConsumeInfoList)) {
            return;
        }
        DynamicObjectCollection waitDc = dO.getDynamicObjectCollection("wait_entryentity");

        //清空分录数据
        waitDc.clear();

        for (WaitConsumeInfo waitConsumeInfo : waitConsumeInfoList) {
            DynamicObject waitDy = waitDc.addNew();
            waitDy.set("id", waitConsumeInfo.getId());
            waitDy.set("wait_recordid", waitConsumeInfo.getWaitConsumeRecordId());
        }
    }

    /**
     * Copies one record onto a row and returns that same row. It takes the row's dimension fields
     * from the primary report data, rebuilds its business-info entries, and fills realamtbase
     * through the currency cache shared by the batch.
     */
    private static DynamicObject converterToDO(PlanExecuteRecord executeRecord, DynamicObject dO, Map<String, String> dimAndFiledMap, Map<Long, Long> currencyAndSorMap) {
        BillBizInfo billBizInfo = executeRecord.getBillBizInfo();
        String entityType = billBizInfo.getEntityType();
        dO.set("bodysys", executeRecord.getSystemId());
        dO.set("reportorg", executeRecord.getReportOrgId());
        dO.set("billmatchrule", executeRecord.getMatchRuleId());
        dO.set("accuratematch", Boolean.valueOf(executeRecord.isAccurateMatch()));
        if (executeRecord.getExecuteOpType() != null) {
            dO.set("planexecuteop", executeRecord.getExecuteOpType().getValue());
        }
        // The id is written only when non-empty, so a new row keeps the id it was created with.
        if (EmptyUtil.isNoEmpty(executeRecord.getId())) {
            dO.set("id", executeRecord.getId());
        }
        // Assumes the execute status is set, since getValue is called on it without a null check.
        dO.set("executeoperatorstatus", executeRecord.getExecuteStatus().getValue());
        dO.set("executedate", executeRecord.getExecuteDate());
        dO.set("version", executeRecord.getVersion());
        dO.set("relaterecordid", executeRecord.getRelateRecordId());
        dO.set("originalrecordid", executeRecord.getOriginalRecordId());
        dO.set("bizbillid", billBizInfo.getBillId());
        dO.set("billbizetype", entityType);
        // Reasons longer than 500 characters are stored as their first 499 characters; shorter
        // ones are stored unchanged, null included.
        if (executeRecord.getErrReason() != null && executeRecord.getErrReason().length() > 500) {
            dO.set("exectuefailreason", executeRecord.getErrReason().substring(0, 499));
        } else {
            dO.set("exectuefailreason", executeRecord.getErrReason());
        }

        // All dimension fields, reportdataid, reportperiod and realamt are written only when the
        // record has primary report data.
        ReportData reportData = executeRecord.getReportData();
        if (reportData != null) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();

            // 获取明细匹配维度
            Map<TemplateDim, Object> detailMatchInfo = executeRecord.getDetailMatchInfo();
            logger.info(String.format("匹配到的明细维度，%s", JSON.toJSONString(detailMatchInfo)));
            // Each DETAILDIM entry of the detail match replaces the report's dimension with the
            // same detail dimension type, or is appended when there is none. Entries of other
            // types are ignored.
            if (detailMatchInfo != null) {
                Iterator<Map.Entry<TemplateDim, Object>> detailIterator = detailMatchInfo.entrySet().iterator();
                while (detailIterator.hasNext()) {
                    Map.Entry<TemplateDim, Object> next = detailIterator.next();
                    TemplateDim templateDim = next.getKey();
                    if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                        // Two dimensions count as the same when both are DETAILDIM and their
                        // detail dimension types are both null or the same constant.
                        Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDimType() == templateDim.getDimType() && ((item.getDetailDimType() == null && templateDim.getDetailDimType() == null) || (item.getDetailDimType() != null && templateDim.getDetailDimType() != null && item.getDetailDimType() == templateDim.getDetailDimType()))).findFirst();
                        if (first.isPresent()) {
                            TemplateDim currDim = first.get();
                            // The value is removed by index before the dimension itself, because
                            // indexOf needs the dimension still in the list. Reversing the order
                            // would remove the wrong value or fail.
                            dimValList.remove(dimList.indexOf(currDim));
                            dimList.remove(currDim);
                        }
                        // The replacement goes to the end of both lists, so dimensions and values
                        // stay aligned by position.
                        dimList.add(next.getKey());
                        dimValList.add(next.getValue());
                    }
                }
            }

            // K 模板维度类型 V 方案头属性
            //只获取方案维度的映射
            Map<String, String> executePlanMappingWithoutEntry = DimensionMappingHelper.getExecutePlanMappingWithoutEntry(executeRecord.getSystemId());

            // Walks dimensions and values in parallel by index and chooses the target field by
            // dimension type: detail dimensions through the plan mapping, custom dimensions into
            // the custommem slots, and all others through MAINDIM_ENTRY_MAPPING_MAP.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Object value = dimValList.get(i);
                // 模板维度类型
                DimensionType dimType = templateDim.getDimType();
                // 规则中配置的业务字段
                Collection<String> values = dimAndFiledMap.values();
                // 方案维度只会取方案维度的映射关系
                if (dimType == DimensionType.DETAILDIM) {
                    // The field key is looked up by the enum number, but the rule check below
                    // tests the enum name against the rule's mapped values.
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    String propKey = executePlanMappingWithoutEntry.get(detailDimType.getNumber());
                    // A detail dimension is written only when the record's match rule maps some
                    // business field to it; otherwise its value is not stored.
                    if (values.contains(detailDimType.name())) {
                        dO.set(propKey, value);
                    }
                } else if (dimType == DimensionType.CUSTOM) {
                    // 依次填入第一个为空的自定义成员字段，已存在的成员不重复填入
                    DynamicObject extmemOne = dO.getDynamicObject("custommem1");
                    // The three custom slots are read from the row as it stands, so members
                    // written on earlier passes of this loop count as present.
                    DynamicObject extmemTwo = dO.getDynamicObject("custommem2");
                    DynamicObject extmemThree = dO.getDynamicObject("custommem3");
                    // Collects the primary keys already held by the slots, so that a member
                    // repeated in the dimension list is stored only once.
                    Set<Object> hashSet = new HashSet<>();
                    if (Objects.nonNull(extmemOne)) {
                        hashSet.add(extmemOne.getPkValue());
                    }
                    if (Objects.nonNull(extmemTwo)) {
                        hashSet.add(extmemTwo.getPkValue());
                    }
                    if (Objects.nonNull(extmemThree)) {
                        hashSet.add(extmemThree.getPkValue());
                    }
                    // Example: custommem1 holds member 8, and values 8 then 12 arrive. 8 is
                    // skipped, and 12 goes into custommem2. When all three slots are full, a new
                    // value is not stored.
                    if (!hashSet.contains(value)) {
                        DynamicObject dynamicObject = FpmDataServiceHelper.newDynamicObject("fpm_member", value);
                        if (Objects.isNull(extmemOne)) {
                            dO.set("custommem1", dynamicObject);
                        } else if (Objects.isNull(extmemTwo)) {
                            dO.set("custommem2", dynamicObject);
                        } else if (Objects.isNull(extmemThree)) {
                            dO.set("custommem3", dynamicObject);
                        }
                    }
                } else {
                    // Dimension types without an entry in the main mapping are logged and skipped
                    // rather than failing the conversion.
                    String propKey = ExecutePlanConstant.MAINDIM_ENTRY_MAPPING_MAP.get(dimType.getNumber());
                    if (StringUtils.isEmpty(propKey)) {
                        logger.info("PlanExecuteRecordConverter 维度转换异常，异常dimtype:{}", dimType.getNumber());
                    } else {
                        dO.set(propKey, value);
                    }
                }
            }
            dO.set("reportdataid", reportData.getId());
            dO.set("reportperiod", reportData.getReportPeriodId());
        }

        // Runs whether or not report data is present, so the business-info entries and bizorg,
        // bizbillcurrencytext and bizbillamount are refreshed on every conversion.
        String entryKey = getEntryKey(dO, dimAndFiledMap, billBizInfo, entityType);
        if (reportData != null) {
            dO.set("realamt", executeRecord.getActAmount());
        }
        dO.set("rate", executeRecord.getRate());
        dO.set("ratedate", executeRecord.getRateDate());
        dO.set("entryid", billBizInfo.getEntryId());
        dO.set("entrytypenumber", entryKey);
        dO.set("deleteflag", executeRecord.getDeleteStatus());

        dO.set("executeinfo", executeRecord.getBizOpName());

        dO.set("bizbillcode", billBizInfo.getBillNo());
        if (EmptyUtil.isNoEmpty(executeRecord.getReportTypeId())) {
            dO.set("reporttype", executeRecord.getReportTypeId());
        }

        if (EmptyUtil.isNoEmpty(executeRecord.getBizCurrencyId())) {
            dO.set("bizbillcurrency", executeRecord.getBizCurrencyId());
        }

        // The stored id list is rebuilt from the matched report data with duplicates removed and
        // first-seen order kept. An empty list leaves the existing value in place.
        List<ReportData> matchedReportDataList = executeRecord.getMatchedReportDataList();
        if (!CollectionUtils.isEmpty(matchedReportDataList)) {
            List<String> collect = matchedReportDataList.stream().map(item -> item.getId().toString()).distinct().collect(Collectors.toList());
            dO.set("matchedreportdataids", String.join(",", collect));
        }
        // The currency member on the row, which is 0 when unset, is resolved through its
        // fpm_member sourceid to a bd_currency id.
        long reportCurrencyId = dO.getLong("currencymem");
        if (reportCurrencyId != 0) {
            // Results are cached per member id for the whole batch. When either lookup finds
            // nothing, the map lacks the key and realamtbase is set to null.
            if (!currencyAndSorMap.containsKey(reportCurrencyId)) {
                DynamicObject reportCurrencyObj = TmcDataServiceHelper.loadSingleFromCache(reportCurrencyId, "fpm_member");
                if (reportCurrencyObj != null) {
                    long sourceId = reportCurrencyObj.getLong("sourceid");
                    DynamicObject reportCurrency = TmcDataServiceHelper.loadSingleFromCache(sourceId, "bd_currency");
                    if (reportCurrency != null) {
                        currencyAndSorMap.put(reportCurrencyId, reportCurrency.getLong("id"));
                    }
                }
            }
            dO.set("realamtbase", currencyAndSorMap.get(reportCurrencyId));
        }
        return dO;
    }

    /**
     * 填充业务信息分录并获取分录标识
     */
    private static String getEntryKey(DynamicObject dO, Map<String, String> dimAndFiledMap, BillBizInfo billBizInfo, String entityType) {
        // Clears the business-info entries and rebuilds them from the record's BizProps, skipping
        // null elements. The entity type's metadata is used to find which path segment names an
        // entry.
        DynamicObjectCollection billBIzInfoColl = dO.getDynamicObjectCollection("bizinfoentry");
        billBIzInfoColl.clear();
        // Stays empty when no property path passes through an entry property of the business
        // entity.
        String entryKey = "";
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        List<BizProps> bizProps = billBizInfo.getBizProps();
        for (BizProps bizProp : bizProps) {
            if (bizProp == null) {
                continue;
            }
            DynamicObject bizPropInfo = billBIzInfoColl.addNew();
            String bizPropName = bizProp.getBizProp();
            bizPropInfo.set("bizprop", bizPropName);
            bizPropInfo.set("bizvalue", bizProp.getValue());
            // Example: "entryentity.amount" is split into "entryentity" and "amount", and
            // whichever segment is an EntryProp becomes the key. Across all properties the last
            // such segment found is returned.
            String[] propNameArr = bizPropName.split("\\.");
            for (String propName : propNameArr) {
                DynamicProperty property = dataEntityType.getProperty(propName);
                if (property instanceof EntryProp) {
                    entryKey = propName;
                }
            }

            // The full property path is the lookup key, so it must equal the
            // entry_businessbillfield configured on the match rule.
            String dimType = dimAndFiledMap.get(bizPropName);
            // 未配置维度映射的业务字段不处理
            if (dimType != null) {
                // Dimension types are compared ignoring case with the ORG and CURRENCY numbers and
                // the PLAN_AMOUNT detail number. Each match copies the raw business value into its
                // own header field.
                if (dimType.equalsIgnoreCase(DimensionType.ORG.getNumber())) {
                    dO.set("bizorg", bizProp.getValue());
                    continue;
                }
                if (dimType.equalsIgnoreCase(DimensionType.CURRENCY.getNumber())) {
                    dO.set("bizbillcurrencytext", bizProp.getValue());
                    continue;
                }
                if (dimType.equalsIgnoreCase(DetailDimType.PLAN_AMOUNT.getNumber())) {
                    dO.set("bizbillamount", bizProp.getValue());
                }
            }
        }
        return entryKey;
    }

}
