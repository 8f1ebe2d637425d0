/*
 * Reads and writes income/expense collection bills (fpm_inoutcollect) linked to reports.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;

public interface IInoutCollectRepository {

    InoutCollect load(Long id);

    List<InoutCollect> load(List<Long> ids);

    void save(List<InoutCollect> inoutCollectList);

    List<InoutCollect> loadByReportId(Set<Long> reportIds);
}
