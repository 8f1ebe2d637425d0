/*
 * Loads the business bills that match a match rule, with the selected field values of each.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

/**
 * 取数规则业务单据查询
 */
public interface IMatchRuleBizBillQueryService {

    List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam qParam);
}
