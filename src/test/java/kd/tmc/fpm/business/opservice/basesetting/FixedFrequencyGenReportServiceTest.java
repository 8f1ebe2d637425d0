/*
 * Job 18: a preparation's reports of the coming period are generated under its lock; a run that finds the
 * lock taken is reported busy.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import launcher.Launcher;

/**
 * Each test runs preparation 70 on a freshly cleared store, then reads back the reports written
 * and the run records on the preparation.
 */
class FixedFrequencyGenReportServiceTest {

    /** System S7 with units 11 and 12, next month's period, a monthly planning template used by both, and
        preparation 70 that generates the coming month, with one earlier run. */
    private static String data() {
        // The period is derived from today's date, so the fixture always describes the coming
        // month: a run during month N gives a period from the first of month N+1 to the day before
        // the first of month N+2.
        LocalDate month = LocalDate.now().withDayOfMonth(1).plusMonths(1);
        // One monthly report type reference is shared by the system's report type entry, the
        // period member, the template and the preparation, so all of them match one another.
        String type = "{\"id\": 5, \"_entity\": \"fpm_orgreporttype\"}";
        // Fields common to the root org member 1 and its children 11 and 12; only the root carries
        // the source org id of the system's org.
        String org = "\"dimension\": {\"id\": 21}, \"bodysystem\": {\"id\": 7}, \"enable\": true";
        // Template 50 lists units 11 and 12 both as page members and as users, which is why two
        // reports are expected.
        return "{\"fpm_orgreporttype\": [{\"id\": 5, \"orgreportcycle\": \"M\", \"orgreporttype\": \"\"}],"
                + " \"fpm_bodysysmanage\": [{\"id\": 7, \"name\": \"S7\", \"enable\": true, \"org\": {\"id\": 900}, \"currency\": {\"id\": 901},"
                + " \"ratetype\": {\"id\": 902}, \"applyrereportentry\": [{\"id\": 71, \"rerporttype\": " + type + ", \"rereporttypestatus\": \"enable\"}]}],"
                + " \"fpm_dimension\": [{\"id\": 21, \"basedata\": \"Org\", \"bodysystem\": {\"id\": 7}}, {\"id\": 22, \"basedata\": \"Period\", \"bodysystem\": {\"id\": 7}}],"
                + " \"fpm_member\": [{\"id\": 1, " + org + ", \"sourceid\": 900}, {\"id\": 11, \"parent\": {\"id\": 1}, " + org + "},"
                + " {\"id\": 12, \"parent\": {\"id\": 1}, " + org + "},"
                + " {\"id\": 202, \"dimension\": {\"id\": 22}, \"bodysystem\": {\"id\": 7}, \"enable\": true, \"appid\": \"fpm\", \"reporttype\": " + type + ","
                + " \"startdate\": \"" + month + "\", \"enddate\": \"" + month.plusMonths(1).minusDays(1) + "\"}],"
                + " \"fpm_template\": [{\"id\": 50, \"model\": {\"id\": 7}, \"templateuses\": \"1\", \"ismaintable\": true, \"enable\": true,"
                + " \"isrelease\": true, \"dimsettingentry\": [{\"dimbd\": {\"id\": 21}, \"type\": \"page\","
                + " \"plantemplatemember\": [{\"fbasedataid\": {\"id\": 11}}, {\"fbasedataid\": {\"id\": 12}}]},"
                + " {\"dimbd\": {\"id\": 22}, \"type\": \"col\", \"plantemplatemember\": [{\"fbasedataid\": {\"id\": 202}}]}],"
                + " \"reporttypeentry\": [{\"reporttype\": " + type + "}], \"user\": [{\"fbasedataid\": {\"id\": 11}}, {\"fbasedataid\": {\"id\": 12}}]}],"
                + " \"fpm_reportpreparation\": [{\"id\": 70, \"number\": \"RP1\", \"bodysys\": {\"id\": 7}, \"reporttype\": " + type + ","
                + " \"ratedatetype\": \"report_start_cur\", \"fixedfrequencystarttype\": \"current_month\", \"entryentity\": [{\"id\": 701, \"seq\": 1,"
                + " \"exectime\": \"2024-01-05 10:00:00\", \"execresult\": \"success\", \"execresultdetail\": \"old\", \"opreateuser\": 5}]}], \"bos_user\": [{\"id\": 1}]}";
    }

    /**
     * Clears the store and runs the operation with the given fixture text as data and preparation
     * id 70 as its argument, so a test can pass a modified fixture.
     */
    private static OperationResult generate(String data) throws Exception {
        Store.clear();
        return (OperationResult) Launcher.run(FixedFrequencyGenReportService.class.getName(), "fixedFrequencyGenReport", data, "70");
    }

    /** The runs as seq, operator, result and detail; the newest run is seq 1. */
    private static List<String> runs() {
        // Reads the run entries of preparation 70 in stored order, where the newest run is seq 1
        // and comes first.
        return Store.get("fpm_reportpreparation", 70L).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getInt("seq") + " " + r.getString("opreateuser") + " " + r.getString("execresult") + " "
                        + r.getString("execresultdetail")).collect(Collectors.toList());
    }

    /**
     * Flattens every error into its primary key and message, so a whole result compares as one
     * list.
     */
    private static List<String> errors(OperationResult result) {
        return result.getAllErrorInfo().stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    @Test
    void comingPeriodGenerated() throws Exception {
        OperationResult result = generate(data());
        assertEquals(List.of(), errors(result));
        // One report per template unit, in the order 11 then 12.
        assertEquals(List.of(11L, 12L), Store.all("fpm_report").stream().map(r -> r.get("reportorg.id")).collect(Collectors.toList()));
        // The earlier run moves from seq 1 to seq 2, and the new run by user 1 records success
        // with a note that two plan documents were generated.
        assertEquals(List.of("2 5 success old", "1 1 success 本次生成资金计划单据2条。"), runs());
    }

    /** A run that fails (the system offers no enabled report type) is reported from its run record. */
    @Test
    void failedRunReported() throws Exception {
        // Disabling the system's only report type entry is the one change that makes the run fail.
        OperationResult result = generate(data().replace("\"rereporttypestatus\": \"enable\"", "\"rereporttypestatus\": \"disable\""));
        // The error carries the preparation's primary key, then its number RP1 before the message.
        assertEquals(List.of("70 RP1:体系“S7”不存在当前可用的编报类型。"), errors(result));
        assertEquals(List.of(), Store.all("fpm_report"));
        // The failed run is still recorded, as fail with the same message, ahead of the old run.
        assertEquals(List.of("2 5 success old", "1 1 fail 体系“S7”不存在当前可用的编报类型。"), runs());
    }

    /** While another run holds the preparation's lock, nothing is generated and the busy run is reported and logged. */
    @Test
    void busyWhileLocked() throws Exception {
        // locked tells the main thread that the other thread holds the lock; done tells the other
        // thread to release it.
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            // The key joins the account id, the task record entity, system 7 and preparation 70;
            // the service finds the preparation busy because it asks for this same key.
            DLock lock = DLock.create(CacheKeyUtil.getAcctId() + ".fpm_taskrecord.7.70");
            // A wait of 0 is enough here, since nothing else holds the lock yet.
            lock.tryLock(0L);
            locked.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lock.unlock();
        });
        other.start();
        // Waiting ensures the lock is held before the operation starts; without it the service
        // could take the lock first and the outcome would depend on timing.
        locked.await();
        try {
            OperationResult result = generate(data());
            // The error is the busy message, asking the caller to retry later.
            assertEquals(List.of("70 RP1:数据正在处理中，请稍后重试。"), errors(result));
            assertEquals(List.of(), Store.all("fpm_report"));
            assertEquals(List.of("2 5 success old", "1 1 fail 数据正在处理中，请稍后重试。"), runs());
        } finally {
            done.countDown();
            other.join();
        }
    }
}
