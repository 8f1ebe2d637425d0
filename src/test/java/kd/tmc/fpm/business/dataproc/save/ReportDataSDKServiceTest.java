/*
 * Drives ReportDataSDKService on the shared report-data resource, sending each parameter and
 * reading each answer in serialized form. The call helper builds the parameter object from JSON of
 * its class, serializes it to base64, passes that as a JSON string and deserializes the base64
 * answer. Each test then casts the answer to the response type that method answers:
 * FpmOperateResult, FpmResponse or CustomApiResult. Saves are checked on the stored report rows
 * through planAmt, and Store is cleared before each test and between two saves in one test, so
 * every save starts from the loaded data.
 */
package kd.tmc.fpm.business.dataproc.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.login.actions.SerializationUtils;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResultDetail;
import kd.tmc.fpm.business.dataproc.query.ReportAdjustDataCodeQueryDTO;
import kd.tmc.fpm.business.dataproc.query.ReportAdjustDataCodeResultDTO;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQResult;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveResDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import launcher.Launcher;

/**
 * The SDK service: each call takes its parameter object serialized to base64 and answers its result the same way.
 * Data as in ReportDataControllerTest (src/test/resources/kd/tmc/fpm/business/dataproc/reportdata.json).
 */
class ReportDataSDKServiceTest {

    /**
     * Static, so the resource text is read once and then shared by every test in the class.
     */
    private static String data;

    @BeforeEach
    void clear() {
        // Without this, amounts written by one test would be seen by the next, e.g. the plan 9
        // saved on row 8001.
        Store.clear();
    }

    /**
     * If the resource is missing, getResourceAsStream returns null and readAllBytes throws
     * NullPointerException, failing the first test that needs data.
     */
    private static String data() throws IOException {
        if (data == null) {
            try (InputStream in = ReportDataSDKServiceTest.class.getResourceAsStream("/kd/tmc/fpm/business/dataproc/reportdata.json")) {
                data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return data;
    }

    /** Serializes the parameter (given as JSON of its class), calls the SDK method and deserializes the answer. */
    private static Object call(String method, Class<?> paramClass, String paramJson) throws Exception {
        // Parsing into paramClass first makes the serialized object the type the SDK method
        // expects, not a generic JSON object.
        String param = SerializationUtils.serializeToBase64(JSON.parseObject(paramJson, paramClass));
        // JSON.toJSONString of a String yields a quoted JSON string literal, so the base64 text is
        // passed as a JSON string argument.
        String answer = (String) Launcher.run(ReportDataSDKService.class.getName(), method, data(), JSON.toJSONString(param));
        // The answer comes back untyped; each caller casts it to the response type of the method
        // it called.
        return SerializationUtils.deSerializeFromBase64(answer);
    }

    /**
     * Reads straight from the stored report entry rather than from the answer; get throws
     * NoSuchElementException if the row is not there.
     */
    private static BigDecimal planAmt(long reportId, long rowId) {
        return Store.get("fpm_report", reportId).getDynamicObjectCollection("maindimentry").stream()
                .filter(r -> r.getLong("id") == rowId).findFirst().get().getBigDecimal("planamt");
    }

    /** Job 45: report data of the asked members. */
    @Test
    @SuppressWarnings("unchecked")
    void queryReportData() throws Exception {
        // Only subject member 1302 is asked for, which matches row 8002 (S2, plan 50) alone.
        FpmOperateResult<List<ReportDataQResult>> result = (FpmOperateResult<List<ReportDataQResult>>) call("queryReportData",
                ReportDataQParam.class, "{\"systemId\": 7, \"dimIdList\": [{\"id\": 104, \"dimType\": \"SUBJECTS\"}], \"dimValList\": [[1302]]}");
        assertTrue(result.isSuccess());
        assertEquals(1, result.getData().size());
        assertEquals(8002L, result.getData().get(0).getId());
        assertEquals(0, new BigDecimal("50").compareTo(result.getData().get(0).getPlanAmt()));
    }

    /** Job 46: single and batch save write the amounts; an empty batch is a request error. */
    @Test
    @SuppressWarnings("unchecked")
    void saveAndBatchSaveReportData() throws Exception {
        FpmOperateResult<Boolean> saved = (FpmOperateResult<Boolean>) call("saveReportData", ReportDataSaveObject.class,
                "{\"reportId\": 800, \"dataList\": [{\"reportDataId\": 8001, \"metricType\": \"PLANAMT\", \"amount\": 9}]}");
        assertTrue(saved.getData());
        assertEquals(0, new BigDecimal("9").compareTo(planAmt(800, 8001)));

        // Cleared so the batch save is checked against freshly loaded data rather than the single
        // save's result.
        Store.clear();
        FpmResponse<Void> batch = (FpmResponse<Void>) call("batchSaveReportData", ReportDataBatchSaveParam.class,
                "{\"saveObjectList\": [{\"reportId\": 801, \"dataList\": [{\"reportDataId\": 8011, \"metricType\": \"PLANAMT\", \"amount\": 8}]}]}");
        assertTrue(batch.isSuccess());
        assertEquals(0, new BigDecimal("8").compareTo(planAmt(801, 8011)));

        batch = (FpmResponse<Void>) call("batchSaveReportData", ReportDataBatchSaveParam.class, "{\"saveObjectList\": []}");
        assertEquals("A0001", batch.getCode());
    }

    /**
     * Job 47: a business bill's execution records grouped by bill entry; each row's available amount is plan less
     * locked less executed, and the range per system and currency spans the entry's rows. Deleted and other bills'
     * records do not count.
     */
    @Test
    @SuppressWarnings("unchecked")
    void queryAvailableBalance() throws Exception {
        // Only the bill number PAY-1 of cas_paybill is given, and its records fall into bill
        // entries 1 and 2.
        CustomApiResult<List<BalanceQueryResult>> result = (CustomApiResult<List<BalanceQueryResult>>) call("queryAvailableBalance",
                BalanceQueryParam.class, "{\"bizObjectNo\": \"cas_paybill\", \"bizBillNo\": \"PAY-1\"}");
        assertTrue(result.isStatus());
        List<BalanceQueryResult> entries = result.getData();
        assertEquals(List.of(1L, 2L), entries.stream().map(BalanceQueryResult::getEntryId).sorted().collect(Collectors.toList()));
        BalanceQueryResult second = entries.stream().filter(e -> e.getEntryId() == 2L).findFirst().get();
        // intValueExact throws ArithmeticException if an available amount has a fractional part,
        // so this also asserts they are whole numbers.
        List<Integer> available = second.getBalanceQueryResultDetailList().stream().map(BalanceQueryResultDetail::getAvailableAmt)
                .map(BigDecimal::intValueExact).sorted().collect(Collectors.toList());
        // Worked case: the S2 row has plan 50 and answers 45, so its locked and executed amounts
        // together take off 5.
        assertEquals(List.of(45, 70), available);
        // The range is the first grouped result of entry 2: its minimum is the lowest available
        // amount of the entry's rows, 45, and its maximum the highest, 70.
        assertEquals(0, new BigDecimal("45").compareTo(second.getBalanceQueryAvailableResultList().get(0).getMinAvailableAmt()));
        assertEquals(0, new BigDecimal("70").compareTo(second.getBalanceQueryAvailableResultList().get(0).getMaxAvailableAmt()));
        assertEquals("S2", second.getBalanceQueryResultDetailList().stream()
                .filter(d -> d.getAvailableAmt().compareTo(new BigDecimal("45")) == 0).findFirst().get().getSubjectNum());

        // With accurate set, entry 2 answers a single detail row instead of two.
        result = (CustomApiResult<List<BalanceQueryResult>>) call("queryAvailableBalance", BalanceQueryParam.class,
                "{\"bizObjectNo\": \"cas_paybill\", \"bizBillNo\": \"PAY-1\", \"accurate\": true}");
        assertEquals(1, result.getData().stream().filter(e -> e.getEntryId() == 2L).findFirst().get()
                .getBalanceQueryResultDetailList().size());

        // Without bizBillNo the call is refused: status is false and the error code is FPM001.
        result = (CustomApiResult<List<BalanceQueryResult>>) call("queryAvailableBalance", BalanceQueryParam.class,
                "{\"bizObjectNo\": \"cas_paybill\"}");
        assertFalse(result.isStatus());
        assertEquals("FPM001", result.getErrorCode());
    }

    /** Job 48: adjustment data by codes. */
    @Test
    @SuppressWarnings("unchecked")
    void queryAdjustReportData() throws Exception {
        FpmResponse<List<ReportAdjustDataCodeResultDTO>> result = (FpmResponse<List<ReportAdjustDataCodeResultDTO>>) call(
                "queryAdjustReportData", ReportAdjustDataCodeQueryDTO.class,
                "{\"systemCode\": \"SYS\", \"applyDateStart\": \"2026-01-01\", \"applyDateEnd\": \"2026-01-31\"}");
        assertTrue(result.isSuccess());
        // ADJ1 appears twice because its two adjustment rows (7001, 7002) are each answered as a
        // result.
        assertEquals(List.of("ADJ1", "ADJ1"), result.getData().stream().map(ReportAdjustDataCodeResultDTO::getBillNo)
                .collect(Collectors.toList()));
    }

    /**
     * The same adjustment bill as the controller test, with the template code fixed to T1 so the
     * row of report 800 is found.
     */
    private static final String ADJUST_BILL = "{\"systemCode\": \"SYS\", \"adjustBillInfoList\": [{\"reportTypeCode\": \"MON\","
            + " \"reportPeriodCode\": \"2026-01\", \"reportOrgCode\": \"ORG1\", \"billStatus\": \"SAVE\", \"adjustReason\": \"more\","
            + " \"adjustType\": \"AMOUNT_ADDITIONAL\", \"adjustDataList\": [{\"templateCode\": \"T1\", \"subjectCode\": \"S1\","
            + " \"currencyCode\": \"CNY\", \"entryPeriodCode\": \"2026-01\", \"currentAdjustAmt\": 15, \"amountUnit\": \"ONE\"}]}]}";

    /** Job 49: adjustment bills saved from codes. */
    @Test
    @SuppressWarnings("unchecked")
    void batchSaveAdjustReport() throws Exception {
        FpmResponse<ReportAdjustBillBatchSaveResDTO> result = (FpmResponse<ReportAdjustBillBatchSaveResDTO>) call(
                "batchSaveAdjustReport", ReportAdjustBillBatchSaveDTO.class,
                ADJUST_BILL);
        assertTrue(result.isSuccess());
        assertEquals(1, result.getData().getSuccessSize());
        // The store starts with two adjustment bills (700 and 701), so one saved bill brings the
        // count to three.
        assertEquals(3, Store.all("fpm_reportplan_adjust").size());
    }
}
