/*
 * Checks the timing settings of a report preparation before saving, adding an error message per
 * entity instead of throwing. Entities with fixed frequency go through checkFixFrequency, which
 * stops at its first failing rule, so at most one message is added. The others only need the
 * controlled-level stop time not to exceed the default stop time.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;

public class ReportPreparationSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the timing and frequency fields read below to the parent's selector, so they are loaded
     * with the entity being validated.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("contrlevelstopreptime");
        selector.add("defaultstopreptime");
        selector.add("isaccreportsubdefine");
        selector.add("fixedfrequency");
        selector.add("fixedfrequencystarttype");
        selector.add("fixedfrequencystartdate");
        selector.add("fixedfrequencyendtype");
        selector.add("fixedfrequencyenddate");
        selector.add("fixedfrequencyendtime");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
                DynamicObject dyObj = extendedDataEntity.getDataEntity();
                boolean fixFrequency = dyObj.getBoolean("fixedfrequency");
                if (fixFrequency) {
                    checkFixFrequency(extendedDataEntity);
                } else {
                    int defaultStopRepTime = dyObj.getInt("defaultstopreptime");
                    int contrLevelStopRepTime = dyObj.getInt("contrlevelstopreptime");
                    boolean accReportSubDefine = dyObj.getBoolean("isaccreportsubdefine");
                    // Equal values pass; for example default 5 with controlled 7 adds the error,
                    // while default 7 with controlled 5 does not.
                    if (defaultStopRepTime < contrLevelStopRepTime) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("受控层级停报时间应小于等于默认停报时间。", "ReportPreparationSaveValidator_0", "tmc-fpm-business"));
                    }
                }

        }
    }

    /**
     * Rules run in order and each failure returns, so a later rule is only checked once the
     * earlier ones pass.
     */
    private void checkFixFrequency(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String fixedFrequencyStartDate = dataEntity.getString("fixedfrequencystartdate");
        String fixedFrequencyEndDate = dataEntity.getString("fixedfrequencyenddate");
        String fixedFrequencyStartType = dataEntity.getString("fixedfrequencystarttype");
        String fixedFrequencyEndType = dataEntity.getString("fixedfrequencyendtype");
        // This start and end month pair is rejected before any day is compared.
        if(Objects.equals(fixedFrequencyStartType, FixedFrequencyType.CURRENT_MONTH.getNumber()) && Objects.equals(fixedFrequencyEndType, FixedFrequencyType.LAST_MONTH.getNumber())){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("期间填报开始月为当月，期间填报结束月不允许为上月，请修改。", "ReportPreparationSaveValidator_5", "tmc-fpm-business"));
            return;
        }
        // Day values are only compared when both ends use the same month type; any other mixed
        // pair passes here with no further checks.
        if(!Objects.equals(fixedFrequencyStartType, fixedFrequencyEndType)){
            return;
        }
        // Dates are stored as strings and compared as integers, so start 20 with end 5 fails; a
        // null or non-numeric value makes parseInt throw.
        if(Integer.parseInt(fixedFrequencyStartDate) > Integer.parseInt(fixedFrequencyEndDate)){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("固定填报“结束时间”应晚于或等于固定填报“开始日期”，请修改。", "ReportPreparationSaveValidator_6", "tmc-fpm-business"));
            return;
        }
        // The controlled-level stop time is only checked against the fixed end time when
        // isaccreportsubdefine is set.
        if(!dataEntity.getBoolean("isaccreportsubdefine")){
            return;
        }
        int subLevelStopTime = dataEntity.getInt("contrlevelstopreptime");
        int endTime = dataEntity.getInt("fixedfrequencyendtime");
        // For example a controlled stop time of 10 against an end time of 8 fails, while equal
        // values pass.
        if(subLevelStopTime > endTime){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("受控层级停报时间应小于等于固定填报结束时间，请修改。", "ReportPreparationSaveValidator_7", "tmc-fpm-business"));
        }
    }

}
