/*
 * Converts amounts between amount units (yuan, thousand, ten thousand, ...).
 */
package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

public class AmountUtil {

    /**
     * Converts an amount given in the source unit into the target unit: 12.5 in TEN_THOUSAND is
     * 125000 in ONE. The factors are powers of ten, so the division is exact. A null amount is
     * zero, and a missing unit on either side leaves the amount as it is.
     */
    public static BigDecimal convert(AmountUnitEnum sourceUnit, AmountUnitEnum targetUnit, BigDecimal amount) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        if (sourceUnit == null || targetUnit == null || sourceUnit == targetUnit) {
            return amount;
        }
        return amount.multiply(sourceUnit.getUnit()).divide(targetUnit.getUnit());
    }
}
