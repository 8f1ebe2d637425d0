/*
 * Logs the query condition of a relation analysis report before its data is queried.
 */
package kd.tmc.fpm.business.domain.service.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

public class RelationQueryConditionLogProcessorImpl implements QueryConditionProcessor<ReportDataQueryObject> {

    private static final Log logger = LogFactory.getLog(RelationQueryConditionLogProcessorImpl.class);

    @Override
    public void beforeSearch(ReportDataQueryObject queryObject) {
        logger.info("relation analysis query condition: {}", JSON.toJSONString(queryObject));
    }
}
