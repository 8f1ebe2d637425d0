/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse.impl;

public class FormulaExpressParseServiceImpl {
}
