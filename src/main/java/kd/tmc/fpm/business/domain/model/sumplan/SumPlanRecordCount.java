/*
 * Counts of summary plan records, as the repository reports them.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

/**
 * 汇总记录统计
 */
public class SumPlanRecordCount implements Serializable {
}
