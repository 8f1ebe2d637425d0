/*
 * Calls FpmReportQueryRpcServiceImpl through Launcher.run, which takes the class name, the method
 * name, the fixture JSON and a JSON argument, and returns the method's result. An exception thrown
 * by the method reaches the test wrapped in InvocationTargetException. The report-row query is
 * checked against its subject, org and date filters. The period query is checked for the period
 * that holds a date and for cases with no period.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fbp.common.model.fpm.PeriodQueryResultDTO;
import kd.tmc.fbp.common.model.fpm.ReportQueryResultDTO;
import launcher.Launcher;

/**
 * Remote queries over plan system 7 (report type 300, monthly: periods 2026-01 and 2026-02; org ORG1 from source
 * org 500, ORG2 from 501; currency CNY from source currency 1). Data: src/test/resources/kd/tmc/fpm/business/dataproc.
 */
class FpmReportQueryRpcServiceImplTest {

    /**
     * The fixture text is cached in a static field, so the resource is read at most once for all
     * tests in the class.
     */
    private static String data;

    @BeforeEach
    void clear() {
        // Only the store is reset before each test; the fixture text itself goes to every run
        // call.
        Store.clear();
    }

    private static String data() throws IOException {
        // Lazy read: the first call loads the resource and later calls reuse the cached string.
        if (data == null) {
            try (InputStream in = FpmReportQueryRpcServiceImplTest.class.getResourceAsStream("/kd/tmc/fpm/business/dataproc/reportdata.json")) {
                data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return data;
    }

    private static Object run(String method, String argument) throws Exception {
        // Each call passes the class name, not an instance, plus the full fixture text, so every
        // run starts from the same data.
        return Launcher.run(FpmReportQueryRpcServiceImpl.class.getName(), method, data(), argument);
    }

    @SuppressWarnings("unchecked")
    private static List<ReportQueryResultDTO> query(String argument) throws Exception {
        // run returns Object, so the list is cast unchecked to the DTO type that
        // queryReportDataByParam yields.
        return (List<ReportQueryResultDTO>) run("queryReportDataByParam", argument);
    }

    private static String day(Date date) {
        // Formats to year-month-day in the default time zone; a null date stays null so a missing
        // period end still compares.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** Job 36: rows of the effective main reports for the caller's org, currency, subjects and date, with period dates. */
    @Test
    void queryReportDataByParam() throws Exception {
        // orgId 500 and currencyId 1 are source ids that map to ORG1 and CNY. Subjects 1301 and
        // 1302 then select rows 8001 and 8002.
        List<ReportQueryResultDTO> rows = query("{\"systemId\": 7, \"orgId\": 500, \"currencyId\": 1, \"reportTypeId\": 300,"
                + " \"subjectMemberId\": [1301, 1302], \"bizDate\": \"2026-01-10\"}");
        // The ids are sorted because the service's row order is not part of what is checked.
        assertEquals(List.of(8001L, 8002L), rows.stream().map(ReportQueryResultDTO::getId).sorted().collect(Collectors.toList()));
        ReportQueryResultDTO first = rows.stream().filter(r -> r.getId() == 8001L).findFirst().get();
        // compareTo ignores scale, so 100 and 100.00 both pass.
        assertEquals(0, new BigDecimal("100").compareTo(first.getPlanAmt()));
        assertEquals(0, new BigDecimal("10").compareTo(first.getLockAmt()));
        // The period dates come from the monthly period that contains the biz date.
        assertEquals("2026-01-01", day(first.getPeriodStartDate()));
        assertEquals("2026-01-31", day(first.getPeriodEndDate()));
        assertEquals("one", first.getAmountUnit());
    }

    /** Only the asked subjects count; a date or org without a report, or no subject, gives no rows. */
    @Test
    void queryReportDataByParamNarrows() throws Exception {
        // The last day of the first period still matches, which shows the end date is inclusive.
        // Asking only for subject 1302 leaves row 8002 alone.
        assertEquals(List.of(8002L), query("{\"systemId\": 7, \"orgId\": 500, \"currencyId\": 1, \"reportTypeId\": 300,"
                + " \"subjectMemberId\": [1302], \"bizDate\": \"2026-01-31\"}").stream().map(ReportQueryResultDTO::getId)
                .collect(Collectors.toList()));
        // Org 501 (ORG2) has a report in the second period, row 8011.
        assertEquals(List.of(8011L), query("{\"systemId\": 7, \"orgId\": 501, \"currencyId\": 1, \"reportTypeId\": 300,"
                + " \"subjectMemberId\": [1301], \"bizDate\": \"2026-02-01\"}").stream().map(ReportQueryResultDTO::getId)
                .collect(Collectors.toList()));
        // The same org and subject in the first period has no report, so the list is empty rather
        // than null.
        assertTrue(query("{\"systemId\": 7, \"orgId\": 501, \"currencyId\": 1, \"reportTypeId\": 300,"
                + " \"subjectMemberId\": [1301], \"bizDate\": \"2026-01-15\"}").isEmpty());
        // Leaving out subjectMemberId returns no rows at all, not every subject.
        assertTrue(query("{\"systemId\": 7, \"orgId\": 500, \"currencyId\": 1, \"reportTypeId\": 300,"
                + " \"bizDate\": \"2026-01-15\"}").isEmpty());
    }

    /** A missing org id is refused before anything is read. */
    @Test
    void queryReportDataByParamNeedsOrg() {
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> query("{\"systemId\": 7,"
                + " \"currencyId\": 1, \"reportTypeId\": 300, \"bizDate\": \"2026-01-10\"}"));
        // The exception is unwrapped with getCause because the reflective call wraps it.
        assertEquals("org id is null", e.getCause().getMessage());
    }

    /** Job 37: the enabled period of the report type that holds the date, both ends included. */
    @Test
    void queryPeriodInfoByParam() throws Exception {
        PeriodQueryResultDTO period = (PeriodQueryResultDTO) run("queryPeriodInfoByParam",
                "{\"systemId\": 7, \"reportTypeId\": 300, \"bizDate\": \"2026-02-28\"}");
        // The last day of the second period is still inside it, so both ends are inclusive.
        assertEquals("2026-02-01", day(period.getStartDate()));
        assertEquals("2026-02-28", day(period.getEndDate()));
    }

    /** A date outside every period, or a report type the system does not use, gives no dates. */
    @Test
    void queryPeriodInfoByParamNoPeriod() throws Exception {
        PeriodQueryResultDTO period = (PeriodQueryResultDTO) run("queryPeriodInfoByParam",
                "{\"systemId\": 7, \"reportTypeId\": 300, \"bizDate\": \"2027-01-05\"}");
        // With no matching period the service still returns a DTO, only with null dates.
        assertNull(period.getStartDate());
        // Report type 301 is not used by system 7, so again no dates come back.
        period = (PeriodQueryResultDTO) run("queryPeriodInfoByParam", "{\"systemId\": 7, \"reportTypeId\": 301, \"bizDate\": \"2026-01-05\"}");
        assertNull(period.getStartDate());
    }
}
