/*
 * Checks the option variables of a scheduled operation that generates fixed income and expense
 * records, and adds an error to every selected entity when a variable is missing or malformed. The
 * day range is checked first, and a missing or non-integer value ends validation at once. When no
 * template id variable is given, the enabled records among the selected bills are loaded from
 * fpm_cronplanmaintain, and their ids are written back into that same variable. Each bill is then
 * matched against that list. A template id variable that is given is checked only for its format.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CronPlanCollectGenerateBillValidate extends AbstractTmcBizOppValidator {

    private static final Log LOGGER = LogFactory.getLog(CronPlanCollectGenerateBillValidate.class);

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        OperateOption option = getOption();

        // 校验参数-生成日期范围
        String days = option.getVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS");
        // A missing days value rejects every entity and returns before the template checks.
        if (StringUtils.isEmpty(days)) {
            for (ExtendedDataEntity entity : dataEntity) {
                addErrorMessage(entity, ResManager.loadKDString("传入生成固定收支的日期范围不能为空。",
                        "CronPlanCollectGenerateBillValidate_0", "tmc-fpm-business", new Object[0]));
            }

            return;
        } else {
            try {
                int day = Integer.parseInt(days);
                // Accepts 1 to 998 inclusive, so "0" and "999" are rejected; unlike a parse
                // failure, an out-of-range value does not return, so the template checks still run
                // and may add further errors.
                if (day < 1 || day > 998) {
                    for (ExtendedDataEntity entity : dataEntity) {
                        addErrorMessage(entity, ResManager.loadKDString(
                                "传入生成固定收支的日期范围应为（0，999）整数。",
                                "CronPlanCollectGenerateBillValidate_1", "tmc-fpm-business", new Object[0]));
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e);

                // Reached for text such as "7d", or for a number beyond int range such as
                // "3000000000", which parseInt cannot convert.
                for (ExtendedDataEntity entity : dataEntity) {
                    addErrorMessage(entity, ResManager.loadKDString(
                            "传入生成固定收支的日期范围应为整数。",
                            "CronPlanCollectGenerateBillValidate_2", "tmc-fpm-business", new Object[0]));
                }

                return;
            }
        }

        // 校验参数-固定收支模板
        String variableValue = option.getVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID");
        if (StringUtils.isEmpty(variableValue)) {
            String selectFields = String.join(",", "id", "enable");
            // The filter uses the primary keys of the selected bills, so only those records are
            // loaded, and the enabled ones among them become the template list.
            QFilter qFilter = new QFilter("id", "in",
                    Arrays.stream(dataEntity).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet()));

            DynamicObject[] load = TmcDataServiceHelper.load(
                    "fpm_cronplanmaintain", selectFields, new QFilter[]{qFilter});

            String collect = Arrays.stream(load).filter(dy -> dy.getBoolean("enable"))
                    .map(DataEntityBase::getPkValue)
                    .filter(EmptyUtil::isNoEmpty)
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));

            // The joined ids fill the option variable for the rest of the operation; for example,
            // enabled records 11 and 12 give "11,12".
            option.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", collect);
            for (ExtendedDataEntity entity : dataEntity) {
                String billNo = entity.getBillNo();
                // A bill is rejected when its id is not one of the comma-separated ids in the
                // joined id text.
                if (!Arrays.asList(collect.split(",")).contains(String.valueOf(entity.getBillPkId()))) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("模板:%1$s不可用",
                            "CronPlanCollectGenerateBillValidate_3", "tmc-fpm-business", new Object[0]), billNo));
                }
            }

            return;
        } else {
            String[] split = variableValue.split(",");
            try {
                // 仅校验每一项能否转换为长整型
                Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList());
            } catch (Exception e) {
                LOGGER.error(e);

                for (ExtendedDataEntity entity : dataEntity) {
                    addErrorMessage(entity, ResManager.loadKDString(
                            "传入生成固定收支的模板id必须为以逗号分隔的整型字符串。",
                            "CronPlanCollectGenerateBillValidate_4", "tmc-fpm-business", new Object[0]));
                }
            }
        }
    }
}
