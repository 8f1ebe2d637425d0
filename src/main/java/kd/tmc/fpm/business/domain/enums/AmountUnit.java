/*
 * Defines the amount units a plan figure can be expressed in. Each unit has a lowercase number
 * code and a localized display name loaded through MultiLangEnumBridge. getByNumber turns a stored
 * code back into a constant, and the two convert overloads translate to and from the shared
 * AmountUnitEnum. getAmountUnitList supplies the codes of the concrete units. FROMPARENT has no
 * AmountUnitEnum counterpart, so it exists only on this side and converts to null.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;
import kd.tmc.fpm.common.enums.AmountUnitEnum;

/**
 * 金额单位枚举类
 * 【元】
 * 【千元】
 * 【万元】
 * 【百万元】
 * 【亿元】
 */
public enum AmountUnit {

    /**
     * 金额单位：元
     */
    ONE("one", new MultiLangEnumBridge("元", "AmountUnit_0", "tmc-fpm-business")),
    /**
     * 金额单位：千元
     */
    THOUSAND("thousand", new MultiLangEnumBridge("千元", "AmountUnit_1", "tmc-fpm-business")),
    /**
     * 金额单位：万元
     */
    TEN_THOUSAND("ten_thousand", new MultiLangEnumBridge("万元", "AmountUnit_2", "tmc-fpm-business")),
    /**
     * 金额单位：百万元
     */
    MILLION("million", new MultiLangEnumBridge("百万元", "AmountUnit_3", "tmc-fpm-business")),
    /**
     * 金额单位：亿元
     */
    HUNDRED_MILLION("hundred_million", new MultiLangEnumBridge("亿元", "AmountUnit_4", "tmc-fpm-business")),
    /**
     * 金额单位：沿用主表
     */
    FROMPARENT("fromparent", new MultiLangEnumBridge("沿用主表", "AmountUnit_5", "tmc-fpm-business")),
    ;
    private String number;
    private MultiLangEnumBridge name;

    AmountUnit(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 枚举值的多语言名称
     */
    @SdkDeprecated
    public String getName() {
        // loadKDString is called on every access rather than the text being stored in the
        // constant.
        return this.name.loadKDString();
    }

    public static AmountUnit getByNumber(String number) {
        // Matching ignores case, so "TEN_THOUSAND" finds TEN_THOUSAND. The comparison is made on
        // the constant's own number, so an unknown code or null yields null rather than an
        // exception.
        return Arrays.stream(AmountUnit.values()).filter(a -> a.number.equalsIgnoreCase(number)).findFirst().orElse(null);
    }

    /**
     * 将 AmountUnit 转换为 AmountUnitEnum
     */
    public static AmountUnitEnum convert(AmountUnit unit) {
        AmountUnitEnum amountUnit = null;
        // Switching on a null unit throws NullPointerException. FROMPARENT falls to default and
        // comes back as null, so an inherited unit has to be resolved to a concrete one before
        // converting.
        switch (unit) {
            case ONE :
                amountUnit = AmountUnitEnum.ONE;
                break;
            case MILLION :
                amountUnit = AmountUnitEnum.MILLION;
                break;
            case THOUSAND :
                amountUnit = AmountUnitEnum.THOUSAND;
                break;
            case TEN_THOUSAND :
                amountUnit = AmountUnitEnum.TEN_THOUSAND;
                break;
            case HUNDRED_MILLION :
                amountUnit = AmountUnitEnum.HUNDRED_MILLION;
                break;
            default :
                break;
        }
        return amountUnit;
    }

    /**
     * 将 AmountUnitEnum 转换为 AmountUnit
     */
    public static AmountUnit convert(AmountUnitEnum amountUnitEnum) {
        AmountUnit amountUnit = null;
        // This is the reverse mapping. Any AmountUnitEnum value without a case here returns null,
        // and a null argument throws NullPointerException.
        switch (amountUnitEnum) {
            case ONE:
                amountUnit = AmountUnit.ONE;
                break;
            case MILLION :
                amountUnit = AmountUnit.MILLION;
                break;
            case THOUSAND :
                amountUnit = AmountUnit.THOUSAND;
                break;
            case TEN_THOUSAND :
                amountUnit = AmountUnit.TEN_THOUSAND;
                break;
            case HUNDRED_MILLION :
                amountUnit = AmountUnit.HUNDRED_MILLION;
                break;
            default :
                break;
        }
        return amountUnit;
    }

    /**
     * 返回金额单位number list
     */
    public static List<String> getAmountUnitList(){
        // The list is fixed-size and omits FROMPARENT. Its order is ONE, MILLION, THOUSAND,
        // TEN_THOUSAND, HUNDRED_MILLION, which is not ascending magnitude.
        return Arrays.asList(ONE.getNumber(),MILLION.getNumber(),THOUSAND.getNumber(),TEN_THOUSAND.getNumber(),HUNDRED_MILLION.getNumber());
    }
}
