/*
 * Checks a dimension-layout template when it is saved or previewed. It reports problems by adding
 * error messages to the first entity, not by throwing. validate requires a template use, and only
 * analysis and statistic uses get further checks. checkAnalysisTemplate runs the default-template
 * and base-info checks, makes two passes over the dimension setting rows, sorts the valid rows
 * into row and column lists, and then calls detailValidator or fixValidator according to the
 * template type. Many checks return after their first message, which skips every later check.
 * Others add a message and continue, so one save can report several problems.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.DimLevelEnum;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.helper.TemplateHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 基础信息-维度布局 保存/预览校验
 */
public class TemplateInfoSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the header fields these checks read to the inherited selector, so that they are loaded
     * on the entities passed to validate. A field read below but not listed here may be absent at
     * validation time.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ismaintable");
        selector.add("model");
        selector.add("user");
        selector.add("reporttype");
        selector.add("subjectmember");
        selector.add("currencymember");
        selector.add("subject");
        selector.add("templateuses");
        selector.add("dimbd");
        selector.add("templatetype");
        selector.add("dfquerytpl");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Only the first entity in the array is validated; any further entities get no checks
        // here.
        ExtendedDataEntity dataEntity = extendedDataEntities[0];
        DynamicObject dataObj = dataEntity.getDataEntity();
        String templateUses = dataObj.getString("templateuses");
        // Every later rule depends on the template use, so the method stops after this message.
        if (EmptyUtil.isEmpty(templateUses)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请选择模板用途。", "TemplateInfoSaveValidator_0", "tmc-fpm-business", new Object[0]));
            return;
        }

        // 综合统计查询模板 或 综合分析-多维分析 做这些校验
        if (TemplateUsesEnum.ANALYSIS.getValue().equals(templateUses) || TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)) {
            // Any other template use passes with no further checks.
            checkAnalysisTemplate(dataEntity, dataObj);
        }
    }

    /**
     * The default-template and base-info checks only add messages and never stop the flow, so
     * their errors can appear together with layout errors. The layout checks that follow may
     * return early.
     */
    private void checkAnalysisTemplate(ExtendedDataEntity dataEntity, DynamicObject dataObj){
        checkDefaultTemplate(dataEntity, dataObj);

        checkBaseInfo(dataEntity, dataObj);

        DynamicObjectCollection dimSets = dataObj.getDynamicObjectCollection("dimsettingentry");
        List<DynamicObject> rowList = new ArrayList<>();
        List<DynamicObject> colList = new ArrayList<>();
        String templateType = dataObj.getString("templatetype");
        String templateUses = dataObj.getString("templateuses");
        // The first pass only records whether at least one row layout and one column layout exist.
        // Entries whose type is not a recognised DimLocation are ignored here.
        boolean hasCol = false, hasRow = false;
        DimLocation dimLocation;
        for (DynamicObject entry : dimSets){
            dimLocation = DimLocation.getByNumber(entry.getString("type"));
            if (Objects.isNull(dimLocation)){
                continue;
            }
            if (DimLocation.COL == dimLocation){
                hasCol = true;
            } else if (DimLocation.ROW == dimLocation){
                hasRow = true;
            }
        }

        // Because && binds tighter than ||, this fails whenever there is no column, for any
        // template type, but fails for a missing row only on a fixed template. A detail template
        // with columns and no rows passes. A fixed template with rows and no columns fails and
        // names the column layout. When both are missing, the row layout is named.
        if (!hasRow && TemplateTypeEnum.FIXED.getValue().equals(templateType) || !hasCol) {
            String name = !hasRow ? ResManager.loadKDString("行维", "TemplateInfoSaveValidator_1", "tmc-fpm-business", new Object[0]) :
                    ResManager.loadKDString("列维", "TemplateInfoSaveValidator_2", "tmc-fpm-business", new Object[0]);
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("维度布局“%1$s”最少需设置1个维度成员。",
                            "TemplateInfoSaveValidator_3", "tmc-fpm-business", new Object[0]), name));
            // Returning here means none of the per-row checks in the second pass run.
            return;
        }

        // The second pass applies the per-row rules in a fixed order, and most of them return on
        // the first failure. The exception is the empty fixed-member check, which adds its message
        // and carries on with the same row.
        for (DynamicObject dimSet : dimSets){
            String memberScope = dimSet.getString("dimmemberscope");
            DynamicObjectCollection templateMembers = dimSet.getDynamicObjectCollection("plantemplatemember");

            //维度布局不允许为空
            String dimType = dimSet.getString("type");
            // An entry with no layout type was silently skipped in the first pass, but here it
            // stops validation with an error.
            if (EmptyUtil.isEmpty(dimType)){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("保存失败，“维度布局”不允许为空。",
                                "TemplateInfoSaveValidator_4", "tmc-fpm-business", new Object[0]));
                return;
            }

            // The fixed-member scope requires at least one template member. The message names the
            // dimension, and validation continues with the remaining checks.
            if (DimensionMemberScopeEnum.FIXED_MEMBER.getValue().equals(memberScope)
                    && CollectionUtils.isEmpty(templateMembers)){
               String dimName = dimSet.getString("dimbd.name");
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("保存失败，“%1$s”维度成员范围选项不允许为空。",
                                "TemplateInfoSaveValidator_5", "tmc-fpm-business", new Object[0]), dimName));
            }

            String number = dimSet.getString("dimnumber");
            // On a fixed template the subject dimension may sit in a row or a column but not in
            // the page layout.
            if (TemplateTypeEnum.FIXED.getValue().equals(templateType)
                    && number.equals(DimensionType.SUBJECTS.getNumber())
                    && dimType.equals(DimLocation.PAGE.getNumber())){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("当模板为固定模板时，科目维度不允许作为页面过滤条件。",
                                "TemplateInfoSaveValidator_6", "tmc-fpm-business", new Object[0]));
                return;
            }

            // 行维三级
            if (dimType.equals(DimLocation.ROW.getNumber()) && DimLevelEnum.THREE.getValue().equals(dimSet.getInt("level"))){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("保存失败，行维级别不可设置为三级，请确认。",
                                "TemplateInfoSaveValidator_7", "tmc-fpm-business", new Object[0]));
                return;
            }

            // Period is rejected as a row dimension for every template type, not only for fixed
            // templates.
            if (dimType.equals(DimLocation.ROW.getNumber()) && number.equals(DimensionType.PERIOD.getNumber())){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("保存失败，期间不允许作为行维。",
                                "TemplateInfoSaveValidator_8", "tmc-fpm-business", new Object[0]));
                return;
            }

            // On statistic templates, the subject, org, period and currency dimensions must each
            // have dimfilterdim set. The first one found without it stops validation.
            if (TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)
                    && Arrays.asList(DimensionType.SUBJECTS.getNumber(), DimensionType.ORG.getNumber(), DimensionType.PERIOD.getNumber(), DimensionType.CURRENCY.getNumber()).contains(number)
                    && !dimSet.getBoolean("dimfilterdim")){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("保存失败，综合统计查询模板中的“编报主体、币种、期间、计划科目”应设置作为过滤条件，请确认。",
                                "TemplateInfoSaveValidator_9", "tmc-fpm-business", new Object[0]));
                return;
            }

            // Only rows that passed every check above reach this point. They are split by type
            // into row and column lists; page layouts and unrecognised types go into neither list.
            DimLocation dimLocation1 = DimLocation.getByNumber(dimSet.getString("type"));
            if (Objects.isNull(dimLocation1)) {
                continue;
            }
            if (DimLocation.ROW.getNumber().equals(dimType)){
                rowList.add(dimSet);
            } else if (DimLocation.COL.getNumber().equals(dimType)){
                colList.add(dimSet);
            }
        }

        //校验行列维
        if (TemplateTypeEnum.DETAIL.getValue().equals(templateType)){
            // Detail templates only check the column list; the collected rows are not used for
            // them. Template types other than detail and fixed get no layout checks beyond the
            // loop.
            detailValidator(dataEntity, colList, dataObj.getString("templateuses"));
        } else if (TemplateTypeEnum.FIXED.getValue().equals(templateType)){
            fixValidator(dataEntity, colList, rowList);
        }
    }

    /**
     * Applies only to statistic use. Each missing status selection adds its own message, so both
     * can be reported at once, and neither stops the later checks.
     */
    private void checkBaseInfo(ExtendedDataEntity dataEntity, DynamicObject dataObj){
        String templateUses = dataObj.getString("templateuses");
        if (TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)){
            // 可查询计划状态、单据状态不能为空
            String queryableReportStatus = dataObj.getString("queryablerpts");
            if (EmptyUtil.isEmpty(queryableReportStatus)){
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择可查询的计划状态。", "TemplateInfoSaveValidator_10", "tmc-fpm-business", new Object[0]));
            }
            String billStatus = dataObj.getString("queryablebs");
            if (EmptyUtil.isEmpty(billStatus)){
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择可查询的计划编制单据状态。", "TemplateInfoSaveValidator_11", "tmc-fpm-business", new Object[0]));
            }
        }
    }

    /**
     * For a statistic template marked as the default query template, this looks up an existing
     * default in the same model. It adds an error only when such a template exists and its id
     * differs from this bill's primary key, so re-saving the current default passes. The message
     * shows the existing template as "number name".
     */
    private void checkDefaultTemplate(ExtendedDataEntity dataEntity, DynamicObject dataObj){
        String templateUses = dataObj.getString("templateuses");
        if (TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)) {
            boolean isDefaultQueryTpl = dataObj.getBoolean("dfquerytpl");
            if (isDefaultQueryTpl) {
                // 校验体系下只能有一个有效的默认查询模板
                DynamicObject bodySystem = dataObj.getDynamicObject("model");
                DynamicObject defaultTemplateExist = TemplateHelper.getDefaultTemplateExist(bodySystem.getPkValue());
                if (defaultTemplateExist != null && !Objects.equals(defaultTemplateExist.getLong("id"), dataEntity.getBillPkId())) {
                    String number = defaultTemplateExist.getString("number");
                    String name = defaultTemplateExist.getString("name");
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("保存失败，体系下的可用状态模板“%1$s”已开启作为默认查询模板，不允许有多个默认模板，请确认。",
                                    "TemplateInfoSaveValidator_12", "tmc-fpm-business", new Object[0]),
                                            number + " " + name ));
                }
            }
        }
    }

    /**
     * No more than one column may be flagged isopen, and having none is allowed. When exactly one
     * is flagged and its base data is not the period dimension, it needs between 1 and 100
     * members. For example, 0 members fails, 100 passes and 101 fails. The more-than-one case
     * returns early, which also skips the statistic sort-item check below.
     */
    private void detailValidator(ExtendedDataEntity dataEntity, List<DynamicObject> colList, String templateUses){
        //行列维成员平铺展开校验
        List<DynamicObject> isOpenList = colList.stream().filter(col -> col.getBoolean("isopen")).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(isOpenList)){
            if (isOpenList.size() > 1){
                addErrorMessage(dataEntity, ResManager.loadKDString("有且仅有一个维度支持成员平铺展开。", "TemplateInfoSaveValidator_13", "tmc-fpm-business", new Object[0]));
                return;
            }
            DynamicObject openDim = isOpenList.get(0);
            String dimName = openDim.getString("dimbd.name");
            DynamicObjectCollection memberList = openDim.getDynamicObjectCollection("plantemplatemember");
            String baseData = openDim.getString("dimbd.basedata");
            if (!DimsionEnums.PERIOD.getNumber().equals(baseData)){
                if (memberList.size() == 0){
                    addErrorMessage(dataEntity, ResManager.loadKDString("成员平铺展开时，展开的成员不能为空。", "TemplateInfoSaveValidator_14", "tmc-fpm-business", new Object[0]));
                } else if (memberList.size() > 100){
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("保存预览失败，列维“%1$s”成员数量不可超过100个，请确认成员范围。",
                                    "TemplateInfoSaveValidator_15", "tmc-fpm-business", new Object[0]), dimName));
                }
            }
        }

        // A statistic template needs at least one column flagged as a default sort item. The check
        // looks only at columns, never at rows.
        if (TemplateUsesEnum.STATISTIC.getValue().equals(templateUses)){
            List<DynamicObject> defaultSortItemList = colList.stream().filter(col -> col.getBoolean("isdfsortitem")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(defaultSortItemList)){
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择默认排序项。", "TemplateInfoSaveValidator_16", "tmc-fpm-business", new Object[0]));
            }
        }
    }

    /**
     * Column rules run first, and several of them return, which skips the row rules entirely.
     * Among the row rules, only the duplicate-level check returns early.
     */
    private void fixValidator(ExtendedDataEntity dataEntity, List<DynamicObject> colList, List<DynamicObject> rowList){
        if (CollectionUtils.isNotEmpty(colList)) {

            // 列维：
            if (colList.stream().anyMatch(item -> item.getInt("level") == 0)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("维度布局为行维或列维时行列维级别必填。", "TemplateInfoSaveValidator_17", "tmc-fpm-business", new Object[0]));
                return;
            }

            //列维最多3个
            if (colList.size() > 3){
                addErrorMessage(dataEntity, ResManager.loadKDString("维度布局保存失败，列维数量不可超过3个，请确认后再操作。", "TemplateInfoSaveValidator_18", "tmc-fpm-business", new Object[0]));
                return;
            }
            // Each pair of columns is compared, and levelMap records the levels seen. For example,
            // levels 1 and 2 pass. Levels 1 and 1 fail as duplicates, and the message names both
            // dimensions. Levels 2 and 3 fail because level 1 is missing, and levels 1 and 3 fail
            // because level 2 is missing.
            if (colList.size() > 1){
                // 列维存在多个时，不能相同级别，不存在一级维度时，维度级别不能选择二级和三级，不存在一级维度和二级维度时，维度级别不能选择三级
                Map<Integer, Integer> levelMap = new HashMap<>(2);
                for (int j = 0; j < colList.size(); j++) {
                    DynamicObject jObj = colList.get(j);
                    int jLevel = jObj.getInt("level");
                    for (int i = j + 1; i < colList.size(); i++) {
                        DynamicObject iObj = colList.get(i);
                        int iLevel = iObj.getInt("level");
                        if (jLevel == iLevel) {
                            String errorMsg = ResManager.loadKDString("请确认“%1$s”和“%2$s”行列维级别，不可相同。", "TemplateInfoSaveValidator_19", "tmc-fpm-business", new Object[0]);
                            addErrorMessage(dataEntity, String.format(errorMsg, jObj.get("dimbd.name"), iObj.get("dimbd.name")));
                            return;
                        }
                    }
                    // The last column is never an outer j with inner partners, but its level is
                    // still recorded here, so every column's level ends up in the map.
                    levelMap.put(jLevel, 1);
                }

                if (!levelMap.containsKey(1)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级或者三级。", "TemplateInfoSaveValidator_20", "tmc-fpm-business", new Object[0]));
                    return;
                } else if (!levelMap.containsKey(2)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度或二级维度的情况下维度级别不能选择三级。", "TemplateInfoSaveValidator_21", "tmc-fpm-business", new Object[0]));
                    return;
                }

                // Each column is checked against the 100-member limit. A single column is checked
                // in the branch below.
                colList.forEach(dynamicObject -> colMemberCount(dataEntity, dynamicObject));

            } else {
                // A lone column must not be level two or three. Any other non-zero level passes.
                DynamicObject theOnlyOne = colList.get(0);
                int level = theOnlyOne.getInt("level");
                if (DimLevelEnum.TWO.getValue().equals(level)){
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。", "TemplateInfoSaveValidator_22", "tmc-fpm-business", new Object[0]));
                    return;
                } else if (DimLevelEnum.THREE.getValue().equals(level)){
                    addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度或二级维度的情况下维度级别不能选择三级。", "TemplateInfoSaveValidator_23", "tmc-fpm-business", new Object[0]));
                    return;
                }
                colMemberCount(dataEntity, theOnlyOne);
            }
        }

        // A level-0 row adds a message but does not return, so the count and level checks below
        // still run and can add more messages.
        if (CollectionUtils.isNotEmpty(rowList)){
            if (rowList.stream().anyMatch(item -> item.getInt("level") == 0)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("维度布局为行维或列维时行列维级别必填。", "TemplateInfoSaveValidator_24", "tmc-fpm-business", new Object[0]));
            }

            // The list is non-empty at this point, so reading the first element is guaranteed to
            // find one.
            DynamicObject oneObj = rowList.get(0);
            // 行维最多2个
            if (rowList.size() > 2){
                addErrorMessage(dataEntity, ResManager.loadKDString("维度布局保存失败，行维数量不可超过2个，请确认后再操作。", "TemplateInfoSaveValidator_25", "tmc-fpm-business", new Object[0]));
            } else if (rowList.size() == 2){
                DynamicObject twoObj = rowList.get(1);
                // 行维存在多个时，级别不能相同
                if (oneObj.get("level").equals(twoObj.get("level"))){
                    String errorMsg = ResManager.loadKDString("请确认“%1$s”和“%2$s”行列维级别，不可相同。", "TemplateInfoSaveValidator_26", "tmc-fpm-business", new Object[0]);
                    addErrorMessage(dataEntity, String.format(errorMsg, oneObj.get("dimbd.name"), twoObj.get("dimbd.name")));
                    return;
                }

                // 两个行维固定成员数量的乘积不可超过10000
                int oneRowMemberCount = oneObj.getDynamicObjectCollection("plantemplatemember").size();
                int twoRowMemberCount = twoObj.getDynamicObjectCollection("plantemplatemember").size();
                if (oneRowMemberCount * twoRowMemberCount > 10000){
                    addErrorMessage(dataEntity, ResManager.loadKDString("保存预览失败，一级行维固定成员数量乘以二级行维固定成员数量应小于或等于10000，请确认成员范围。", "TemplateInfoSaveValidator_27", "tmc-fpm-business", new Object[0]));
                }

            } else if (DimLevelEnum.TWO.getValue().equals(oneObj.getInt("level"))){
                // With a single row, level two is rejected. Level three was already rejected for
                // rows during the per-row pass.
                addErrorMessage(dataEntity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。", "TemplateInfoSaveValidator_28", "tmc-fpm-business", new Object[0]));
            }
        }
    }

    /**
     * The limit is on the number of template members on one column. 100 passes and 101 adds an
     * error naming the column's dimension. The dimension is read from the dimbd reference to build
     * the message.
     */
    private void colMemberCount(ExtendedDataEntity dataEntity, DynamicObject dynamicObject){
        int count = dynamicObject.getDynamicObjectCollection("plantemplatemember").size();
        DynamicObject dimObject = dynamicObject.getDynamicObject("dimbd");  //获取维度对象
        String dimName = dimObject.getString("name");   //获取列维名称
        if (count > 100){
            String errorMsg = ResManager.loadKDString("保存预览失败，列维“%1$s”成员数量不可超过100个，请确认成员范围。", "TemplateInfoSaveValidator_29", "tmc-fpm-business", new Object[0]);
            addErrorMessage(dataEntity, String.format(errorMsg, dimName));
        }
    }
}
