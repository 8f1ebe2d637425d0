/*
 * The applications a plan system can belong to. The code is the app id, the value the
 * product value stored on the system.
 */
package kd.tmc.fpm.common.enums;

/**
 * 应用类型
 */
public enum AppTypeEnum {

    FPM("fpm", "1");

    private final String code;
    private final String value;

    AppTypeEnum(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public static AppTypeEnum getByCode(String value) {
        for (AppTypeEnum e : values()) {
            if (e.getCode().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
