/*
 * The relation a verification checks between its left and right values; the code is the
 * comparison operator.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 校验关系
 */
public enum ReportVerifyDataRelTypeEnum {

    EQ("="),
    LT("<"),
    LT_EQ("<="),
    GT(">"),
    GT_EQ(">="),
    NOT_EQ("<>");

    private final String code;

    ReportVerifyDataRelTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ReportVerifyDataRelTypeEnum getByCode(String value) {
        for (ReportVerifyDataRelTypeEnum e : values()) {
            if (e.getCode().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
