/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.ie.gather.model;

public class GatherRecord implements java.io.Serializable {
}
