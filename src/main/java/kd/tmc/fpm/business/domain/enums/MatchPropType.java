/*
 * Which property of a base data a match rule compares: its name or its number. getProp
 * gives the property name to read, and getByNumber resolves the stored "matchprop" code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 匹配属性
 */
public enum MatchPropType implements ITypeEnum {

    NAME("name"),
    NUMBER("number");

    private final String number;

    MatchPropType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getProp() {
        return number;
    }

    public static MatchPropType getByNumber(String value) {
        return ITypeEnum.getByNumber(value, MatchPropType.class);
    }
}
