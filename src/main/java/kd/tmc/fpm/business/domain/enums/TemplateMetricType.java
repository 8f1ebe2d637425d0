/*
 * Defines the metric kinds a report template can hold, each carrying a stable code string, a
 * localized display name held in a MultiLangEnumBridge, and an integer sequence. getNumber returns
 * the same value as getCode to satisfy ITypeEnum, and getName resolves the localized text each
 * time it is called.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 模板中的模板维度
 */
public enum TemplateMetricType implements ITypeEnum {

    PLANREFERENCEAMT("PLANREFERENCEAMT", new MultiLangEnumBridge("计划参考值", "TemplateMetricType_0", "tmc-fpm-business"), 0),
    PLANAMT("PLANAMT", new MultiLangEnumBridge("计划额度", "TemplateMetricType_1", "tmc-fpm-business"), 1),
    LOCKAMT("LOCKAMT", new MultiLangEnumBridge("预占用额度", "TemplateMetricType_2", "tmc-fpm-business"), 2),
    ACTMAT("ACTMAT", new MultiLangEnumBridge("已执行额度", "TemplateMetricType_3", "tmc-fpm-business"), 3),

    /**
     * The sequence skips 4 here (ACTMAT is 3, REPORTPLANAMT is 5), so seq is not the enum ordinal
     * and code that looks up by seq must not assume the values are contiguous.
     */
    REPORTPLANAMT("REPORTPLANAMT", new MultiLangEnumBridge("上报额度", "TemplateMetricType_4", "tmc-fpm-business"), 5),
    ORIGINALPLANAMT("ORIGINALPLANAMT", new MultiLangEnumBridge("核定额度", "TemplateMetricType_5", "tmc-fpm-business"), 6),
    ADJUSTAMT("ADJUSTAMT", new MultiLangEnumBridge("本期调整额度", "TemplateMetricType_6", "tmc-fpm-business"), 7),
    AVAILABLEAMT("AVAILABLEAMT", new MultiLangEnumBridge("可用额度", "TemplateMetricType_7", "tmc-fpm-business"), 8),
    EXECUTEAMT("EXECUTEAMT", new MultiLangEnumBridge("执行差额", "TemplateMetricType_8", "tmc-fpm-business"), 9),
    EXECUTEPERCENT("EXECUTEPERCENT", new MultiLangEnumBridge("执行率", "TemplateMetricType_9", "tmc-fpm-business"), 10),
    DEVIATIONPERCENT("DEVIATIONPERCENT", new MultiLangEnumBridge("偏差率", "TemplateMetricType_10", "tmc-fpm-business"), 11),
    FORECAST_AMT("FORECAST_AMT", new MultiLangEnumBridge("预测额度", "TemplateMetricType_12", "tmc-fpm-business"), 12),
    PRACTICAL_AMT("PRACTICAL_AMT", new MultiLangEnumBridge("实际额度", "TemplateMetricType_13", "tmc-fpm-business"), 13),
    /**
     * CUSTOM takes sequence 99, apart from the run of 0 to 13 used by the other constants.
     */
    CUSTOM("CUSTOM", new MultiLangEnumBridge("自定义", "TemplateMetricType_11", "tmc-fpm-business"), 99);

    private String code;
    private int seq;

    TemplateMetricType(String code, MultiLangEnumBridge name, int seq) {
        this.code = code;
        this.name = name;
        this.seq = seq;
    }

    /**
     * Assigned only in the constructor; getName calls loadKDString on every call instead of
     * caching the text, so the returned name follows whatever language is current at call time.
     */
    private MultiLangEnumBridge name;


    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Returns the same code as getCode, so code and number never differ for any constant.
     */
    @Override
    public String getNumber() {
        return code;
    }

}
