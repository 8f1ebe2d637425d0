/*
 * Fills virtual dimension members into the report data queried for an analysis report.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface IVirtualDimMemberProcessService {

    void processVirtualDimMember(List<ReportData> reportDataList);
}
