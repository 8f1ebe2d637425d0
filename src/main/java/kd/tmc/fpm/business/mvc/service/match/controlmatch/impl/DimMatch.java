/*
 * Matches one dimension of a match info against report data.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

public class DimMatch {
}
