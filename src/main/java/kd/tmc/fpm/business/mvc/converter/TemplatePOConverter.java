/*
 * Converts template rows into the report template model.
 */
package kd.tmc.fpm.business.mvc.converter;

public class TemplatePOConverter {
}
