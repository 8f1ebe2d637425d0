/*
 * The kinds of report verification: within one table or between tables. The code is the
 * stored "checktype" value; getValue gives the display name.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 校验类型
 */
public enum ReportVerifyCheckTypeEnum {

    INNER_TABLE("inner_table", new MultiLangEnumBridge("表内校验", "ReportVerifyCheckTypeEnum_0", "tmc-fpm-business")),
    BETWEEN_TABLE("between_table", new MultiLangEnumBridge("表间校验", "ReportVerifyCheckTypeEnum_1", "tmc-fpm-business"));

    private final String code;
    private final MultiLangEnumBridge value;

    ReportVerifyCheckTypeEnum(String code, MultiLangEnumBridge value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value.loadKDString();
    }

    public static ReportVerifyCheckTypeEnum getByCode(String value) {
        // An unknown or null code gives null.
        for (ReportVerifyCheckTypeEnum e : values()) {
            if (e.getCode().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
