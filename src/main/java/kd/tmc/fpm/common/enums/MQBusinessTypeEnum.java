/*
 * The business types of fpm MQ messages; the value is stored on the tmc_mq_record row and
 * picks the consumer that handles the message.
 */
package kd.tmc.fpm.common.enums;

/**
 * 消息业务类型
 */
public enum MQBusinessTypeEnum {

    LOCAL_SEQUENT_TASK("local_sequent_task"),
    GEN_REPORT("gen_report"),
    GEN_FIXED_FREQ_REPORT("gen_fixed_freq_report"),
    FPM_SUMPLAN_SUM("fpm_sumplan_sum");

    private final String value;

    MQBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
