/*
 * Gives the member converter of a dimension type.
 */
package kd.tmc.fpm.business.mvc.converter;

public class MemberConverterFactory {
}
