/*
 * Builds Dimension domain objects for fund plan systems from cached "fpm_dimension" records and
 * their members, and hands system loading to BodySystemRepository. Every main-dimension query goes
 * through the static loadDimensions, which reads matching dimension records and batch-fetches the
 * members of all of them at once, so the member lookup happens once per query rather than once per
 * dimension. Detail dimensions take a separate path through the detail plan fields entity. Saving
 * is not supported, and member mappings come from the dimension member entity, limited to enabled
 * rows.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.DimensionProp;

@SuppressWarnings("unchecked")
public class DimensionRepository implements IDimensionRepository {

	@Override
	public FundPlanSystem loadSystem(long systemId) {
		return new BodySystemRepository().loadSystem(systemId);
	}

	@Override
	public FundPlanSystem loadSystem(String systemCode) {
		return new BodySystemRepository().loadSystem(systemCode);
	}

	@Override
	public List<FundPlanSystem> loadSystems(Set<Long> systemIds) {
		return new BodySystemRepository().loadSystems(systemIds);
	}

	/**
	 * Selects every dimension whose bodysystem is any of the given ids; an empty set still goes
	 * through the shared cache query.
	 */
	private List<Dimension> loadMainDimensionBySystem(Set<Long> systemIds) {
		return loadDimensions(new QFilter("bodysystem", QCP.in, systemIds));
	}

	@Override
	public Dimension loadDimension(long dimensionId, DimensionType dimType) {

		Dimension dimension = null;
		if (dimType == DimensionType.DETAILDIM) {
			DynamicObject detailPlanFields = FpmDataServiceHelper.loadSingleFromCache(
					"fpm_detailplanfields_db", "id, entryentity",
					new QFilter("entryentity", QCP.equals, dimensionId).toArray());
			dimension = DimensionPOConverter.convertToDetailDimension(detailPlanFields, dimensionId);
		} else {

			DynamicObject mainDimension = FpmDataServiceHelper.loadSingleFromCache(dimensionId,
					"fpm_dimension");
			String dimensionType = mainDimension.getString("basedata");
			DimsionEnums dimensionEnum = DimsionEnums.getDimsionByNumber(dimensionType);
			// Members are narrowed to both this dimension and its own body system, so members of
			// the same dimension under another system are left out.
			QFilter qFilter = new QFilter("dimension", QCP.equals, mainDimension.getPkValue())
					.and("bodysystem", QCP.equals, mainDimension.getLong("bodysystem.id"));
			// Members of this dimension are read from the FPM cache
			Map<Object, DynamicObject> memberArrMap = FpmDataServiceHelper.loadFromCache(dimensionEnum.getMetadata(),
					qFilter.toArray());
			dimension = DimensionPOConverter.convertToMainDimension(mainDimension,
					new ArrayList<DynamicObject>(memberArrMap.values()));
		}
		return dimension;
	}

	@Override
	public List<Dimension> loadMainDimensionBySystemId(long systemId, DimensionType dimType) {
		QFilter qFilter = new QFilter("bodysystem", QCP.equals, systemId);
		qFilter.and(new QFilter("basedata", QCP.equals, dimType.getNumber()));
		return loadDimensions(qFilter);
	}

	@Override
	public List<Dimension> loadDimensions(long systemId) {
		return loadDimensionsBySystemId(Collections.singleton(systemId));
	}

	@Override
	public List<Dimension> loadDimensionsBySystemId(Set<Long> systemIds) {
		return loadMainDimensionBySystem(systemIds);
	}

	@Override
	public List<Dimension> loadMainDimension(List<Long> dimensionIdS) {
		return loadDimensions(new QFilter("id", QCP.in, dimensionIdS));
	}

	/**
	 * Returns an empty list when the cache yields nothing. The map keys are cast to Long as
	 * dimension ids, and these ids drive one member query for all dimensions. Each dimension is
	 * then matched to its member list by its "id". Output follows the iteration order of the cache
	 * map.
	 */
	public static List<Dimension> loadDimensions(QFilter qFilter) {
		Map<Object, DynamicObject> dimensionMap = FpmDataServiceHelper.loadFromCache("fpm_dimension",
				DimensionProp.allSelectProp, qFilter.toArray());
		if (dimensionMap == null || dimensionMap.isEmpty()) {
			return Collections.emptyList();
		}
		List<Dimension> result = new ArrayList<>(dimensionMap.size());
		List<Long> dimensionIds = dimensionMap.keySet().stream().map(item -> (Long) item).collect(Collectors.toList());

		Map<Long, List<DynamicObject>> memberArrMap = new DimMemberRepository()
				.queryDimMemberByDimesion(dimensionIds);
		for (DynamicObject mainDim : dimensionMap.values()) {
			List<DynamicObject> memberList = memberArrMap.get(mainDim.getLong("id"));
			result.add(DimensionPOConverter.convertToMainDimension(mainDim, memberList));
		}
		return result;
	}

	@Override
	public Dimension saveDimension(Dimension dimension) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DimMemberMapping> loadDimMemberMapping(List<Long> ids) {
		// Only enabled members are mapped, so a requested id whose member is disabled silently
		// drops out of the result.
		QFilter qFilter = new QFilter("id", QCP.in, ids).and("enable", QCP.equals, true);
		Map<Object, DynamicObject> dimDataArr = TmcDataServiceHelper
				.loadFromCache("fpm_dimensionmember", qFilter.toArray());
		List<DimMemberMapping> result = new ArrayList<>(dimDataArr.size());
		for (DynamicObject dbData : dimDataArr.values()) {
			result.add(DimensionPOConverter.convertToDimMemberMapping(dbData));
		}
		return result;
	}
	
	/**
	 * Lets callers read "fpm_dimension" from the FPM cache with their own select properties
	 * instead of the full property set.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String selectProps, QFilter[] filters) {
		return FpmDataServiceHelper.loadFromCache("fpm_dimension", selectProps, filters);
	}

}
