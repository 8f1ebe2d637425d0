/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.interior.offset.context;

public class InternalOffsetContext {
}
