/*
 * Turns an income/expense collection bill into its plain model object.
 */
package kd.tmc.fpm.business.mvc.converter;

public class InoutCollectPlainObjConverter {
}
