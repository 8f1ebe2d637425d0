/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.ie.gather.model;

public class GatherLogger implements java.io.Serializable {
}
