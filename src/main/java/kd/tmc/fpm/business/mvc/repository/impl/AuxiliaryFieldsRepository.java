/*
 * Reads the auxiliary fields (fpm_auxiliaryfield) of plan systems: number, system, use and value
 * type.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldType;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;

public class AuxiliaryFieldsRepository {

    /**
     * Only the static lookup is meant to be used; the private constructor stops instances from
     * being made.
     */
    private AuxiliaryFieldsRepository() {
    }

    /**
     * Builds one AuxiliaryField per matching row, in the order the query returns them. The result
     * is a new list, and it is empty when no row matches.
     */
    public static List<AuxiliaryField> getAuxiliaryFieldBySystemId(Collection<Long> systemIds) {
        List<AuxiliaryField> fields = new ArrayList<>();
        // The alias "systemid" is the name the row is read by below; reading "bodysys.id" there
        // would not match.
        for (DynamicObject row : QueryServiceHelper.query("fpm_auxiliaryfield", "id,number,bodysys.id as systemid,usetype,type",
                new QFilter("bodysys", "in", systemIds).toArray())) {
            AuxiliaryField field = new AuxiliaryField();
            field.setId(row.getLong("id"));
            field.setNumber(row.getString("number"));
            field.setSystemId(row.getLong("systemid"));
            // Use type and value type are stored as numbers and mapped back to their enums through
            // ITypeEnum.getByNumber.
            field.setUseType(ITypeEnum.getByNumber(row.getString("usetype"), AuxiliaryFieldsUseType.class));
            field.setType(ITypeEnum.getByNumber(row.getString("type"), AuxiliaryFieldType.class));
            fields.add(field);
        }
        return fields;
    }
}
