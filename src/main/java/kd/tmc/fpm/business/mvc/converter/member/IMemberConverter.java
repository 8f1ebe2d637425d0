/*
 * Converts dimension member rows into members.
 */
package kd.tmc.fpm.business.mvc.converter.member;

public interface IMemberConverter {
}
