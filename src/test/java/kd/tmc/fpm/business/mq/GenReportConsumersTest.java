/*
 * Jobs 25-27: messages published through TMCMQPublisher reach the consumer of their business type, which
 * generates the reports of a report preparation and records the run; the tracking row follows the message.
 */
package kd.tmc.fpm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.orm.Store;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import launcher.Launcher;

class GenReportConsumersTest {

    /** System 7 (org 1 with units 11 and 12; the period of this month under its year), a monthly planning
        template used by 11 and 12, and preparation 70. */
    private static String data(boolean systemEnabled) {
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        String type = "{\"id\": 5, \"_entity\": \"fpm_orgreporttype\"}";
        String org = "\"dimension\": {\"id\": 21}, \"bodysystem\": {\"id\": 7}, \"enable\": true";
        String period = "\"dimension\": {\"id\": 22}, \"bodysystem\": {\"id\": 7}, \"enable\": true, \"appid\": \"fpm\"";
        return "{\"fpm_orgreporttype\": [{\"id\": 5, \"orgreportcycle\": \"M\", \"orgreporttype\": \"\"}],"
                + " \"fpm_bodysysmanage\": [{\"id\": 7, \"enable\": " + systemEnabled + ", \"org\": {\"id\": 900}, \"currency\": {\"id\": 901},"
                + " \"ratetype\": {\"id\": 902}, \"applyrereportentry\": [{\"id\": 71, \"rerporttype\": " + type + ", \"rereporttypestatus\": \"enable\"}]}],"
                + " \"fpm_dimension\": [{\"id\": 21, \"basedata\": \"Org\", \"bodysystem\": {\"id\": 7}}, {\"id\": 22, \"basedata\": \"Period\", \"bodysystem\": {\"id\": 7}}],"
                + " \"fpm_member\": [{\"id\": 1, " + org + ", \"sourceid\": 900}, {\"id\": 11, \"parent\": {\"id\": 1}, " + org + "},"
                + " {\"id\": 12, \"parent\": {\"id\": 1}, " + org + "},"
                + " {\"id\": 200, " + period + ", \"startdate\": \"" + month.withDayOfYear(1) + "\", \"enddate\": \"" + month.withMonth(12).withDayOfMonth(31) + "\"},"
                + " {\"id\": 201, " + period + ", \"reporttype\": " + type + ", \"parent\": {\"id\": 200},"
                + " \"startdate\": \"" + month + "\", \"enddate\": \"" + month.plusMonths(1).minusDays(1) + "\"}],"
                + " \"fpm_template\": [{\"id\": 50, \"name\": \"Plan\", \"model\": {\"id\": 7}, \"templatetype\": \"fixed\", \"templateuses\": \"1\", \"ismaintable\": true,"
                + " \"enable\": true, \"isrelease\": true, \"dimsettingentry\": [{\"dimbd\": {\"id\": 21}, \"type\": \"page\","
                + " \"plantemplatemember\": [{\"fbasedataid\": {\"id\": 11}}, {\"fbasedataid\": {\"id\": 12}}]},"
                + " {\"dimbd\": {\"id\": 22}, \"type\": \"col\", \"plantemplatemember\": [{\"fbasedataid\": {\"id\": 201}}]}],"
                + " \"reporttypeentry\": [{\"reporttype\": " + type + "}], \"user\": [{\"fbasedataid\": {\"id\": 11}}, {\"fbasedataid\": {\"id\": 12}}]}],"
                + " \"fpm_reportpreparation\": [{\"id\": 70, \"number\": \"RP1\", \"bodysys\": {\"id\": 7}, \"reporttype\": " + type + ","
                + " \"ratedatetype\": \"report_start_cur\"}], \"bos_user\": [{\"id\": 1}]}";
    }

    /** Publishes the message through the launcher; gives the tracking row's status and the preparation's runs. */
    private static String publish(boolean systemEnabled, String type, String content) throws Exception {
        Store.clear();
        DynamicObject record = (DynamicObject) Launcher.run(GenFixedFreqReportConsumer.class.getName(), null, data(systemEnabled),
                "{\"type\": \"" + type + "\", \"content\": " + content + "}");
        List<String> runs = Store.get("fpm_reportpreparation", 70L).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("execresult") + " " + r.getString("execresultdetail")).collect(Collectors.toList());
        return record.getString("msgstatus") + " " + runs;
    }

    private static List<Object> reportOrgs() {
        return Store.all("fpm_report").stream().map(r -> r.get("reportorg.id")).collect(Collectors.toList());
    }

    /** Job 25 (and 27): the preparation's reports are generated, one per org, and the run is logged with their ids. */
    @Test
    void genReportGeneratesAndLogsTheRun() throws Exception {
        assertEquals("fin [success 本次生成资金计划单据2条。]", publish(true, "GEN_REPORT", "70"));
        assertEquals(List.of(11L, 12L), reportOrgs());
        assertEquals(Store.all("fpm_report").stream().map(r -> r.getPkValue().toString()).collect(Collectors.joining(";")),
                Store.get("fpm_reportpreparation", 70L).getDynamicObjectCollection("entryentity").get(0).getString("planreportbillids_tag"));
    }

    /** A failed generation is logged as a failed run; content that is not a preparation id marks the message failed. */
    @Test
    void genReportFailuresRecorded() throws Exception {
        assertEquals("fin [fail 当前体系已被禁用，无法生成报表。]", publish(false, "GEN_REPORT", "70"));
        assertEquals("err []", publish(true, "GEN_REPORT", "\"70\""));
        assertEquals(List.of(), reportOrgs());
    }

    /** Job 26: reports of the named history periods are generated and the run recorded; no preparation id fails. */
    @Test
    void genFixedFreqReportGeneratesHistoryPeriods() throws Exception {
        String message = "\"{\\\"reportPrepareId\\\": \\\"%s\\\", \\\"historyPeriodMemberIds\\\": \\\"201\\\"}\"";
        assertEquals("fin [success 本次生成资金计划单据2条。]", publish(true, "GEN_FIXED_FREQ_REPORT", String.format(message, "70")));
        assertEquals(List.of(11L, 12L), reportOrgs());
        assertEquals("err []", publish(true, "GEN_FIXED_FREQ_REPORT", String.format(message, "")));
    }

    /** Job 27: the tracking row of a published message; one whose content its consumer cannot read is marked failed. */
    @Test
    void publishedMessageTracked() throws Exception {
        Store.clear();
        DynamicObject record = (DynamicObject) Launcher.run(GenFixedFreqReportConsumer.class.getName(), null, null,
                "{\"type\": \"LOCAL_SEQUENT_TASK\", \"content\": [1, 2]}");
        assertEquals("local_sequent_task err todo fpm.fpm_queue [1,2] true", String.join(" ", record.getString("businesstype"),
                record.getString("msgstatus"), record.getString("businessstatus"), record.getString("topicname"),
                record.getString("msginfo_tag"), String.valueOf(record.getPkValue().equals(record.get("billno")))));
    }

    /** Job 27: a message whose queue refuses it is reported, and its tracking row stays marked failed. */
    @Test
    void failedPublishMarksRecordFailed() {
        Store.clear();
        Launcher.registerConsumers();
        MQFactory.get().registerConsumer("fpm.refusing_queue", (message, id, resend, acker) -> {
            throw new IllegalStateException("queue refused the message");
        });
        TMCMQSendDTO sendDTO = new TMCMQSendDTO();
        sendDTO.setAppId("fpm");
        sendDTO.setBusinessType(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK);
        sendDTO.setMsgContent("[1, 2]");
        sendDTO.setTopicName("fpm.refusing_queue");
        assertEquals("queue refused the message", assertThrows(KDBizException.class, () -> new TMCMQPublisher().sendMsg(sendDTO)).getMessage());
        assertEquals(List.of("err"), Store.all("tmc_mq_record").stream().map(r -> r.getString("msgstatus")).collect(Collectors.toList()));
    }
}
