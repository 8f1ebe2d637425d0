/*
 * Saves change records of org dimension members, singly or in batches, and lists one member's
 * records by its id.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.DimOrgMemberChangeRecord;

public interface IDimOrgMemberChangeRecordRepository {

    List<DimOrgMemberChangeRecord> queryRecordByOrgMemberId(Long dimMemberId);

    void saveRecord(DimOrgMemberChangeRecord record);

    void batchSaveRecord(List<DimOrgMemberChangeRecord> record);
}
