/*
 * Job 24: a queued unaudit task of a report plan unaudits the report and resets its bill status, or on a
 * send-back also marks the plan sent back.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.Store;
import launcher.Launcher;

/**
 * Runs the unaudit task's doProcess through Launcher.run on DATA. The $tables entry in DATA puts
 * report 80 into t_fpm_report with bill and plan status C, and both statuses are read back from
 * the database after each run.
 */
class ReportPlanUnAuditTaskProcessServiceImplTest {

    /** Audited monthly report 80 of unit 11 in system 7, from a backed-up main planning template. */
    private static final String DATA = "{\"fpm_orgreporttype\": [{\"id\": 5, \"orgreportcycle\": \"M\", \"orgreporttype\": \"\"}],"
            + " \"fpm_bodysysmanage\": [{\"id\": 7, \"enable\": true, \"org\": {\"id\": 900}, \"currency\": {\"id\": 901}, \"ratetype\": {\"id\": 902},"
            + " \"applyrereportentry\": [{\"id\": 71, \"rerporttype\": {\"id\": 5, \"_entity\": \"fpm_orgreporttype\"}, \"rereporttypestatus\": \"enable\"}]}],"
            + " \"fpm_dimension\": [{\"id\": 21, \"basedata\": \"Org\", \"bodysystem\": {\"id\": 7}}, {\"id\": 22, \"basedata\": \"Period\", \"bodysystem\": {\"id\": 7}}],"
            + " \"fpm_member\": [{\"id\": 1, \"dimension\": {\"id\": 21}, \"bodysystem\": {\"id\": 7}, \"enable\": true, \"sourceid\": 900},"
            + " {\"id\": 11, \"parent\": {\"id\": 1}, \"dimension\": {\"id\": 21}, \"bodysystem\": {\"id\": 7}, \"enable\": true},"
            + " {\"id\": 201, \"dimension\": {\"id\": 22}, \"bodysystem\": {\"id\": 7}, \"enable\": true, \"appid\": \"fpm\","
            + " \"reporttype\": {\"id\": 5, \"_entity\": \"fpm_orgreporttype\"}, \"startdate\": \"2026-01-01\", \"enddate\": \"2026-01-31\"}],"
            + " \"fpm_template_bak\": [{\"id\": 60, \"templateid\": 50, \"model\": {\"id\": 7}, \"templatetype\": \"fixed\", \"templateuses\": \"1\","
            + " \"ismaintable\": true, \"enable\": true, \"isrelease\": true, \"dimsettingentry\": [{\"dimbd\": {\"id\": 21}, \"type\": \"page\","
            + " \"plantemplatemember\": [{\"fbasedataid\": {\"id\": 11}}]}, {\"dimbd\": {\"id\": 22}, \"type\": \"col\", \"plantemplatemember\": [{\"fbasedataid\": {\"id\": 201}}]}],"
            + " \"reporttypeentry\": [{\"reporttype\": {\"id\": 5, \"_entity\": \"fpm_orgreporttype\"}}], \"user\": [{\"fbasedataid\": {\"id\": 11}}]}],"
            + " \"fpm_report\": [{\"id\": 80, \"billno\": \"R80\", \"bodysys\": {\"id\": 7}, \"templatebak\": {\"id\": 60, \"_entity\": \"fpm_template_bak\"},"
            + " \"template\": {\"id\": 50}, \"reportorg\": {\"id\": 11, \"_entity\": \"fpm_member\"}, \"reportperiod\": {\"id\": 201, \"_entity\": \"fpm_member\"},"
            + " \"periodmember\": [{\"fbasedataid\": {\"id\": 201, \"_entity\": \"fpm_member\"}}], \"reporttype\": {\"id\": 5, \"_entity\": \"fpm_orgreporttype\"},"
            + " \"reportplantype\": \"reportplan\", \"billstatus\": \"C\", \"planstatus\": \"C\", \"initflag\": false, \"zeroreport\": false}],"
            + " \"$tables\": {\"t_fpm_report\": [{\"fid\": 80, \"fbillstatus\": \"C\", \"fplanstatus\": \"C\"}]}}";

    /** Runs the task with its payload; gives the report's bill and plan status in the database. */
    private static String process(String taskInfo) throws Exception {
        // The store is cleared before every run, and the run then loads DATA afresh.
        Store.clear();
        // The task payload is passed as a string field with its quotes escaped, so
        // {"reportPlanId": 80} arrives as the string value of taskInfo.
        Launcher.run(ReportPlanUnAuditTaskProcessServiceImpl.class.getName(), "doProcess", DATA,
                "{\"taskInfo\": \"" + taskInfo.replace("\"", "\\\"") + "\"}");
        // Joins the two statuses into one string, bill status first, so A and D give "AD"; with no
        // row for report 80 it gives null.
        return DB.query(DBRoute.of("fpm"), "select fbillstatus, fplanstatus from t_fpm_report where fid = 80",
                rs -> rs.next() ? rs.getString(1) + rs.getString(2) : null);
    }

    /**
     * The task holds only the report id, with no repulseFlag.
     */
    @Test
    void unauditResetsBillStatus() throws Exception {
        // A plain unaudit moves both statuses from C to A.
        assertEquals("AA", process("{\"reportPlanId\": 80}"));
    }

    /** On a send-back the plan status becomes sent back (D) too. */
    @Test
    void repulseMarksPlanSentBack() throws Exception {
        // repulseFlag is the string "true", not a JSON boolean, and the bill status still goes to
        // A.
        assertEquals("AD", process("{\"reportPlanId\": 80, \"repulseFlag\": \"true\"}"));
    }

    @Test
    void taskWithoutReportRejected() {
        // An empty reportPlanId makes the service throw. Through the reflective call the exception
        // arrives wrapped in InvocationTargetException, so the message is read from its cause.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> process("{\"reportPlanId\": \"\"}"));
        assertEquals("reportId is empty.", e.getCause().getMessage());
    }
}
