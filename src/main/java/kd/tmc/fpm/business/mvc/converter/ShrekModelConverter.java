/*
 * Converts a dimension into its cube (Shrek) dimension: the dimension's cube key (its number when
 * it has none) and one cube member per member of the dimension, numbered by its sync key.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;

public class ShrekModelConverter {

    public static ShrekDimension convert(String cubeName, Dimension dimension) {
        ShrekDimension shrekDimension = new ShrekDimension();
        shrekDimension.setCubeNumber(cubeName);
        String dimNumber = dimension.getShrekKey() == null || dimension.getShrekKey().isEmpty()
                ? dimension.getNumber() : dimension.getShrekKey();
        shrekDimension.setNumber(dimNumber);
        List<ShrekMember> members = new ArrayList<>();
        for (DimMember dimMember : dimension.getAllDimMemberList()) {
            ShrekMember shrekMember = new ShrekMember();
            shrekMember.setCubeNumber(cubeName);
            shrekMember.setDimNumber(dimNumber);
            shrekMember.setNumber(CommonUtils.getSyncShrekKey(dimMember));
            members.add(shrekMember);
        }
        shrekDimension.setDimMembers(members);
        return shrekDimension;
    }
}
