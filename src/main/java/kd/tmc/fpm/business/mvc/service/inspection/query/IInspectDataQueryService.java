/*
 * Queries stored data for an inspection in batches. The algo key names the query (null for the
 * default one); the param carries the conditions by name.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query;

import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;

public interface IInspectDataQueryService<T> {

    BatchDataSet<T> query(String algoKey, InspectQueryParam queryParam);
}
