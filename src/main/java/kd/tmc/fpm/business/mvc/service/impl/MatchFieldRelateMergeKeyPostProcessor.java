/*
 * Cleans the control parameter list in place and groups parameters whose dimension match
 * signatures are equal, running as a post-processor with order -80. One iterator pass removes
 * parameters that have no bill info, no business properties, or a system the context does not
 * know. The same pass drops property entries whose business property is null and turns null values
 * into empty strings. It also adds each system's plan-amount dimension to the match info's skip
 * set. Then it uses the signature to make the first parameter per signature the merge target and
 * gives later ones that target's unique id as merge key. Finally the targets are stored in the
 * context's merge map, keyed by unique id.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.BillDimensionMatchInfo;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 *  找到维度匹配签名相同的那些控制参数，设置合并键：
 *  首个出现的控制参数作为合并目标，其后出现的控制参数的合并键为首个控制参数的唯一id
 */
public class MatchFieldRelateMergeKeyPostProcessor implements IControlExecuteParamPostProcessor {

    public static final Log logger = LogFactory.getLog(MatchFieldRelateMergeKeyPostProcessor.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // 过滤前的条数
        int paramSize = controlExecuteParamList.size();
        // An explicit iterator is used so that iterator.remove can drop entries during the loop;
        // removing through the list itself while iterating would break the iteration.
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        // key 是体系id
        Map<Long, Set<Long>> systemSkipDims = new HashMap<>(8);
        // key 是签名 string， value是 合并键
        Map<String, String> signMap = new HashMap<>(256);
        while (iterator.hasNext()) {
            ControlExecuteParam next = iterator.next();
            BillBizInfo billBizInfo = next.getBillBizInfo();
            if (Objects.isNull(billBizInfo)) {
                iterator.remove();
                continue;
            }

            List<BizProps> bizProps = billBizInfo.getBizProps();
            if (EmptyUtil.isEmpty(bizProps)) {
                iterator.remove();
                continue;
            }
            // 过滤掉业务属性为null的属性
            List<BizProps> bizPropsList = bizProps.stream()
                    .filter(bizProp -> Objects.nonNull(bizProp.getBizProp()))
                    .peek(bizProp -> {
                        // 当前值为空，给他初始化成 空格式的。
                        if (Objects.isNull(bizProp.getValue())) {
                            bizProp.setValue("");
                        }
                    }).collect(Collectors.toList());
            // The filtered list replaces the bill's properties, so later code never sees a null
            // business property or a null value.
            billBizInfo.setBizProps(bizPropsList);

            BillDimensionMatchInfo billDimensionMatchInfo = next.getBillDimensionMatchInfo();
            Long systemId = next.getSystemId();
            FundPlanSystem system = controlContext.getSystem(systemId);
            if (Objects.isNull(system)) {
                iterator.remove();
                continue;
            }
            // The skip set is built once per system id and reused for every later parameter of
            // that system; it holds only the id of the system's PLAN_AMOUNT detail dimension.
            Set<Long> skipDims = systemSkipDims.computeIfAbsent(systemId, k -> {
                // 存放跳过维度不考虑
                Set<Long> skip = new HashSet<>(4);
                Dimension dimension = system.getDetailDimensionByDetailType(DetailDimType.PLAN_AMOUNT);
                // 匹配信息需要排除 规划金额 维度
                skip.add(dimension.getId());
                return skip;
            });
            // The skip ids are added to the match info before its signature is read.
            skipDims.forEach(billDimensionMatchInfo::addSkipDimId);
            String sign = billDimensionMatchInfo.getSign();
            // An empty result means the signature is new. For example, parameters P1, P2 and P3
            // with signatures A, A and B make P1 and P3 targets, while P2 gets P1's unique id as
            // its merge key.
            String mergeKey = signMap.getOrDefault(sign, "");
            if (EmptyUtil.isEmpty(mergeKey)) {
                signMap.put(sign, next.getUniqueId());
            } else {
                next.setMergeKey(mergeKey);
            }
        }
        // 合并键为空的控制参数作为合并目标，构建一个map，key是唯一id
        Map<String, ControlExecuteParam> controlExecuteParamMap = controlExecuteParamList.stream()
                .filter(controlExecuteParam -> EmptyUtil.isEmpty(controlExecuteParam.getMergeKey())).collect(Collectors.toMap(ControlExecuteParam::getUniqueId, Function.identity(), (a, b) -> a));
        controlContext.setControlExecuteParamMergeMap(controlExecuteParamMap);
        // Logs only when the pass removed parameters, giving the sizes before and after.
        if (paramSize > controlExecuteParamList.size()) {
            logger.info("filterMatchField校验：原长度{}, 校验后长度:{}", paramSize, controlExecuteParamList.size());
        }
    }

    @Override
    public int getOrder() {
        return -80;
    }
}
