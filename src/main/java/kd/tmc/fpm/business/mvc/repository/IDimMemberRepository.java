/*
 * Reads dimension members for given ids. Period members come as lists per period id and org
 * members as one per org id. Metric members come as loaded objects or as query rows, optionally
 * filtered by dimension ids, and raw members can be grouped by dimension id.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public interface IDimMemberRepository {

    Map<Long, List<DimMember>> getPeriodDimMembers(Collection<Long> periodIds);

    Map<Long, DimMember> getOrgDimMembers(Collection<Long> orgIds);

    DynamicObject[] loadMetricDimMembers(Collection<Long> dimMemberIds);

    DynamicObjectCollection queryMetricDimMembers(Collection<Long> dimMemberIds);

    DynamicObjectCollection queryMetricDimMembers(Collection<Long> dimMemberIds, Collection<Long> dims);

    Map<Long, List<DynamicObject>> queryDimMemberByDimesion(Collection<Long> dimensionIds);
}
