/*
 * Which members of a dimension a template uses: fixed members, or the direct sub level of
 * a member. The number is the stored member scope code, the same as DimensionMemberScopeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板维度成员范围
 */
public enum TemplateDimMemScopeType implements ITypeEnum {

    FIXED_MEMBER("fixed"),
    DIRECT_SUB_LEVEL("directsub");

    private final String number;

    TemplateDimMemScopeType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
