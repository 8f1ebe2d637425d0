/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.ie.gather.model;

public class IntelligentGatherScheme implements java.io.Serializable {
}
