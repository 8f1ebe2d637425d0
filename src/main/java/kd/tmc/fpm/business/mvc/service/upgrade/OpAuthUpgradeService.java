/*
 * Builds the list of permission rows that the parent upgrade service reads, one row per pair of
 * form entity and permission item to add. Form and report entities such as fpm_member,
 * fpm_template, fpm_reportplansum and fpm_inoutcollect each get their items through buildAuthObj.
 * buildAuthObj fixes every row to the same source code "47150e89000000ac" and an empty Long array.
 * The named constants hold the item codes, with the comment above each naming the operation it
 * grants. The list keeps insertion order.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

/**
 * Only the overridden list method and its helper are shown; the constants are read only inside
 * getAppIdEntNumMapObjList.
 */
public class OpAuthUpgradeService extends AbstractAuthUpgradeService {

	// 导入
	private static final String PERM_QXX0005 = "";
	// 分配/批量分配(分配原预算方案下的数据),自定义条件检索(原预算方案维度下数据)
	private static final String PERM_QXFPM0001 = "5+TVAT"+"8NYF"+"9+";
	// 删除
	private static final String PERM_QXFPM0002 = "5+TWBIII3525";
	// 批量删除
	private static final String PERM_QXFPM0004 = "5+"+"U8F1"+"8DPB="+"/";
	// 模板分配
	private static final String PERM_QXFPM0005 = "5+U="+"I5"+"YY"+"55H"+"Z";
	// 分摊
	private static final String PERM_QXFPM0006 = "5+U="+"L6"+"K4"+"92"+"TH";
	// 快速编制
	private static final String PERM_QXFPM0007 = "5+U="+"MI"+"T4/"+"P1N";
	// 魔法编制
	private static final String PERM_QXFPM0008 = "5+U="+"O4"+"VP0"+"=1T";
	//常量
	// 汇总表-显示空行
	private static final String PERM_FPM_REPORT_SHOW_EMPTYROW = "42=+GX9YROSQ";
	// 汇总表-下达检索
	private static final String PERM_FPM_INOUTCOLLECT_UPSEARCH = "49DRUVPPGA=B";
	// 汇总表-上收检索
	private static final String PERM_FPM_INOUTCOLLECT_DOWNSEARCH = "49DRXO41ZVSH";
	// 汇总表-费银
	private static final String PERM_QXFPM0009 = "5+UC5I1L=KJU";
	// 汇总表-执行差异分析
	private static final String PERM_FPM_REPORT_EXEC_BIAS = "429HJO/LEHAK";
	// 汇总表-执行差异分析记录
	private static final String PERM_FPM_REPORT_EXEC_BIAS_RECORD = "429ZPTUF/O8N";
	// 汇总表-延用上期
	private static final String PERM_QXFPM0010 = "5+UC9SN0WGVC";
	// 汇总表-对分重分类
	private static final String PERM_QXFPM0011 = "5+UCC04VWB2G";
	// 汇总表-预算分析填报
	private static final String PERM_QXFPM0012 = "5+UD=2MP1NCQ";
	// 汇总表-隐藏没有数据行
	private static final String PERM_FPM_REPORT_HIDE_EMPTYROW = "42=+EUFIK190";
	// 汇总表-上收检索&下达检索
	private static final String PERM_UPSEARCH = "49DRUVPPGA=B";
	// 导入
	private static final String PERM_SYSIMPORT = "1FC0N15UDRI0";
	// 报告编制过程表
	private static final String PERM_QXFPM0003 = "5+TYO08T0CYI";


	@Override
	protected List<Object[]> getAppIdEntNumMapObjList() {
		// The list gets 35 rows (8 member, 3 collaboration, 2 adjust, 1 match rule, 2 bias
		// analysis, 5 template, 11 summary, 2 in/out collect, 1 process), so a capacity of 60
		// means it never resizes.
		List<Object[]> list = new ArrayList<>(60);

		// 目标主数据-维度成员列表
		list.add(buildAuthObj("fpm_member", "47160c2b000000ac"));
		// Member and subject-tree forms receive the same three items: assign, delete and system
		// import.
		list.add(buildAuthObj("fpm_member", PERM_QXFPM0001));
		list.add(buildAuthObj("fpm_member", PERM_QXFPM0002));
		list.add(buildAuthObj("fpm_member", PERM_SYSIMPORT));

		// 目标主数据-科目成员树
		list.add(buildAuthObj("fpm_membersubject", "47160c2b000000ac"));
		list.add(buildAuthObj("fpm_membersubject", PERM_QXFPM0001));
		list.add(buildAuthObj("fpm_membersubject", PERM_QXFPM0002));
		list.add(buildAuthObj("fpm_membersubject", PERM_SYSIMPORT));

		// 智能协作-方案明细表
		list.add(buildAuthObj("fpm_plansummary", "4730fc9e000000ac"));
		// 智能协作-头寸编排表
		list.add(buildAuthObj("fpm_fundpositiontable", "4730fc9e000000ac"));
		// 智能协作-综合查询分析表
		list.add(buildAuthObj("fpm_synthesisquery", "4730fc9e000000ac"));

		/**
		 *  筹划调整-下达
		 */
		list.add(buildAuthObj("fpm_reportplan_adjust", PERM_FPM_INOUTCOLLECT_UPSEARCH));
		// This literal code is also granted to fpm_reportplansum further down, so both forms gain
		// the same item.
		list.add(buildAuthObj("fpm_reportplan_adjust", "804f6478000000ac"));

		// 目标主数据-匹配口径
		list.add(buildAuthObj("fpm_matchrule", PERM_QXFPM0004));

		// 目标台帐-执行差异分析
		list.add(buildAuthObj("fpm_execbiasanalys", PERM_FPM_REPORT_HIDE_EMPTYROW));
		// The bias analysis form gets both the hide-empty-row and show-empty-row items, the same
		// pair the summary report receives.
		list.add(buildAuthObj("fpm_execbiasanalys", PERM_FPM_REPORT_SHOW_EMPTYROW));


		// 目标主数据-填报模板
		list.add(buildAuthObj("fpm_template", "47156aff000000ac"));
		// 目标主数据-填报模板-模板分配
		list.add(buildAuthObj("fpm_template", PERM_QXFPM0005));
		// 目标主数据-填报模板-分摊
		list.add(buildAuthObj("fpm_template", PERM_QXFPM0006));
		// 目标主数据-填报模板-快速编制
		list.add(buildAuthObj("fpm_template", PERM_QXFPM0007));
		// 目标主数据-填报模板-魔法编制
		list.add(buildAuthObj("fpm_template", PERM_QXFPM0008));


		// 汇总表
		list.add(buildAuthObj("fpm_reportplansum", PERM_FPM_REPORT_SHOW_EMPTYROW));
		// PERM_UPSEARCH holds the same code as PERM_FPM_INOUTCOLLECT_UPSEARCH, so the summary
		// report gets the same item as the fpm_reportplan_adjust and fpm_inoutcollect rows that
		// use that constant.
		list.add(buildAuthObj("fpm_reportplansum", PERM_UPSEARCH));
		// 汇总表-费银
		list.add(buildAuthObj("fpm_reportplansum", PERM_QXFPM0009));
		// 汇总表-执行差异分析
		list.add(buildAuthObj("fpm_reportplansum", PERM_FPM_REPORT_EXEC_BIAS));
		// 汇总表-执行差异分析记录
		list.add(buildAuthObj("fpm_reportplansum", PERM_FPM_REPORT_EXEC_BIAS_RECORD));
		// 汇总表-延用上期
		list.add(buildAuthObj("fpm_reportplansum", PERM_QXFPM0010));
		// 汇总表-对分重分类
		list.add(buildAuthObj("fpm_reportplansum", PERM_QXFPM0011));
		// 汇总表-预算分析填报
		list.add(buildAuthObj("fpm_reportplansum", PERM_QXFPM0012));
		// 汇总表-隐藏没有数据行
		list.add(buildAuthObj("fpm_reportplansum", PERM_FPM_REPORT_HIDE_EMPTYROW));
		// 汇总表
		list.add(buildAuthObj("fpm_reportplansum", "804f6478000000ac"));
		// 汇总表
		list.add(buildAuthObj("fpm_reportplansum", "4715e1f1000000ac"));

		/**
		 * 头寸筹划汇总表
		 */
		// 头寸筹划汇总表-下达检索
		list.add(buildAuthObj("fpm_inoutcollect", PERM_FPM_INOUTCOLLECT_UPSEARCH));
		// 头寸筹划汇总表-上收检索
		list.add(buildAuthObj("fpm_inoutcollect", PERM_FPM_INOUTCOLLECT_DOWNSEARCH));

		/**
		 * 报告编制过程表
		 */
		list.add(buildAuthObj("fpm_report_process", PERM_QXFPM0003));
		// Rows are returned in the order they were added, with no duplicate check; a pair added
		// twice would appear twice.
		return list;
	}

	/**
	 * Every row repeats the entity in the first and third slots, so a row can only name one
	 * entity, never map an item across two entities.
	 */
	private Object[] buildAuthObj(String entity, String newPerm) {
		// A new empty Long array is made per call, so no two rows share the same array instance.
		return new Object[]{entity, "47150e89000000ac", entity, newPerm, new Long[]{}};
	}
}
