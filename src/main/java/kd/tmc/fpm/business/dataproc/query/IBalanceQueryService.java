/*
 * Queries the available plan balance of business bills.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 可用余额查询
 */
public interface IBalanceQueryService {

    /**
     * Returns a result wrapper instead of throwing on a bad request: the implementation gives an
     * error result when the business object or bill number is empty, and a success with an empty
     * list when no record matches.
     */
    FpmOperateResult<List<BalanceQueryResult>> queryAvailableBalance(BalanceQueryParam balanceQueryParam);
}
