/*
 * Calculates amounts of a report described by a calculate DTO.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;

public interface ReportCalculateService {

    <T extends ReportData> List<T> calculateReport(ReportCalculateDTO calculateDTO);
}
