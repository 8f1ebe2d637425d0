/*
 * Enumerates the dimension types of the planning model with their display codes and sorts them
 * into groups. The system dimensions are org, period, subjects and currency, and the virtual
 * dimensions are account type, amount type and adjust data type. Separate checks define the main
 * dimensions and the default comparison dimensions. Each type also maps to the DimMember subclass
 * used for its members and to a sort rank for analysis. Group membership is decided by the
 * individual is-checks or by the rebuilt fixed sets, so a new constant must be placed in each
 * group it belongs to.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.CurrencyMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * 维度类型
 *
 */
public enum DimensionType {

    ORG("Org"),
    PERIOD("Period"),
    CURRENCY("Currency"),
    SUBJECTS("Subjects"),
    /**
     * This code contains a space, so a lookup must pass "Settlement Method" with the space, though
     * case does not matter.
     */
    SETTLEMENT_TYPE("Settlement Method"),
    COMPANY("Company"),
    DETAILDIM("Detaildim"),
    METRIC("Metric"),
    CUSTOM("Custom"),
    ACCOUNTTYPE("AccountType"),
    AMTTYPE("AmtType"),
    /**
     * 调整数据类型
     */
    ADJUSTDATATYPE("AdjustDataType");

    private String number;

    DimensionType(String number) {
        this.number = number;
    }

    @SdkDeprecated
    public String getNumber() {
        return this.number;
    }

    /**
     * The match ignores case, so "org" returns ORG. A null code throws NullPointerException, and
     * an unknown code returns null.
     */
    public static DimensionType getDimsionByNumber(String number) {
        for (DimensionType dt : DimensionType.values()) {
            if (number.equalsIgnoreCase(dt.getNumber())) {
                return dt;
            }
        }
        return null;
    }

    /**
     * 获取系统刚性维度类型
     */
    public static Set<DimensionType> getSystemDimensionTypeList(){
        // A new unmodifiable set is built on every call, so callers get a read-only copy and any
        // add throws UnsupportedOperationException.
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(ORG);
        dimensionTypeSet.add(PERIOD);
        dimensionTypeSet.add(SUBJECTS);
        dimensionTypeSet.add(CURRENCY);
        return Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * 获取虚拟维度类型
     */
    public static Set<DimensionType> getVirtualDimensionTypeList(){
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(ACCOUNTTYPE);
        dimensionTypeSet.add(AMTTYPE);
        dimensionTypeSet.add(ADJUSTDATATYPE);
        return Collections.unmodifiableSet(dimensionTypeSet);
    }


    /**
     * 是否是主维度
     */
    public boolean isMainDimensionType(){
        // Main dimensions are the four system dimensions plus settlement type, company and custom.
        // Metric, detail and virtual dimensions are excluded.
        return this.isOrgDim()||this.isCurrencyDim()||this.isSubjectDim()||this.isPeriodDim()
                ||this.isSettlementType() || this.isCompany() || this.isCustomDim();
    }

    /**
     * 是否是默认比对维度
     */
    public boolean isDefaultCompareMainDimension(){
        // Unlike isMainDimensionType, this check leaves out settlement type, company and custom
        // dimensions.
        return this.isOrgDim()||this.isCurrencyDim()||this.isSubjectDim()||this.isPeriodDim();
    }

    /**
     * 是否是系统刚性维度
     */
    public boolean isSystemDim(){
        // The system set is rebuilt on each call before the membership test.
        return getSystemDimensionTypeList().contains(this);
    }
    /**
     * 是否是币别维度
     */
    public boolean isCurrencyDim() {
        return this == CURRENCY;
    }

    /**
     * 是否是科目维度
     */
    public boolean isSubjectDim() {
        return this == SUBJECTS;
    }

    /**
     * 是否是期间维度
     */
    public boolean isPeriodDim() {
        return this == PERIOD;
    }

    /**
     * 是否是组织维度
     */
    public boolean isOrgDim() {
        return this == ORG;
    }

    /**
     * 是否是度量维度
     */
    public boolean isMetric() {
        return this == METRIC;
    }

    /**
     * 是否是明细维度
     */
    public boolean isDetailDim() {
        return this == DETAILDIM;
    }

    /**
     * 是否是自定义维度
     */
    public boolean isCustomDim() {
        return this == CUSTOM;
    }

    public boolean isCompany() {
        return this ==COMPANY;
    }

    public boolean isSettlementType() {
        return this ==SETTLEMENT_TYPE;
    }

    /**
     * 是否是虚拟维度
     */
    public boolean isVirtualDim(){
        return getVirtualDimensionTypeList().contains(this);
    }

    /**
     * 根据dimensionType获取对应的维度成员类
     * @return 维度成员类
     */
    public Class<? extends DimMember> getMemberTypeByDimensionType(){
        // Only the four system dimensions have dedicated member classes. Every other type,
        // including custom and virtual ones, uses the base DimMember.
        switch (this){
            case SUBJECTS:return AccountMember.class;
            case PERIOD:return PeriodMember.class;
            case CURRENCY:return CurrencyMember.class;
            case ORG:return OrgMember.class;
            default:return  DimMember.class;
        }
    }

    public int getAnalyseDimOrder() {
        return getAnalyseDimOrder(this);
    }

    public static int getAnalyseDimOrder(DimensionType type) {
        // The ranks give the order ORG 0, PERIOD 1, SUBJECTS 2, CURRENCY 3. All other types share
        // 99, so sorting by rank places them after the system dimensions and leaves their order
        // among themselves to the sort.
        switch (type){
            case SUBJECTS:return 2;
            case PERIOD:return 1;
            case CURRENCY:return 3;
            case ORG:return 0;
            default:return 99;
        }
    }
}
