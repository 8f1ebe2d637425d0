/*
 * Defines the error codes for plan data requests, pairing a five-character code with a localized
 * message template. Codes starting with A report bad request data or failures to match codes to
 * systems, reports, periods and dimension members. B0001 covers failures during processing, and
 * 00000 marks success. getCode returns the fixed code, and getMessage loads the message text.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 错误码
 * A数据有误、编码有误
 * B系统处理异常
 *
 */
public enum FpmErrorCodeEnum {
    /**
     * The codes run A0001 and then A0100 to A0121 in declaration order, but the resource keys do
     * not; for example, FpmErrorCodeEnum_12 belongs to BUSINESS_ERROR. A new constant therefore
     * needs a resource key that is not already taken.
     */
    SUCCESS("00000", new MultiLangEnumBridge("请求成功", "FpmErrorCodeEnum_0", "tmc-fpm-business")),
    REQUEST_PARAM_ERROR("A0001", new MultiLangEnumBridge("请求参数异常", "FpmErrorCodeEnum_1", "tmc-fpm-business")),
    REPORT_ORG_NO_MAPPING_SYSTEM("A0100", new MultiLangEnumBridge("无法通过编报主体code确定体系/模板。", "FpmErrorCodeEnum_2", "tmc-fpm-business")),
    SAVE_DATA_OVERSIZE("A0101", new MultiLangEnumBridge("写入数据量过大", "FpmErrorCodeEnum_3", "tmc-fpm-business")),
    INVALID_METRIC_MEMBER("A0102", new MultiLangEnumBridge("无效的度量值预置类型", "FpmErrorCodeEnum_4", "tmc-fpm-business")),
    NON_EXIST_REPORT("A0103", new MultiLangEnumBridge("报表不存在", "FpmErrorCodeEnum_5", "tmc-fpm-business")),
    /**
     * getMessage returns templates with %1$s-style placeholders unfilled, and the arguments must
     * be substituted afterwards. Here the argument is the member value that was not found.
     */
    NON_EXIST_DIM_MEMBER("A0104", new MultiLangEnumBridge("维度值“%1$s”不存在。", "FpmErrorCodeEnum_6", "tmc-fpm-business")),
    NON_EXIST_TEMPLATE_DIM_MEMBER("A0105", new MultiLangEnumBridge("不存在的模板维度成员“%1$s”。", "FpmErrorCodeEnum_7", "tmc-fpm-business")),
    INVALID_NON_LEAF_DIM_MEMBER("A0106", new MultiLangEnumBridge("不支持非叶子节点的维度组合“%1$s”。", "FpmErrorCodeEnum_8", "tmc-fpm-business")),
    NO_SAVE_STS_NO_PLAN_AMT("A0107", new MultiLangEnumBridge("计划编制单据“%1$s”非暂存状态，不支持接口写入“计划额度”数据。", "FpmErrorCodeEnum_9", "tmc-fpm-business")),
    NO_EFFECT_STS_NO_PRE_AMT("A0108", new MultiLangEnumBridge("计划编制单据“%1$s”非生效状态，不支持接口写入“预占用额度”、“已执行额度”数据。", "FpmErrorCodeEnum_10", "tmc-fpm-business")),
    ONLY_MAIN_REPORT("A0109", new MultiLangEnumBridge("计划编制单据“%1$s”非主表，不支持接口写入数据。", "FpmErrorCodeEnum_11", "tmc-fpm-business")),
    /**
     * This template takes three positional arguments: the bill, its current bill status and the
     * required status.
     */
    INVALID_BILL_STATUS("A0110", new MultiLangEnumBridge("计划编制单据“%1$s”当前单据状态“%2$s”，不符合写入所需单据状态“%3$s”。", "FpmErrorCodeEnum_13", "tmc-fpm-business")),
    INVALID_PLAN_STATUS("A0111",new MultiLangEnumBridge("计划编制单据“%1$s”当前计划状态“%2$s”，不符合写入所需计划状态“%3$s”。", "FpmErrorCodeEnum_14", "tmc-fpm-business")),
    INVALID_SYSTEM_CODE("A0112", new MultiLangEnumBridge("按编码“%1$s”无法匹配到系统中可用状态的体系。", "FpmErrorCodeEnum_15", "tmc-fpm-business")),
    INVALID_REPORT_ORG_CODE("A0113", new MultiLangEnumBridge("按编报主体编码“%1$s”在对应体系下无法匹配到有效信息。", "FpmErrorCodeEnum_16", "tmc-fpm-business")),
    INVALID_REPORT_PERIOD_CODE("A0114", new MultiLangEnumBridge("按编报期间编码“%1$s”在对应体系下无法匹配到有效信息。", "FpmErrorCodeEnum_17", "tmc-fpm-business")),
    INVALID_DIM_CODE("A0115", new MultiLangEnumBridge("按维度编码“%1$s”在对应体系下无法匹配到有效信息。", "FpmErrorCodeEnum_18", "tmc-fpm-business")),
    INVALID_REPORT_TYPE_CODE("A0116", new MultiLangEnumBridge("按编码“%1$s”无法匹配到系统中的编报类型。", "FpmErrorCodeEnum_20", "tmc-fpm-business")),
    NO_EXIST_TEMPLATE_DIM("A0117", new MultiLangEnumBridge("缺少模板维度“%1$s”的成员值。", "FpmErrorCodeEnum_21", "tmc-fpm-business")),
    NO_EXIST_VALID_REPORT_ADJUST("A0118", new MultiLangEnumBridge("没有满足调整条件的资金计划编制表，请检查相关配置。", "FpmErrorCodeEnum_22", "tmc-fpm-business")),
    INVALID_REPORT_ORG_CODE_2("A0119", new MultiLangEnumBridge("按编报主体的编码“%1$s”在系统中匹配不到有效的体系信息。", "FpmErrorCodeEnum_23", "tmc-fpm-business")),
    INVALID_SYSTEM_CODE_2("A0120", new MultiLangEnumBridge("按编码“%1$s”在系统中匹配不到有效的体系信息。", "FpmErrorCodeEnum_24", "tmc-fpm-business")),
    EXIST_REPEAT_REPORT_ADJUST_INFO("A0121", new MultiLangEnumBridge("存在重复的报表调整信息。", "FpmErrorCodeEnum_25", "tmc-fpm-business")),
    BUSINESS_ERROR("B0001", new MultiLangEnumBridge("业务处理异常", "FpmErrorCodeEnum_12", "tmc-fpm-business"));


    private String code;
    private MultiLangEnumBridge bridge;

    FpmErrorCodeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * The fixed code does not depend on the loaded resource, unlike getMessage.
     */
    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        // The template is loaded on every call and is not formatted here.
        return bridge.loadKDString();
    }

}
