/*
 * Checks a report verification rule before saving. The subject dimension must be covered, a
 * between-table rule needs a single applicable report type and a checked report type, the data
 * verify relation must be set, and the dimension member scope must be filled and include the org
 * dimension. Each check adds a localized error and moves on to the next entity with continue, so
 * after one failure the remaining checks for that entity are skipped. The private helpers return
 * true when their rule holds.
 */
package kd.tmc.fpm.business.validate.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.common.enums.DimsionEnums;

public class ReportVerifyRuleSaveValidator extends AbstractTmcBizOppValidator {


    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            /**
             * 0、维度包含科目：检查维度和被检查维度都包含科目，或者维度成员适用范围中配置了科目成员
             */
            if (!this.handleCheckDimensionContainSubject(dataEntity)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("保存失败，校验项配置中应含所需校验的计划科目，或者在适用维度成员范围中配置计划科目的范围，请确认后再操作。", "ReportVerifyRuleSaveValidator_0",
                                "tmc-fpm-business"));
                continue;
            }
            /**
             * 0、是否校验表间数据，适用编报类型，不支持多选
             */
            if (!handleCheckReportType(dataEntity)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("保存失败，当前校验类型为表间数据校验，适用编报类型不支持多选，请确认后再操作。", "ReportVerifyRuleSaveValidator_1",
                                "tmc-fpm-business"));
                continue;
            }
            /**
             * 0、校验类型为表间数据校验时【被校验编报类型】不允许为空
             */
            if (!this.validateCheckedReportTypeIfNeed(dataEntity)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("保存失败，“被校验编报类型”不允许为空。", "ReportVerifyRuleSaveValidator_4",
                                "tmc-fpm-business"));
                continue;
            }
            /**
             * 0. 数据校验关系不可为空
             */
            if (EmptyUtil.isEmpty(dataEntity.getString("dataverifyrel"))) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("保存失败，“数据校验关系”不允许为空。", "ReportVerifyRuleSaveValidator_5",
                                "tmc-fpm-business"));
                continue;
            }
            /**
             * 1. 维度成员明细关系必须填写
             */
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // An empty member scope is rejected here, before the org check runs, since that check
            // would find no rows to match.
            if (CollectionUtils.isEmpty(entryEntity)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("保存失败，维度成员适用范围不可以为空，请确认后再操作。", "ReportVerifyRuleSaveValidator_2",
                                "tmc-fpm-business"));
                continue;
            }
            // Rows without a dimension are skipped; the org dimension is recognised by the number
            // of the linked dimension record, not by its name.
            boolean hasOrg = entryEntity.stream().map(item -> item.getDynamicObject("dimension"))
                    .filter(Objects::nonNull)
                    .anyMatch(item -> DimsionEnums.ORG.getNumber().equals(item.get("number")));
            /**
             * 2. 维度成员明细关系必须含编报主体
             */
            if (!hasOrg) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("保存失败，维度成员适用范围不可以缺少编报主体。请确认后再操作。", "ReportVerifyRuleSaveValidator_3",
                                "tmc-fpm-business"));
                continue;
            }
        }
    }

    // 校验维度是否含有科目，或维度成员适用范围中的科目已配置成员
    private boolean handleCheckDimensionContainSubject(DynamicObject dataEntity) {
        boolean checkDimension = false;
        boolean checkedDimension = false;
        // The checked and check dimensions are JSON tags parsed into ReportVerifyRuleDimension
        // lists and matched on dimension name against the subject dimension's name; an empty or
        // missing tag leaves its flag false.
        String checkedDimensionJson = (String) dataEntity.get("checkeddimensionvalue_tag");
        if (EmptyUtil.isNotEmpty(checkedDimensionJson)) {
            List<ReportVerifyRuleDimension> reportVerifyRuleDimensionParams = JSON.parseArray(checkedDimensionJson, ReportVerifyRuleDimension.class);
            if (!CollectionUtils.isEmpty(reportVerifyRuleDimensionParams)) {
                checkedDimension = reportVerifyRuleDimensionParams.stream().map(ReportVerifyRuleDimension::getDimensionName).anyMatch(item -> item.equals(DimsionEnums.SUBJECT.getName()));
            }
        }
        String checkDimensionJson = (String) dataEntity.get("checkdimensionvalue_tag");
        if (EmptyUtil.isNotEmpty(checkDimensionJson)) {
            List<ReportVerifyRuleDimension> reportVerifyRuleDimensionParams = JSON.parseArray(checkDimensionJson, ReportVerifyRuleDimension.class);
            if (!CollectionUtils.isEmpty(reportVerifyRuleDimensionParams)) {
                checkDimension = reportVerifyRuleDimensionParams.stream().map(ReportVerifyRuleDimension::getDimensionName).anyMatch(item -> item.equals(DimsionEnums.SUBJECT.getName()));
            }
        }
        // When both sides name the subject dimension the rule passes without looking at the member
        // scope.
        boolean result = checkDimension && checkedDimension;
        if (result){
            return true;
        }
        DynamicObjectCollection dimList = dataEntity.getDynamicObjectCollection("entryentity");
        // Otherwise the member scope must exist and contain a subject row, or the rule fails.
        if (CollectionUtils.isEmpty(dimList)){
            return false;
        }
        result = dimList.stream().map(item -> item.getDynamicObject("dimension")).filter(Objects::nonNull).anyMatch(item -> DimsionEnums.SUBJECT.getNumber().equals(item.get("number")));
        if (!result){
            return false;
        }
        // Each subject row overwrites result, so only the last one decides: with two subject rows,
        // the first with members and the second without, the result is false.
        for (DynamicObject entry : dimList) {
            DynamicObject dynamicObject = entry.getDynamicObject("dimension");
            if (Objects.nonNull(dynamicObject) && DimsionEnums.SUBJECT.getNumber().equals(dynamicObject.get("number"))) {
                // 科目维度需要配置成员
                result = !CollectionUtils.isEmpty(entry.getDynamicObjectCollection("mulmembers"));
            }
        }
        return result;
    }

    /**
     * Only between-table rules are limited, to at most one report type; an empty selection passes,
     * as does any other or unrecognised check type.
     */
    private boolean handleCheckReportType(DynamicObject dataEntity) {
        ReportVerifyCheckTypeEnum checkType = ReportVerifyCheckTypeEnum.getByCode(dataEntity.getString("checktype"));
        DynamicObjectCollection reportType = dataEntity.getDynamicObjectCollection("reporttype");
        if (Objects.nonNull(checkType) && ReportVerifyCheckTypeEnum.BETWEEN_TABLE == checkType) {
            return reportType.size() <= 1;
        }
        return true;
    }

    /**
     * A between-table rule must reference a checked report type; other or unrecognised check types
     * pass.
     */
    private boolean validateCheckedReportTypeIfNeed(DynamicObject dataEntity) {
        ReportVerifyCheckTypeEnum checkType = ReportVerifyCheckTypeEnum.getByCode(dataEntity.getString("checktype"));
        if (Objects.nonNull(checkType) && ReportVerifyCheckTypeEnum.BETWEEN_TABLE == checkType) {
            DynamicObject checkedReportTypeDy = dataEntity.getDynamicObject("checkedreporttype");
            return Objects.nonNull(checkedReportTypeDy);
        }
        return true;
    }
}
