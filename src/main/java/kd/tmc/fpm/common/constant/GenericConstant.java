/*
 * Common constants shared by fpm code.
 */
package kd.tmc.fpm.common.constant;

import java.math.BigDecimal;

public class GenericConstant {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
}
