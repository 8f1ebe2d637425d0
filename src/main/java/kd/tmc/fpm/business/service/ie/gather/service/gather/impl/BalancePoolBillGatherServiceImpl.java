/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

public class BalancePoolBillGatherServiceImpl {
}
