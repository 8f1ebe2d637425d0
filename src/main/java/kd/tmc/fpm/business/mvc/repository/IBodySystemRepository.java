/*
 * Loads body systems as raw DynamicObject records, one at a time or as a map keyed by id, and
 * loads fund plan systems as FundPlanSystem objects by id, by number or in bulk.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public interface IBodySystemRepository {

    DynamicObject loadBodySystem(long bodySystemId);

    Map<Object, DynamicObject> loadBodySystems(Collection<Long> bodySystemIds);

    FundPlanSystem loadSystem(long systemId);

    FundPlanSystem loadSystem(String number);

    List<FundPlanSystem> loadSystems(Collection<Long> systemIds);
}
