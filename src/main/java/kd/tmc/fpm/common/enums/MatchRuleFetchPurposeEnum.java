/*
 * What a match rule fetches data for; PLAN_REPORT fetches for plan reports. The code is the
 * stored "fetchpurpose" value.
 */
package kd.tmc.fpm.common.enums;

/**
 * 取数用途
 */
public enum MatchRuleFetchPurposeEnum {

    PLAN_REPORT("planreport");

    private final String code;

    MatchRuleFetchPurposeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
