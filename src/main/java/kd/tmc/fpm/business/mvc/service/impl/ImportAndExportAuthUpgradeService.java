/*
 * Supplies a fixed table of rows to AbstractAuthUpgradeService through getAppIdEntNumMapObjList.
 * All use of the rows is left to the inherited code; this class only holds the data.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

public class ImportAndExportAuthUpgradeService extends AbstractAuthUpgradeService {

	/**
	 * Each filled row has the same fpm form key in its first and third places, two identifier
	 * strings, and an empty Long array as the fifth entry. Every filled row is followed by an
	 * empty array. One form key can have up to three rows with different second strings. The list
	 * is built once and shared by all instances. Because Arrays.asList returns a fixed-size list,
	 * calling add or remove on it throws UnsupportedOperationException.
	 */
	private static List<Object[]> param = Arrays.asList(new Object[][]{
			{"fpm_execbiasanalys", "47150e89000000ac", "fpm_execbiasanalys", "4730fc9f000004ae", new Long[0]},
			{},
			{"fpm_executeplan", "47150e89000000ac", "fpm_executeplan", "4730fc9f000004ae", new Long[0]},
			{},
			{"fpm_membersubject", "47156aff000000ac", "fpm_membersubject", "4730fc9f000003ae", new Long[0]},
			{},
			{"fpm_membersubject", "4715a0df000000ac", "fpm_membersubject", "4730fc9f000003ae", new Long[0]},
			{},
			{"fpm_membersubject", "47150e89000000ac", "fpm_membersubject", "4730fc9f000004ae", new Long[0]},
			{},
			{"fpm_report_process", "47150e89000000ac", "fpm_report_process", "4730fc9f000004ae", new Long[0]},
			{},
			{"fpm_report", "47156aff000000ac", "fpm_report", "4730fc9f000003ae", new Long[0]},
			{},
			{"fpm_report", "4715a0df000000ac", "fpm_report", "4730fc9f000003ae", new Long[0]},
			{},
			{"fpm_report", "47150e89000000ac", "fpm_report", "4730fc9f000004ae", new Long[0]},
			{},
			{"fpm_reportplansum", "47150e89000000ac", "fpm_reportplansum", "4730fc9f000004ae", new Long[0]},
			{},
			{"fpm_member", "47156aff000000ac", "fpm_member", "4730fc9f000003ae", new Long[0]},
			{},
			{"fpm_member", "4715a0df000000ac", "fpm_member", "4730fc9f000003ae", new Long[0]},
			{},
			{"fpm_member", "47150e89000000ac", "fpm_member", "4730fc9f000004ae", new Long[0]},
			{},
			{"fpm_plansummary", "47150e89000000ac", "fpm_plansummary", "4730fc9f000004ae", new Long[0]},
			{},
			{"fpm_fundpositiontable", "47150e89000000ac", "fpm_fundpositiontable", "4730fc9f000004ae", new Long[0]},
			{},
			{"fpm_bodysysmanage", "47156aff000000ac", "fpm_bodysysmanage", "4730fc9f000003ae", new Long[0]},
			{},
			{"fpm_bodysysmanage", "4715a0df000000ac", "fpm_bodysysmanage", "4730fc9f000003ae", new Long[0]},
			{},
			{"fpm_bodysysmanage", "47150e89000000ac", "fpm_bodysysmanage", "4730fc9f000004ae", new Long[0]},
			{}
	});

	@Override
	protected List<Object[]> getAppIdEntNumMapObjList() {
		// Returns the same shared list on every call, so any change to an element through it is
		// seen by every later caller.
		return param;
	}


}
