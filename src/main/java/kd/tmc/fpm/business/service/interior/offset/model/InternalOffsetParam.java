/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.interior.offset.model;

public class InternalOffsetParam implements java.io.Serializable {
}
