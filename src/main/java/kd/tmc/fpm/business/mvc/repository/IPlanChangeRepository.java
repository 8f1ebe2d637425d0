/*
 * Loads and saves plan change records. The id-collection load overloads add the join, subInitial
 * and model flags one at a time, while other overloads take a query DTO or an id plus an adjust
 * type. Both save overloads return a Long, one taking a domain record and the other a raw
 * DynamicObject.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.mvc.repository.dto.PlanChangeReportQDTO;

public interface IPlanChangeRepository {

    PlanChangeRecord load(Long id);

    List<PlanChangeRecord> load(Collection<Long> ids);

    List<PlanChangeRecord> load(Collection<Long> ids, boolean join);

    List<PlanChangeRecord> load(Collection<Long> ids, boolean join, boolean subInitial);

    List<PlanChangeRecord> load(Collection<Long> ids, boolean join, boolean subInitial, boolean model);

    List<PlanChangeRecord> load(PlanChangeReportQDTO reportQDTO);

    PlanChangeRecord load(Long id, Long adjustType);

    Long save(PlanChangeRecord record);

    Long save(DynamicObject dataEntity);
}
