/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.interior.offset.model;

public class InternalOffsetMessage implements java.io.Serializable {
}
