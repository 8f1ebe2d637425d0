/*
 * Turns saved smart collection schemes (fpm_smartcollect) into IntelligentGatherScheme models.
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;

/**
 * Stateless converter from saved fpm_smartcollect rows to models; the link entity, value types and
 * mappings it fills are what SchemeGatherHelper reads to pick query fields and what
 * BalancePoolBillGatherServiceImpl reads to fill target bills.
 */
public class IEGatherSchemeDataConvert {

    // 默认目标单：收支归集
    private static final String DEFAULT_TARGET_BILL = "fpm_inoutcollect";

    /**
     * The ids are loaded in a single call and each loaded row is converted, so the list follows
     * the order of the loaded array; an empty set returns the empty list before any load.
     */
    public static List<IntelligentGatherScheme> getSmartCollectScheme(Set<Long> ids) {
        List<IntelligentGatherScheme> schemes = new ArrayList<>(ids.size());
        if (ids.isEmpty()) {
            return schemes;
        }
        DynamicObject[] schemeDys = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_smartcollect"));
        for (DynamicObject schemeDy : schemeDys) {
            schemes.add(convert(schemeDy));
        }
        return schemes;
    }

    /**
     * The source and target bills are entity references (their number is the entity name); a
     * scheme without a link entity collects from the source bill head, and one without a target
     * bill collects into fpm_inoutcollect.
     */
    private static IntelligentGatherScheme convert(DynamicObject schemeDy) {
        IntelligentGatherScheme scheme = new IntelligentGatherScheme();
        scheme.setId(schemeDy.getLong("id"));
        scheme.setNumber(schemeDy.getString("number"));
        scheme.setName(schemeDy.getString("name"));
        DynamicObject sourceBill = schemeDy.getDynamicObject("sourcebill");
        scheme.setSourceBill(sourceBill == null ? null : sourceBill.getString("number"));
        String linkEntity = schemeDy.getString("linkentity");
        // A link entity that is null or only whitespace, such as "  ", becomes the source bill, so
        // SchemeGatherHelper adds no "<entity>.id" field; with no source bill either, it stays
        // null.
        scheme.setLinkEntity(linkEntity == null || linkEntity.trim().isEmpty() ? scheme.getSourceBill() : linkEntity);
        DynamicObject targetBill = schemeDy.getDynamicObject("targetbill");
        scheme.setTargetBill(targetBill == null ? DEFAULT_TARGET_BILL : targetBill.getString("number"));
        scheme.setApplyCondi(schemeDy.getString("applycondi_tag"));
        List<FieldMapRelation> relations = new ArrayList<>(8);
        // Mapping rows keep their saved order; an empty entry collection gives an empty list,
        // never null.
        for (DynamicObject row : schemeDy.getDynamicObjectCollection("entry_fieldmapping")) {
            FieldMapRelation relation = new FieldMapRelation();
            relation.setTargetFieldName(row.getString("targetfield"));
            // A valtype code matching no constant leaves the type null, and collectQueryAttr then
            // adds neither a source field nor formula fields for this mapping.
            relation.setGetValueType(valueTypeOf(row.getString("valtype")));
            relation.setGetValExpress(row.getString("getvalexpress_tag"));
            relation.setSourceFieldTag(row.getString("sourcefield_tag"));
            // sync decides whether BalancePoolBillGatherServiceImpl rewrites this target field on
            // a pool bill already gathered from the same source row.
            relation.setSync(row.getBoolean("sync"));
            relations.add(relation);
        }
        scheme.setFieldMapRelations(relations);
        return scheme;
    }

    /**
     * Linear search over the enum constants by their stored code; a code that matches none returns
     * null instead of throwing.
     */
    private static GetValueTypeEnum valueTypeOf(String value) {
        for (GetValueTypeEnum type : GetValueTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
