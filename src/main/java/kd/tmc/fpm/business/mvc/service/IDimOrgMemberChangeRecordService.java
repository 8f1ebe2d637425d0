/*
 * Declares how yearly change records of organization dimension members are read and stored.
 * Records are queried per member, saved one at a time or as a list, or created by a check that
 * takes a DimOrgChangeCheckDTO and saves a record when it finds a change.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.DimOrgMemberChangeRecord;
import kd.tmc.fpm.business.mvc.service.dto.DimOrgChangeCheckDTO;

public interface IDimOrgMemberChangeRecordService {

    /**
     * 查询单个组织的年度变更记录，包含生效状态的和未生效，取最新日期的一条记录
     * @param orgMemberId  orgMemberId为null时，查询最大日期
     * @return
     */
    List<DimOrgMemberChangeRecord> queryRecordByOrgMemberId(Long orgMemberId);

    /**
     *  保存变更记录
     */
    void saveRecord(DimOrgMemberChangeRecord changeRecord);

    /**
     * 批量保存变更记录
     *
     * @param changeRecordList 变更记录集合
     */
    void batchSaveRecord(List<DimOrgMemberChangeRecord> changeRecordList);

    /**
     *  检查变更并生成记录
     * @param dto dto
     */
    void checkChangeAndSaveRecord(DimOrgChangeCheckDTO dto);


}
