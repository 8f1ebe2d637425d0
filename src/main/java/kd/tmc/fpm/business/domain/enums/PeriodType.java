/*
 * Lists the period granularities, from day through year plus mixed periods, each with a short
 * uppercase code; getByNumber turns a stored code back into a constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 期间类型
 *
 */
public enum PeriodType {

    DAY("D"),  //日
    YEAR_WEEK("YW"),  //自然周
    MONTH_WEEK("MW"),  //自然月周
    TEN_DAY("TD"),  //旬
    MONTH("M"),  //月
    QUARTER("Q"),  //季度
    HALF_YEAR("HY"),  //半年
    YEAR("Y"),  //年
    MIX("MIX"),  // 混合期间
    MIX_DETAIL("MIX_DETAIL");  // 混合期间明细

    private String number;

    PeriodType(String number) {
        this.number = number;
    }

    @SdkDeprecated
    public String getNumber() {
        return this.number;
    }

    /**
     * Matching ignores case, so "hy" gives HALF_YEAR. A null code throws NullPointerException, and
     * an unknown code returns null.
     */
    public static PeriodType getByNumber(String number) {
        for (PeriodType periodType : PeriodType.values()) {
            if (number.equalsIgnoreCase(periodType.getNumber())) {
                return periodType;
            }
        }
        return null;
    }
}
