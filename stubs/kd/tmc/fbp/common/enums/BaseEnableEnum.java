/* Stand-in for the base library's enable-status enum: the stored codes of a base data's "enable" field. */
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    DISABLE("0"),
    ENABLE("1");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
