/*
 * A member of the currency dimension.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

/**
 * 币别成员
 */
public class CurrencyMember extends DimMember {

    private static final long serialVersionUID = 1L;
}
