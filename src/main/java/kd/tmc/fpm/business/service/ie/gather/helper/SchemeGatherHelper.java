/*
 * Works out which source bill fields a smart collection scheme needs to query: the id and bill
 * number, the id of the link entity row, the source fields of the mappings and the fields that
 * mapping formulas and the apply condition name.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class SchemeGatherHelper {

    // 公式中的字段名（可带分录前缀）
    private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    public static Set<String> collectQueryAttr(IntelligentGatherScheme scheme, MainEntityType sourceEntityType, CRCondition applyFilter) {
        Map<String, IDataEntityProperty> allFields = sourceEntityType.getAllFields();
        Set<String> attrs = new LinkedHashSet<>(16);
        attrs.add("id");
        if (sourceEntityType instanceof BillEntityType && ((BillEntityType) sourceEntityType).getBillNo() != null) {
            attrs.add(((BillEntityType) sourceEntityType).getBillNo());
        }
        if (scheme.getLinkEntity() != null && !scheme.getLinkEntity().equals(scheme.getSourceBill())) {
            attrs.add(scheme.getLinkEntity() + ".id");
        }
        if (scheme.getFieldMapRelations() != null) {
            for (FieldMapRelation relation : scheme.getFieldMapRelations()) {
                if (relation.getGetValueType() == GetValueTypeEnum.SOURCE_FIELD && relation.getSourceFieldTag() != null) {
                    attrs.add(relation.getSourceFieldTag());
                } else if (relation.getGetValueType() == GetValueTypeEnum.CALC_FORMULA && relation.getGetValExpress() != null) {
                    CRCondition condition = FpmSerializeUtil.deserialize(relation.getGetValExpress(), CRCondition.class);
                    addFormulaFields(condition.getExpression(), allFields, attrs);
                }
            }
        }
        if (applyFilter != null) {
            addFormulaFields(applyFilter.getExpression(), allFields, attrs);
        }
        return attrs;
    }

    /**
     * Adds the names in the expression that are fields of the source bill (by their bare name).
     */
    private static void addFormulaFields(String expression, Map<String, IDataEntityProperty> allFields, Set<String> attrs) {
        if (expression == null) {
            return;
        }
        Matcher matcher = FIELD_NAME.matcher(expression);
        while (matcher.find()) {
            String name = matcher.group();
            String bareName = name.contains(".") ? name.substring(name.indexOf('.') + 1) : name;
            if (allFields.containsKey(bareName)) {
                attrs.add(name);
            }
        }
    }
}
