/*
 * Converts dimension member rows (fpm_member) into members of one dimension type: a single row, or
 * a whole list linked into a tree by parent id.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public interface IMemberConverter {

    DimMember convertToMember(DynamicObject memberRow);

    /**
     * The root members (rows without a parent among the rows), each with its children below it.
     */
    List<DimMember> convertToMemberTree(List<DynamicObject> memberRows);
}
