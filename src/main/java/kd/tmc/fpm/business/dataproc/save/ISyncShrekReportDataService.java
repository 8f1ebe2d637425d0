/*
 * Pushes the data of plan reports to the multidimensional cube (Shrek) after it changed in the
 * database.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.Collection;

public interface ISyncShrekReportDataService {

    // 同步单个报表
    void syncReport(Long reportId);

    // 同步多个报表
    void syncReport(Collection<Long> reportIds);
}
