/*
 * Converts a dimension into its cube (Shrek) dimension.
 */
package kd.tmc.fpm.business.mvc.converter;

public class ShrekModelConverter {
}
