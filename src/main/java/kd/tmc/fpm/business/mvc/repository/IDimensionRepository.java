/*
 * Loads fund plan systems and their dimensions as domain objects and saves a dimension. Systems
 * come by id, by number or from an id set. Dimensions come by dimension id, by system, or as main
 * dimensions chosen by a DimensionType or by dimension ids. Member mappings are fetched for a list
 * of dimension ids.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public interface IDimensionRepository {

    FundPlanSystem loadSystem(long systemId);

    FundPlanSystem loadSystem(String systemNumber);

    List<FundPlanSystem> loadSystems(Set<Long> systemIds);

    Dimension loadDimension(long dimensionId, DimensionType member);

    List<Dimension> loadMainDimensionBySystemId(long systemId, DimensionType member);

    List<Dimension> loadDimensions(long systemId);

    /**
     * 根据体系id获取维度
     *
     * @param systemIds 体系id
     * @return Dimension
     */
    List<Dimension> loadDimensionsBySystemId(Set<Long> systemIds);

    /**
     * 根据维度id获取主维度
     *
     * @param dimensionIds 维度id
     * @return Dimension
     */
    List<Dimension> loadMainDimension(List<Long> dimensionIds);

    Dimension saveDimension(Dimension dimension);

    List<DimMemberMapping> loadDimMemberMapping(List<Long> dimensionId);
}
