/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.ie.gather.model;

public class FieldMapRelation implements java.io.Serializable {
}
