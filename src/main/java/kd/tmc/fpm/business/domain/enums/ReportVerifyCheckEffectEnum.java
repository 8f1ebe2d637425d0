/*
 * What a failed report verification does: warn only, or forbid the operation. The code is
 * the stored "checkeffect" value.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 校验效果
 */
public enum ReportVerifyCheckEffectEnum {

    WARNING("warning"),
    FORBID("forbid");

    private final String code;

    ReportVerifyCheckEffectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ReportVerifyCheckEffectEnum getByCode(String value) {
        for (ReportVerifyCheckEffectEnum e : values()) {
            if (e.getCode().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
