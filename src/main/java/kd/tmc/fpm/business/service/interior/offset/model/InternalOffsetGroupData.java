/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.interior.offset.model;

public class InternalOffsetGroupData implements java.io.Serializable {
}
