/*
 * Amount conversions used when report amounts change unit.
 */
package kd.tmc.fpm.common.helper;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

public class AmountCurrencyRateHelper {

    /**
     * Converts an amount from the source unit to the target unit (see AmountUtil.convert); null
     * stays null.
     */
    public static BigDecimal convertAmt(BigDecimal amount, AmountUnitEnum sourceUnit, AmountUnitEnum targetUnit) {
        return AmountUtil.convert(sourceUnit, targetUnit, amount);
    }
}
