/*
 * Builds the parameter object that sends one source bill, read through one matching rule, to plan
 * control execution. createControlMatchParam fills in the bill identity and the service fields.
 * getBizProps reads every field mapped by the rule through assemblyBizInfo, and
 * setAmountFieldIfNeed then picks one amount field from the control action timing. Rule field
 * names may carry an entry prefix such as "entry.". The prefix is removed before the bill is read,
 * and a relation map gives the prefixed name back for the reported property.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

public class AssemblyBizPropHelper {
    /**
     * Reads one field from the bill and returns it as a one-element list, or null when the bill or
     * the property name is empty; callers skip null. The bill is read with the bare name, but the
     * BizProps records the rule's original name taken from relationMapping, so rule field
     * "entry.org" is read as "org" and reported as "entry.org".
     */
    private static List<BizProps> assemblyBizInfo(DynamicObject sourceBill, String billProp, MatchPropType propType, Map<String, String> relationMapping) {
        if (EmptyUtil.isEmpty(sourceBill) || EmptyUtil.isEmpty(billProp)) {
            return null;
        }
        List<BizProps> bizPropsLst = new ArrayList<>(10);
        BizProps bizProps = new BizProps();
        String tureProp = relationMapping.get(billProp);
        bizProps.setBizProp(tureProp);
        Long baseDataId = null;
        try {
            Object value = sourceBill.get(billProp);
            if (value instanceof DynamicObject) {
                if (Objects.isNull(propType)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s字段未配置匹配属性，无法执行取数规则。", "AssemblyBizPropHelper_1", "tmc-fpm-business", new Object[0]), bizProps.getBizProp()));
                }
                // A base data value is reduced to the string of the property named by the match
                // type, and its id is kept as well, so both the matched text and the record id
                // travel on.
                DynamicObject baseData = (DynamicObject) value;
                value = baseData.getString(propType.getProp());
                baseDataId = baseData.getLong("id");
            } else if (value instanceof Date) {
                // A date becomes text in year-month-day hour:minute:second form, and localized
                // text becomes its current-locale value; any other value passes through unchanged.
                value = DateUtils.formatString((Date) value, "yyyy-MM-dd HH:mm:ss");
            } else if (value instanceof OrmLocaleValue) {
                value = ((OrmLocaleValue) value).getLocaleValue();
            }
            // baseDataId stays null unless the field held base data.
            bizProps.setBaseDataId(baseDataId);
            bizProps.setValue(value);
            bizPropsLst.add(bizProps);
        } catch (Exception e) {
            // 取值过程中的任何异常均按字段不存在提示
            throw new KDBizException(String.format(ResManager.loadKDString("找不到属性标识为“%1$s”的字段，无法取值。", "AssemblyBizPropHelper_2", "tmc-fpm-business", new Object[0]), billProp));
        }

        return bizPropsLst;
    }



    /**
     * 组装管控匹配参数(含规则中设置的业务属性)
     *
     * @param bill 源单
     * @param matchRule 匹配规则
     * @param controlContext 管控上下文
     * @return ControlExcuteServiceLogParamDTO
     */
    public static ControlExcuteServiceLogParamDTO createControlMatchParam(
            DynamicObject bill,
            BillMatchRule matchRule,
            ControlContext controlContext) {
        ControlExcuteServiceLogParamDTO executeRecordBizAddParamDTO = new ControlExcuteServiceLogParamDTO();
        // The match rule must be set here first, because setAmountFieldIfNeed later reads it back
        // from this DTO rather than taking it as an argument.
        executeRecordBizAddParamDTO.setMatchRule(matchRule);
        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(bill.getLong("id"));
        billBizInfo.setBillNo(bill.getString("billno"));
        billBizInfo.setEntityType(matchRule.getEntityType());

        String mappingEntryNumber = matchRule.getMappingEntryNumber();
        // For an entry-level rule, the entry id is read through the path "<entry>.id". For
        // example, entry number "entryentity" gives "entryentity.id". Head-level rules leave the
        // entry id unset.
        if (!matchRule.isBillHead()) {
            billBizInfo.setEntryId(bill.getLong(String.format("%s.id", mappingEntryNumber)));
        }

        billBizInfo.setBizProps(getBizProps(bill, matchRule));
        executeRecordBizAddParamDTO.setBillBizInfo(billBizInfo);
        // 服务参数
        executeRecordBizAddParamDTO.setBizOpName(controlContext.getOpName());
        executeRecordBizAddParamDTO.setServiceType(controlContext.getPlanExecuteOpType());
        // A new random id on every call keeps each parameter object distinct, even for the same
        // bill and rule.
        executeRecordBizAddParamDTO.setUniqueId(UUID.randomUUID().toString());
        // 设置获取金额字段
        setAmountFieldIfNeed(controlContext, executeRecordBizAddParamDTO, bill);
        return executeRecordBizAddParamDTO;
    }



    /**
     * 获取业务属性
     * @param bill 源单数据
     * @param matchRule 取数规则
     * @return 业务属性
     */
    private static List<BizProps> getBizProps(DynamicObject bill, BillMatchRule matchRule) {
        // The first loop records, for both the main and the assist property of every mapping, the
        // bare name against the rule name. The second loop reads the main property and then the
        // assist property of each mapping, in mapping order, using the same match type for both.
        String mappingEntryNumber = matchRule.getMappingEntryNumber();
        List<MatchMapping> matchMappings = matchRule.getMappings();
        List<BizProps> bizPropsLst = new ArrayList<>(10);
        Map<String, String> relationMapping = new HashMap<>(16);

        // 建立去除分录前缀的属性与原属性的映射
        for (MatchMapping matchMapping:matchMappings) {
            String bizProp = matchMapping.getBizProp();
            if (EmptyUtil.isNoEmpty(bizProp)) {
                relationMapping.put(bizProp.replace(String.format("%s.", mappingEntryNumber),""), bizProp);
            }

            String assistBizProp = matchMapping.getAssistBizProp();
            if (EmptyUtil.isNoEmpty(assistBizProp)) {
                relationMapping.put(assistBizProp.replace(String.format("%s.", mappingEntryNumber),""), assistBizProp);
            }
        }

        for (MatchMapping matchMapping:matchMappings) {
            MatchPropType propType = matchMapping.getMatchPropType();
            // The prefix is removed only when it matches this rule's mapping entry, so a property
            // of the bill head keeps its name.
            String bizProp = EmptyUtil.isEmpty(matchMapping.getBizProp()) ? null : matchMapping.getBizProp().replace(String.format("%s.", mappingEntryNumber), "");
            List<BizProps> bizProps = assemblyBizInfo(bill, bizProp, propType, relationMapping);
            if (EmptyUtil.isNoEmpty(bizProps)) {
                bizPropsLst.addAll(bizProps);
            }

            // 获取辅助属性
            String assistBizProp = EmptyUtil.isEmpty(matchMapping.getAssistBizProp()) ? null : matchMapping.getAssistBizProp().replace(String.format("%s.", mappingEntryNumber), "");
            List<BizProps> assistBizProps = assemblyBizInfo(bill, assistBizProp, propType, relationMapping);
            if (EmptyUtil.isNoEmpty(assistBizProps)) {
                bizPropsLst.addAll(assistBizProps);
            }
        }

        // Drops null elements. Null lists from assemblyBizInfo were already skipped above.
        return bizPropsLst.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Sets opAmount only when exactly one control action fits the current operation. Without
     * control timing for the rule's system, or without any action list, the DTO is left as it is.
     */
    private static void setAmountFieldIfNeed(ControlContext controlContext, ControlExcuteServiceLogParamDTO executeRecordBizAddParamDTO, DynamicObject bill) {
        BillMatchRule matchRule = executeRecordBizAddParamDTO.getMatchRule();
        ControlTime controlTime = controlContext.getControlTime(matchRule.getSystemId());
        if (EmptyUtil.isEmpty(controlTime)) {
            return;
        }
        // 根据当前业务操作匹配取数对应的金额字段
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        List<ControlActTime> controlActTimeList = controlTime.getControlActTimeList();
        if (EmptyUtil.isEmpty(controlActTimeList)) {
            return;
        }
        List<ControlActTime> controlActTimes;
        String billName = matchRule.getEntityType();
        Function<ControlActTime, String> function;
        String opCode = controlContext.getOpCode();
        // RELEASE and UPDATE keep only the actions for this bill type whose release or update
        // timing names the current op code. The op code "inspect-repair" accepts every such
        // action. The chosen function then decides whether the refund amount field or the update
        // amount field is read.
        switch (planExecuteOpType) {
            case RELEASE:
                controlActTimes = controlTime.getControlActTimeList().stream().filter(Objects::nonNull)
                        .filter(o -> o.getBizBill().equals(billName))
                        .filter(o -> EmptyUtil.isNoEmpty(o.getReleaseActTime()))
                        .filter(o -> ControlActTime.namesOperation(o.getReleaseActTime(), opCode) || Objects.equals("inspect-repair", opCode))
                        .collect(Collectors.toList());
                function = ControlActTime::getFactBackAmtField;
                break;
            case UPDATE:
                controlActTimes = controlTime.getControlActTimeList().stream().filter(Objects::nonNull)
                        .filter(o -> o.getBizBill().equals(billName))
                        .filter(o -> EmptyUtil.isNoEmpty(o.getActUpdateTime()))
                        .filter(o -> ControlActTime.namesOperation(o.getActUpdateTime(), opCode) || Objects.equals("inspect-repair", opCode))
                        .collect(Collectors.toList());
                function = ControlActTime::getAclUpdateAmtField;
                break;
            // INSPECT ignores the op code. It prefers actions with a release timing and reads
            // their refund amount field, and only if none exist does it fall back to actions with
            // an update timing.
            case INSPECT:
                controlActTimes = controlTime.getControlActTimeList().stream().filter(Objects::nonNull)
                        .filter(o -> o.getBizBill().equals(billName))
                        .filter(o -> EmptyUtil.isNoEmpty(o.getReleaseActTime())).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(controlActTimes)) {
                    function = ControlActTime::getFactBackAmtField;
                } else {
                    controlActTimes = controlTime.getControlActTimeList().stream().filter(Objects::nonNull)
                            .filter(o -> o.getBizBill().equals(billName))
                            .filter(o -> EmptyUtil.isNoEmpty(o.getActUpdateTime())).collect(Collectors.toList());
                    function = ControlActTime::getAclUpdateAmtField;
                }
                break;
            default:
                // 其他操作无需获取金额
                return;
        }
        // 仅匹配到唯一动作配置时获取金额
        if (!EmptyUtil.isEmpty(controlActTimes) && controlActTimes.size() == 1) {
            String amountField = function.apply(controlActTimes.get(0));
            // The entry prefix is removed so the amount is read by its bare name, for example
            // "entry.amount" becomes "amount".
            amountField = EmptyUtil.isEmpty(amountField) ? amountField : amountField.replace(String.format("%s.", matchRule.getMappingEntryNumber()), "");
            if (EmptyUtil.isEmpty(amountField)) {
                return;
            }
            try {
                // A field that can't be read ends the call with an error naming the rule number
                // and the field.
                BigDecimal backAmt = bill.getBigDecimal(amountField);
                executeRecordBizAddParamDTO.setOpAmount(backAmt);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("业务取数规则“%1$s”找不到属性标识为“%2$s ”的字段，无法取值。", "AssemblyBizPropHelper_3", "tmc-fpm-business", new Object[0]), matchRule.getNumber(), amountField));
            }
        }
    }
}
