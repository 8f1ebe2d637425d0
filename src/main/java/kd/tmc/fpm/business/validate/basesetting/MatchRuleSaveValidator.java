/*
 * Validates a match-rule record before it is saved. Each mapping row ties a dimension of the
 * chosen plan system to a business-bill field, and the rows must be complete, type-compatible and
 * never many-to-one. validate hands each entity to checkBeforeSave, which builds an id-keyed
 * dimension map once and passes it to three checks in a fixed order: required inputs and types,
 * the plan-amount entry-field rule, then duplicate bill fields. Every check reports through
 * addErrorMessage and returns false, and the first false skips the later checks. Message wording
 * and dimension names switch on whether the entity key is "cff_matchrule".
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MatchRuleDetailFieldDataTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleDimensionDataTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

/**
 * 匹配规则保存校验
 */
public class MatchRuleSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Shared helper that resolves a bill field path against the bill's metadata into a property
     * object, so that the property's class can be compared with what a dimension expects.
     */
    private MatchRuleHelper matchRuleHelper = new MatchRuleHelper();

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Each entity is checked on its own, so a failing entity does not skip the later ones.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.checkBeforeSave(dataEntity);
        }
    }


    /**
     * Returns true only when every check passes. "bodysys" must be set, because both this method
     * and getDimensionMap read it without a null check.
     */
    private boolean checkBeforeSave(ExtendedDataEntity dataEntity) {
        DynamicObject dataObj = dataEntity.getDataEntity();
        Map<Long, Dimension> dimensionMap = this.getDimensionMap(dataObj);
        // An empty map means there is nothing to map against. getDimensionMap also returns an
        // empty map when the system reference has no primary key.
        if (Objects.isNull(dimensionMap) || dimensionMap.isEmpty())
        {
            DynamicObject bodySys = dataObj.getDynamicObject("bodysys");
            this.addErrorMessage(dataEntity, String.format(isCff() ?
                    ResManager.loadKDString("保存失败，体系“%s”对应的维度或辅助分析维度为空。",
                            "MatchRuleSaveValidator_13", "tmc-fpm-business")
                    : ResManager.loadKDString("保存失败，体系“%s”对应的维度或明细字段为空。",
                            "MatchRuleSaveValidator_0", "tmc-fpm-business"),
                    bodySys.get("name")));
            return false;
        }
        DynamicObject businessBillObj = dataObj.getDynamicObject("businessbill");
        String linkEntity = dataObj.getString("linkentity");
        // The privacy rule applies only when both a business bill and a linked entity are chosen.
        if(Objects.nonNull(businessBillObj)&& EmptyUtil.isNotEmpty(linkEntity)){
            // When the global config "verifyagentpaybillentry" is true, the restriction below is
            // skipped and the combination is allowed.
            boolean verify = FpmGlobalConfigHelper.getBooleanConfigByKey("verifyagentpaybillentry");
            if (!verify) {
                String number = businessBillObj.getString("number");
                // Rejects fetching data from the "entry" entity of the cas_agentpaybill bill, as
                // the privacy-protection message explains.
                if (EmptyUtil.equals(number, "cas_agentpaybill") && EmptyUtil.equals(linkEntity, "entry")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString(
                            "保存失败，基于个人隐私保护的要求，系统不支持从代发处理（cas_agentpaybill）的代发“分录entry”实体取数，请修改取数关联实体。",
                            "MatchRuleSaveValidator_12", "tmc-fpm-business"));
                    return false;
                }
            }
        }
        // The order matters. checkRequireInputs confirms that every row's dimension id exists in
        // the map, and the two later checks call methods on the looked-up Dimension without a null
        // check.
        if (!this.checkRequireInputs(dataEntity, dimensionMap)
                || !this.checkPlanAmountEntryIfOtherSelectedEntry(dataEntity, dimensionMap)
                || !this.checkDimensionBusinessBillFieldDuplicate(dataEntity, dimensionMap))
            return false;

        return true;
    }

    /**
     * 检查同一个业务单据字段出现在多个维度行时，给出错误提醒并阻止保存
     *
     * @param dataEntity 校验数据
     * @return true：校验成功 false：校验失败
     */
    private boolean checkDimensionBusinessBillFieldDuplicate(ExtendedDataEntity dataEntity,
                                                             Map<Long, Dimension> dimensionMap) {
        DynamicObjectCollection entryEntitys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");

        for (DynamicObject entryEntity : entryEntitys) {
            // Each row is compared with every other row, and the first row that collides reports
            // once and ends the check. Example: for rows A, B and C where A and C share "billno",
            // checking A builds "【A】、【C】", adds the error and returns false, so B and C are never
            // examined.
            if (!this.docheckMulitRowsSame("entry_businessbillfield", entryEntity,dataEntity,dimensionMap))
                return false;
        }

        return true;
    }


    private boolean docheckMulitRowsSame(String fieldName, DynamicObject sourceEntryEnity,ExtendedDataEntity dataEntity,Map<Long, Dimension> dimensionMap) {
        // A row with no bill field, or only whitespace, cannot collide with another row.
        String sourceVal = sourceEntryEnity.getString("entry_businessbillfield");
        if (Objects.isNull(sourceVal)) {
            return true;
        }
        if (EmptyUtil.isBlank(sourceVal)) {
            return true;
        }

        DynamicObjectCollection entryEntitys = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        Dimension currentDimension = this.getDimension(sourceEntryEnity,dimensionMap);
        // The message starts with the source row's dimension name, and each colliding row's name
        // is appended after a "、".
        StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("保存失败。维度与业务单据的映射关系不允许出现多对一，请检查映射关系。",
                "MatchRuleSaveValidator_1", "tmc-fpm-business"));
        stringBuilder.append("【").append(this.getDimensionName(currentDimension)).append("】");
        boolean showMessage = false;
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject otherEntryEntity = (DynamicObject) entryEntitys.get(i);
            // Reference identity skips only the row itself, so two different rows with equal
            // values are still compared.
            if (sourceEntryEnity == otherEntryEntity) {
                continue;
            }
            if (sourceVal.equals(otherEntryEntity.get(fieldName))) {
                Dimension dimension = this.getDimension(otherEntryEntity,dimensionMap);
                stringBuilder.append("、").append("【").append(this.getDimensionName(dimension)).append("】");
                showMessage = true;
            }
        }
        if (!showMessage) {
            return true;
        }
        stringBuilder.append(ResManager.loadKDString("对应的业务单据字段配置", "MatchRuleSaveValidator_2", "tmc-fpm-business"));
        this.addErrorMessage(dataEntity, stringBuilder.toString());
        return false;
    }

    private Dimension getDimension(DynamicObject sourceEntryEnity,Map<Long, Dimension> dimensionMap) {
        // Uses the primary key of the row's "entry_dimensiondetail" as the map key. The row must
        // have that reference set. The result is null if the id is not in the map.
        Long dimesionOrDetailId = (Long) sourceEntryEnity.getDynamicObject("entry_dimensiondetail").getPkValue();
        return dimensionMap.get(dimesionOrDetailId);
    }

    /**
     * 当前选择了“其他”单据的情况下
     * “计划额度”必须选择分录 否则进行错误提醒并返回
     *
     * @param dataEntity 校验数据
     * @return true：校验成功 false：校验失败
     */
    private boolean checkPlanAmountEntryIfOtherSelectedEntry(ExtendedDataEntity dataEntity,
                                                             Map<Long, Dimension> dimensionMap) {
        // A single pass finds the first plan-amount row and whether any other row uses an entry
        // field (one containing "."), and stops once both are known. Example: rows [org→"org",
        // plan amount→"amount", currency→"entry.cur"] find the plan row second and the dotted
        // field third, and "amount" has no dot, so the check fails.
        DynamicObject planAmountEntryEnity = null;
        //其他行是否选择了分录字段
        boolean entryAmountField = false;
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // Only rows before the first plan-amount row are typed; every later row counts as an
            // "other" row. Because of the continue, the plan-amount row's own field never sets
            // entryAmountField.
            if (Objects.isNull(planAmountEntryEnity)) {
                Long dimesionOrDetailId = (Long) dynamicObject.getDynamicObject("entry_dimensiondetail").getPkValue();
                Dimension dimension = dimensionMap.get(dimesionOrDetailId);
                if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                    planAmountEntryEnity = dynamicObject;
                    if (entryAmountField) {
                        break;
                    }
                    continue;
                }
            }
            //业务单据字段含“.”即为分录字段
            String businessBillField = dynamicObject.getString("entry_businessbillfield");
            // Fields without a dot are header fields and do not trigger the rule.
            if (EmptyUtil.indexOf(businessBillField, ".") == -1) {
                continue;
            }
            entryAmountField = true;
            if (Objects.nonNull(planAmountEntryEnity)) {
                break;
            }
        }

        //没有选择分录，则不进行校验
        if (!entryAmountField) {
            return true;
        }

        // If no plan-amount row exists, entry fields on other rows pass without error.
        if (planAmountEntryEnity != null
                && EmptyUtil.indexOf(planAmountEntryEnity.getString("entry_businessbillfield"), ".") == -1) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。当前其他业务单据字段配置项中出现了分录字段值。要求“计划额度”对应的业务单据字段必须为分录上的字段。",
                    "MatchRuleSaveValidator_3",
                    "tmc-fpm-business"));
            return false;
        }

        return true;
    }

    /**
     * Gathers problems from all rows into separate buffers, then reports only the first non-empty
     * buffer in this priority: missing required field, member map needing an auxiliary field,
     * auxiliary field without a member map, data-type mismatch, main basedata mismatch, auxiliary
     * basedata mismatch. An unknown dimension id stops at once instead.
     */
    private boolean checkRequireInputs(ExtendedDataEntity dataEntity, Map<Long, Dimension> dimensionMap) {
        DynamicObject dataObj = dataEntity.getDataEntity();
        DynamicObject businessBillObj = (DynamicObject) dataObj.get("businessbill");
        String businessBill = businessBillObj.getString("number");
        DynamicObjectCollection entryEntitys = dataObj.getDynamicObjectCollection("entryentity");
        DynamicObject bodySysObj = dataObj.getDynamicObject("bodysys");
        String bodySysName = bodySysObj.getString("name");
        if (Objects.isNull(dimensionMap) || dimensionMap.isEmpty()) {
            this.addErrorMessage(dataEntity, String.format(isCff() ?
                            ResManager.loadKDString("保存失败。体系“%s”对应的维度或辅助分析维度为空。",
                                    "MatchRuleSaveValidator_14",
                                    "tmc-fpm-business")
                            : ResManager.loadKDString("保存失败。体系“%s”对应的维度或明细字段为空。",
                            "MatchRuleSaveValidator_4",
                            "tmc-fpm-business"),
                    bodySysName));
            return false;
        }
        // Each buffer collects "【name】、" fragments, and the trailing "、" is removed before
        // formatting.
        StringBuilder sb = new StringBuilder(500);
        StringBuilder sencondBillCheckMessage = new StringBuilder(500);
        StringBuilder dimesionTypeCheckMessageMain = new StringBuilder(500);
        StringBuilder typeCheckMessageMain = new StringBuilder(500);
        StringBuilder typeCheckMessageSecond = new StringBuilder(500);
        StringBuilder dimesionMemberMap = new StringBuilder(100);
        // When the fetch purpose is the plan report, checkType also accepts text or basedata
        // fields for period dimensions.
        boolean isPlanGetData  = MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()
                .equals(dataObj.getString("fetchpurpose"));

        for (DynamicObject entryObj : entryEntitys) {
            String businessBillField = entryObj.getString("entry_businessbillfield");
            String secondBusinessBillField = entryObj.getString("entry_secondbusinessbill");
            Long dimesionOrDetailId = (Long) entryObj.getDynamicObject("entry_dimensiondetail").getPkValue();
            Dimension dimension = dimensionMap.get(dimesionOrDetailId);
            if (Objects.isNull(dimension)) {
                // No Dimension exists for the id, so the raw id is formatted in place of a name.
                this.addErrorMessage(dataEntity, String.format(isCff() ?
                                ResManager.loadKDString("保存失败，体系“%1$s”中不存在维度或辅助分析维度“%2$s”。",
                                        "MatchRuleSaveValidator_15",
                                        "tmc-fpm-business")
                                : ResManager.loadKDString("保存失败，体系“%1$s”中不存在维度或明细字段“%2$s”。",
                                "MatchRuleSaveValidator_5",
                                "tmc-fpm-business")
                        , bodySysName, dimesionOrDetailId));
                return false;
            }

            if (EmptyUtil.isNotEmpty(businessBillField)) {
                // The field is resolved against the bill identified by its number, then checked
                // for data type and for basedata consistency with the member map.
                IDataEntityProperty dataProperty = this.matchRuleHelper.getFieldType(businessBillField, businessBill);
                this.checkType(dimension, dimesionTypeCheckMessageMain, dataProperty, isPlanGetData);
                //检测基础资料类型是否相同
                this.checkBaseDataTypeIsSame(dimension, dataProperty, null, typeCheckMessageMain, entryObj);

            }
            if (EmptyUtil.isNotEmpty(secondBusinessBillField)) {
                // The main field's property is compared with the member map's "bizbasedata", and
                // the auxiliary field's property with "assistbizbasedata", so both are passed in.
                IDataEntityProperty dataProperty = this.matchRuleHelper.getFieldType(businessBillField, businessBill);
                IDataEntityProperty secondDataProperty = this.matchRuleHelper.getFieldType(secondBusinessBillField, businessBill);
                //检测基础资料类型是否相同
                this.checkBaseDataTypeIsSame(dimension, dataProperty, secondDataProperty, typeCheckMessageSecond, entryObj);
            }
            DynamicObject dimensionMemberMapObject = entryObj.getDynamicObject("entry_dimensionmembermap");

            String dimensionName = this.getDimensionName(dimension);
            // A row with an auxiliary field only needs a member map. The continue skips the
            // remaining checks for that row, including the missing-main-field check.
            if (EmptyUtil.isNotBlank(secondBusinessBillField)) {
                if (Objects.isNull(dimensionMemberMapObject)) {
                    sencondBillCheckMessage.append("【").append(dimensionName).append("】").append("、");
                }
                continue;
            }

            //校验辅助维度成员映射中
            if (Objects.nonNull(dimensionMemberMapObject)) {
                Object dimensionMemberId = dimensionMemberMapObject.get("id");
                // The member map record is loaded fresh. Since rows with an auxiliary field
                // already continued above, every row reaching here has a blank auxiliary field, so
                // any map with "useassistbasedata" set is reported.
                DynamicObject dimensionMember = TmcDataServiceHelper.loadSingle(dimensionMemberId, "fpm_dimensionmember");
                if (dimensionMember.getBoolean("useassistbasedata")
                        && EmptyUtil.isBlank(secondBusinessBillField)) {
                    dimesionMemberMap.append("【").append(dimensionName).append("】").append("、");
                }
            }

            // A missing main field is reported for system-defined and customer-defined dimension
            // types, for metric dimensions and for the plan-amount detail field. Other detail
            // fields may leave it empty.
            if (EmptyUtil.isEmpty(businessBillField) &&
                    (MatchRuleHelper.SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET.contains(dimension.getDimType())
                            || MatchRuleHelper.CUSTOMER_DEFINE_DIMENSION_DIMENSION_TYPE_SET.contains(dimension.getDimType()))
            ) {
                sb.append("【").append(dimensionName).append("】").append("、");
            } else if (EmptyUtil.isEmpty(businessBillField) && DimensionType.METRIC == dimension.getDimType()) {
                sb.append("【").append(dimensionName).append("】").append("、");
            } else if (EmptyUtil.isEmpty(businessBillField) && dimension.getDimType() == DimensionType.DETAILDIM
                    && dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                sb.append("【").append(dimensionName).append("】").append("、");
            }
        }

        if (sb.length() > 0) {
            // Removes the trailing separator, for example "【A】、【B】、" becomes "【A】、【B】".
            sb.deleteCharAt(sb.length() - 1);
            this.addErrorMessage(dataEntity,
                    String.format(isCff() ?
                                    ResManager.loadKDString("保存失败。请填写%s维度或辅助分析维度映射匹配的业务单据字段。",
                                            "MatchRuleSaveValidator_16", "tmc-fpm-business") :
                                    ResManager.loadKDString("保存失败。请填写%s维度或明细字段映射匹配的业务单据字段。",
                                            "MatchRuleSaveValidator_6", "tmc-fpm-business"),
                            sb.toString()));
            return false;
        }
        if (dimesionMemberMap.length() > 0) {
            dimesionMemberMap.deleteCharAt(dimesionMemberMap.length() - 1);
            this.addErrorMessage(dataEntity,
                    String.format(isCff() ?
                                    ResManager.loadKDString("保存失败。维度或辅助分析维度%s的维度成员映射已启用辅助业务基础资料，对应的业务单据辅助字段不能为空。",
                                            "MatchRuleSaveValidator_17", "tmc-fpm-business") :
                                    ResManager.loadKDString("保存失败。维度或明细字段%s的维度成员映射已启用辅助业务基础资料，对应的业务单据辅助字段不能为空。",
                                            "MatchRuleSaveValidator_7", "tmc-fpm-business"),
                            dimesionMemberMap.toString()));
            return false;
        }
        if (sencondBillCheckMessage.length() > 0) {
            sencondBillCheckMessage.deleteCharAt(sencondBillCheckMessage.length() - 1);
            this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("保存失败。维度%s启用辅助业务单据字段匹配，但其对应的维度成员映射方案为空。",
                                    "MatchRuleSaveValidator_8", "tmc-fpm-business"),
                            sencondBillCheckMessage.toString()));
            return false;
        }
        if (dimesionTypeCheckMessageMain.length() > 0) {
            dimesionTypeCheckMessageMain.deleteCharAt(dimesionTypeCheckMessageMain.length() - 1);
            this.addErrorMessage(dataEntity,
                    String.format(isCff() ?
                                    ResManager.loadKDString("保存失败。请检查%s对应的业务单据字段配置，确保维度及辅助分析维度对应的数据类型一致。",
                                            "MatchRuleSaveValidator_19",
                                            "tmc-fpm-business")
                                    :
                                    ResManager.loadKDString("保存失败。请检查%s对应的业务单据字段配置，确保维度及明细计划字段对应的数据类型一致。",
                                            "MatchRuleSaveValidator_9",
                                            "tmc-fpm-business"),
                            dimesionTypeCheckMessageMain.toString()));
            return false;
        }
        if (typeCheckMessageMain.length() > 0) {
            typeCheckMessageMain.deleteCharAt(typeCheckMessageMain.length() - 1);
            this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("保存失败，业务单据字段的数据类型为基础资料时，维度成员映射的业务基础资料类型需要与业务单据字段的基础资料类型一致，请检查%1$s对应的业务单据字段与维度成员映射的配置。",
                                    "MatchRuleSaveValidator_10",
                                    "tmc-fpm-business"),
                            typeCheckMessageMain.toString()));
            return false;
        }
        if (typeCheckMessageSecond.length() > 0) {
            typeCheckMessageSecond.deleteCharAt(typeCheckMessageSecond.length() - 1);
            this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("保存失败，业务单据字段的数据类型为基础资料时，维度成员映射的辅助业务基础资料类型需要与辅助业务单据字段的基础资料类型一致，请检查%1$s对应的辅助业务单据字段与维度成员映射的配置。",
                                    "MatchRuleSaveValidator_11",
                                    "tmc-fpm-business"),
                            typeCheckMessageSecond.toString()));
            return false;
        }

        return true;
    }

    /**
     * 校验基础资料类型
     *
     * @param dimension             维度
     * @param dataProperty          业务单据字段
     * @param secondDataProperty    辅助业务单据字段
     * @param typeCheckMessage      校验提示消息的holder 辅助业务单据字段校验时以此来区分是哪个地方的
     */
    private void checkBaseDataTypeIsSame(Dimension dimension, IDataEntityProperty dataProperty,
                                         IDataEntityProperty secondDataProperty, StringBuilder typeCheckMessage, DynamicObject entryObj) {
        // Compares only when the main field is basedata and the row has a member map. The main
        // field's base entity id must equal the number of the map's "bizbasedata". If an auxiliary
        // property is given, it must also be basedata and match "assistbizbasedata". A null
        // auxiliary argument limits the check to the main field, so the same method fills either
        // buffer. Each mismatch appends the name once and returns.
        if (Objects.isNull(dataProperty)) {
            return;
        }
        if (!BasedataProp.class.isAssignableFrom(dataProperty.getClass())) {
            return;
        }
        DynamicObject dimensionMemberMapObj = entryObj.getDynamicObject("entry_dimensionmembermap");
        if (Objects.isNull(dimensionMemberMapObj)) {
            return;
        }
        //校验，业务基础资料是否一致
        BasedataProp bProp = (BasedataProp) dataProperty;
        DynamicObject dimensionMemberMap = this.getDynamicObject((Long) dimensionMemberMapObj.getPkValue(), "fpm_dimensionmember");
        // The member map record must have "bizbasedata" set, because it is read without a null
        // check.
        String bizDataType = dimensionMemberMap.getDynamicObject("bizbasedata").getString("number");
        String businessBillBaseType = bProp.getBaseEntityId();

        String dimensionName = this.getDimensionName(dimension);
        if (!EmptyUtil.equals(bizDataType, businessBillBaseType)) {
            typeCheckMessage.append("【").append(dimensionName).append("】").append("、");
            return;
        }
        if (Objects.isNull(secondDataProperty)) {
            return;
        }
        if (!BasedataProp.class.isAssignableFrom(secondDataProperty.getClass())) {
            typeCheckMessage.append("【").append(dimensionName).append("】").append("、");
            return;
        }
        //校验辅助业务资料是否一致
        BasedataProp secondBaseDataProp = (BasedataProp) secondDataProperty;
        String secondBaseEntityId = secondBaseDataProp.getBaseEntityId();
        String assistBizData = dimensionMemberMap.getDynamicObject("assistbizbasedata").getString("number");
        if (!EmptyUtil.equals(secondBaseEntityId, assistBizData)) {
            typeCheckMessage.append("【").append(dimensionName).append("】").append("、");
            return;
        }

    }

    /**
     * The expected class comes from getDataType. A null expected class means an unknown type and
     * is skipped, and an expected text class accepts any field. Otherwise the bill property must
     * be an instance of the expected class. Example: a period dimension mapped to a text field is
     * an error for other fetch purposes but accepted for the plan report.
     */
    private void checkType(Dimension dimension, StringBuilder typeCheckMessage, IDataEntityProperty dataProperty, boolean isPlanGetData) {
        Class<? extends IDataEntityProperty> dataEntityPropertyClass = this.getDataType(dimension);

        if (Objects.isNull(dataEntityPropertyClass) || Objects.isNull(dataProperty)) {
            return;
        }
        if (TextProp.class.isAssignableFrom(dataEntityPropertyClass)) {
            return;
        }
        boolean isError = false;
        if (!dataEntityPropertyClass.isAssignableFrom(dataProperty.getClass())) {
            isError = true;
            if (isPlanGetData) {
                if (dimension.getDimType() == DimensionType.PERIOD
                        && TextProp.class.isAssignableFrom(dataProperty.getClass())) {
                    isError = false;
                } else if (dimension.getDimType() == DimensionType.PERIOD
                        && BasedataProp.class.isAssignableFrom(dataProperty.getClass())) {
                    isError = false;
                }
            }
        }
        if (isError) {
            typeCheckMessage.append("【").append(this.getDimensionName(dimension)).append("】").append("、");
        }
    }


    /**
     * For non-detail dimensions, the dimension number maps through DimsionEnums to the class from
     * MatchRuleDimensionDataTypeEnum. Detail fields read "datatype" from the fpm_detailplanfields
     * record with the same id. Amount types keep their class, other known types collapse to
     * TextProp, and unknown types return null, so only amount detail fields are type-enforced.
     */
    private Class<? extends IDataEntityProperty> getDataType(Dimension dimension) {
        if (dimension.getDimType() != DimensionType.DETAILDIM) {
            DimsionEnums dimsionByNumber = DimsionEnums.getDimsionByNumber(dimension.getNumber());
            MatchRuleDimensionDataTypeEnum matchRuleDimensionDataTypeEnum =
                    MatchRuleDimensionDataTypeEnum.getMatchRuleDimensionDataTypeEnum(dimsionByNumber.getNumber());
            return matchRuleDimensionDataTypeEnum.getDataPropertyClass();
        } else {
            Long id = dimension.getId();
            DynamicObject detialDimensonObj = this.getDynamicObject(id, "fpm_detailplanfields");
            String dataType = detialDimensonObj.getString("datatype");
            MatchRuleDetailFieldDataTypeEnum matchRuleDetailFieldDataTypeEnum = MatchRuleDetailFieldDataTypeEnum.getMatchRuleDetailFieldDataTypeEnum(dataType);
            if (Objects.isNull(matchRuleDetailFieldDataTypeEnum)) {
                return null;
            }
            Class<? extends IDataEntityProperty> dataEntityPropertyClass = matchRuleDetailFieldDataTypeEnum.getDataEntityPropertyClass();
            if (AmountProp.class.isAssignableFrom(dataEntityPropertyClass)) {
                return dataEntityPropertyClass;
            }
            return TextProp.class;
        }
    }

    private DynamicObject getDynamicObject(Long id, String entityName) {
        // Tries the cache first and falls back to a direct load when the cache has no entry.
        DynamicObject dimensionObj = TmcDataServiceHelper.loadSingleFromCache(id, entityName);
        if (Objects.isNull(dimensionObj)) {
            dimensionObj = TmcDataServiceHelper.loadSingle(id, entityName);
        }
        return dimensionObj;
    }

    /**
     * Maps each dimension id of the loaded system to its Dimension. Collectors.toMap throws
     * IllegalStateException if two dimensions share an id.
     */
    private Map<Long, Dimension> getDimensionMap(final DynamicObject dataObj) {
        DynamicObject bodySys = dataObj.getDynamicObject("bodysys");
        Object pkValue = bodySys.getPkValue();
        if (Objects.isNull(pkValue)) {
            // A system reference without a primary key yields an empty map, which checkBeforeSave
            // reports as an error.
            return new HashMap<>(2);
        }
        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem((Long) pkValue);
        return fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
    }

    private String getDimensionName(Dimension dimension) {
        // On the cff entity a non-empty cff name is preferred, and otherwise the regular name is
        // used.
        if (isCff() && EmptyUtil.isNotEmpty(dimension.getCffName())) {
            return dimension.getCffName();
        }
        return dimension.getName();
    }

    private boolean isCff() {
        // entityKey is inherited from the base validator, and only the key "cff_matchrule" selects
        // the cff wording.
        return "cff_matchrule".equals(this.entityKey);
    }
}
