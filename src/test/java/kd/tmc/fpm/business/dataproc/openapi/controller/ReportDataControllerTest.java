package kd.tmc.fpm.business.dataproc.openapi.controller;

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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.Store;
import launcher.Launcher;

/**
 * The open API endpoints over a plan system with two effective reports (R1: org ORG1, 2026-01, rows 8001 S1 and
 * 8002 S2; R2: ORG2, 2026-02, row 8011 S1), a sub report of R1 and two adjustment bills (ADJ1 audited, ADJ2 not).
 */
class ReportDataControllerTest {

    private static String data;

    @BeforeEach
    void clear() {
        Store.clear();
    }

    static String data() throws IOException {
        if (data == null) {
            try (InputStream in = ReportDataControllerTest.class.getResourceAsStream("/kd/tmc/fpm/business/dataproc/reportdata.json")) {
                data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return data;
    }

    /** Calls an endpoint as the platform does and answers the JSON text of its reply. */
    private static JSONObject call(String method, String body) throws Exception {
        CustomApiResult<?> result = (CustomApiResult<?>) Launcher.run(ReportDataController.class.getName(), method, data(), body);
        assertTrue(result.isStatus());
        return JSON.parseObject((String) result.getData());
    }

    private static List<Long> ids(JSONArray rows) {
        return rows.stream().map(r -> ((JSONObject) r).getLong("id")).sorted().collect(Collectors.toList());
    }

    private static DynamicObject mainRow(long reportId, long rowId) {
        return Store.get("fpm_report", reportId).getDynamicObjectCollection("maindimentry").stream()
                .filter(r -> r.getLong("id") == rowId).findFirst().orElse(null);
    }

    /** Jobs 32 and 85 (queryReportData(ReportDataQParam), queryReportDataByApi): rows of the asked dimension members
     * (the sub report's too), with their dimensions and amounts. */
    @Test
    void queryReportData() throws Exception {
        JSONObject reply = call("queryReportData", "{\"systemId\": 7, \"dimIdList\": [{\"id\": 101, \"dimType\": \"ORG\"},"
                + " {\"id\": 104, \"dimType\": \"SUBJECTS\"}], \"dimValList\": [[1001, 1002], [1301]]}");
        assertTrue(reply.getBooleanValue("success"));
        JSONArray rows = reply.getJSONArray("data");
        assertEquals(List.of(8001L, 8011L, 8021L), ids(rows));
        JSONObject first = rows.stream().map(r -> (JSONObject) r).filter(r -> r.getLong("id") == 8001L).findFirst().get();
        assertEquals(new BigDecimal("100.0"), first.getBigDecimal("planAmt"));
        assertEquals(List.of(1001L, 1201L, 1101L, 1301L), first.getJSONArray("dimValList").toJavaList(Long.class));
    }

    /** A dimension that the system does not hold under that type is refused. */
    @Test
    void queryReportDataUnknownDimension() throws Exception {
        JSONObject reply = call("queryReportData", "{\"systemId\": 7, \"dimIdList\": [{\"id\": 101, \"dimType\": \"CURRENCY\"}],"
                + " \"dimValList\": [[1001]]}");
        assertFalse(reply.getBooleanValue("success"));
        assertEquals(List.of("维度信息异常，体系中找不到对应的维度。"), reply.getJSONArray("messageList").toJavaList(String.class));
    }

    /** Job 33: the plan amount and the locked amount are written into the report's rows. */
    @Test
    void saveReportData() throws Exception {
        JSONObject reply = call("saveReportData", "{\"reportId\": 800, \"dataList\": ["
                + "{\"reportDataId\": 8001, \"metricType\": \"PLANAMT\", \"amount\": 123.45},"
                + "{\"reportDataId\": 8002, \"metricType\": \"LOCKAMT\", \"amount\": 7}]}");
        assertTrue(reply.getBooleanValue("success"));
        assertEquals(0, new BigDecimal("123.45").compareTo(mainRow(800, 8001).getBigDecimal("planamt")));
        assertEquals(0, new BigDecimal("7").compareTo(mainRow(800, 8002).getBigDecimal("lockamt")));
        assertEquals(0, new BigDecimal("50").compareTo(mainRow(800, 8002).getBigDecimal("planamt")));
    }

    /** An unknown report and a metric other than plan or locked amount are refused. */
    @Test
    void saveReportDataRefused() throws Exception {
        JSONObject reply = call("saveReportData", "{\"reportId\": 999, \"dataList\": [{\"reportDataId\": 8001,"
                + " \"metricType\": \"PLANAMT\", \"amount\": 1}]}");
        assertEquals(List.of("报表不存在"), reply.getJSONArray("messageList").toJavaList(String.class));
        reply = call("saveReportData", "{\"reportId\": 800, \"dataList\": [{\"reportDataId\": 8001,"
                + " \"metricType\": \"ACTMAT\", \"amount\": 1}]}");
        assertEquals(List.of("无效的度量值预置类型"), reply.getJSONArray("messageList").toJavaList(String.class));
        assertEquals(0, new BigDecimal("100").compareTo(mainRow(800, 8001).getBigDecimal("planamt")));
    }

    /** Job 33: a batch saves every report; one unknown report in a batch saves none of it. */
    @Test
    void batchSaveReportData() throws Exception {
        JSONObject reply = call("batchSaveReportData", "{\"saveObjectList\": ["
                + "{\"reportId\": 800, \"dataList\": [{\"reportDataId\": 8001, \"metricType\": \"PLANAMT\", \"amount\": 11}]},"
                + "{\"reportId\": 801, \"dataList\": [{\"reportDataId\": 8011, \"metricType\": \"PLANAMT\", \"amount\": 22}]}]}");
        assertTrue(reply.getBooleanValue("success"));
        assertEquals(0, new BigDecimal("11").compareTo(mainRow(800, 8001).getBigDecimal("planamt")));
        assertEquals(0, new BigDecimal("22").compareTo(mainRow(801, 8011).getBigDecimal("planamt")));

        Store.clear();
        reply = call("batchSaveReportData", "{\"saveObjectList\": ["
                + "{\"reportId\": 800, \"dataList\": [{\"reportDataId\": 8001, \"metricType\": \"PLANAMT\", \"amount\": 11}]},"
                + "{\"reportId\": 999, \"dataList\": [{\"reportDataId\": 8011, \"metricType\": \"PLANAMT\", \"amount\": 22}]}]}");
        assertEquals("A0103", reply.getString("code"));
        assertEquals(0, new BigDecimal("100").compareTo(mainRow(800, 8001).getBigDecimal("planamt")));
    }

    /** Jobs 34 and 87 (queryReportAdjustDataByCode, queryReportAdjustDataByApi): the audited adjustment rows in the
     * date range, answered in codes. */
    @Test
    void queryAdjustReportData() throws Exception {
        JSONObject reply = call("queryAdjustReportData", "{\"systemCode\": \"SYS\", \"applyDateStart\": \"2026-01-01\","
                + " \"applyDateEnd\": \"2026-01-31\", \"reportOrgCodeList\": [\"ORG1\"]}");
        assertEquals("00000", reply.getString("code"));
        JSONArray rows = reply.getJSONArray("data");
        assertEquals(List.of(7001L, 7002L), ids(rows));
        JSONObject first = rows.getJSONObject(0);
        assertEquals("ADJ1", first.getString("billNo"));
        assertEquals("R1", first.getString("originalReportBillNo"));
        assertEquals(List.of("ORG1", "2026-01", "CNY", "S1"), first.getJSONArray("dimValCodeList").toJavaList(String.class));
        assertEquals(0, new BigDecimal("120").compareTo(first.getBigDecimal("adjustedPlanAmt")));
    }

    /** An org code the system does not hold is refused with its code. */
    @Test
    void queryAdjustReportDataUnknownOrg() throws Exception {
        JSONObject reply = call("queryAdjustReportData", "{\"systemCode\": \"SYS\", \"applyDateStart\": \"2026-01-01\","
                + " \"reportOrgCodeList\": [\"ORGX\"]}");
        assertEquals("A0113", reply.getString("code"));
        assertFalse(reply.getBooleanValue("success"));
    }

    static final String ADJUST_BILL = "{\"systemCode\": \"SYS\", \"adjustBillInfoList\": [{\"reportTypeCode\": \"MON\","
            + " \"reportPeriodCode\": \"2026-01\", \"reportOrgCode\": \"ORG1\", \"billStatus\": \"SAVE\", \"adjustReason\": \"more\","
            + " \"adjustType\": \"AMOUNT_ADDITIONAL\", \"adjustDataList\": [{\"templateCode\": \"%s\", \"subjectCode\": \"S1\","
            + " \"currencyCode\": \"CNY\", \"entryPeriodCode\": \"2026-01\", \"currentAdjustAmt\": 15, \"amountUnit\": \"ONE\"}]}]}";

    /** Job 35: an adjustment bill of the report's row is saved and the report is marked changing. */
    @Test
    void batchSaveAdjustReport() throws Exception {
        JSONObject reply = call("batchSaveAdjustReport", String.format(ADJUST_BILL, "T1"));
        assertTrue(reply.getBooleanValue("success"));
        assertEquals(1, reply.getJSONObject("data").getIntValue("successSize"));
        List<DynamicObject> bills = Store.all("fpm_reportplan_adjust").stream()
                .filter(b -> b.getLong("id") != 700L && b.getLong("id") != 701L).collect(Collectors.toList());
        assertEquals(1, bills.size());
        DynamicObject row = bills.get(0).getDynamicObjectCollection("main_entryentity").get(0);
        assertEquals(8001L, row.getLong("main_originalreportdataid"));
        assertEquals(0, new BigDecimal("115").compareTo(row.getBigDecimal("main_adjustedplanamt")));
        assertEquals("B", Store.get("fpm_report", 800L).getString("changestatus"));
    }

    /** A template code the system does not hold drops the bill. */
    @Test
    void batchSaveAdjustReportUnknownTemplate() throws Exception {
        JSONObject reply = call("batchSaveAdjustReport", String.format(ADJUST_BILL, "TX"));
        assertFalse(reply.getBooleanValue("success"));
        assertEquals(1, reply.getJSONObject("data").getIntValue("failSize"));
        assertEquals(2, Store.all("fpm_reportplan_adjust").size());
    }
}
