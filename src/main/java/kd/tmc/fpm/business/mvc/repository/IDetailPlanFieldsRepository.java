/*
 * Looks up detail-data dimensions for fund plan systems, either as one flat list across all the
 * given system ids or grouped per system id in a map.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;

public interface IDetailPlanFieldsRepository {

    List<Dimension> queryDetailDimenBySystemId(Collection<Long> systemId);

    Map<Long, List<Dimension>> queryDetailDimensionMapBySystemId(Collection<Long> systemId);

    /**
     * 根据体系查询其明细数据维度
     *
     * @param systemIds 基础体系ID
     * @return 体系ID->明细数据维度列表
     */
    Map<Long, List<Dimension>> getDetailDimensionGroupBySystemId(Collection<Long> systemIds);
}
