/*
 * Checks one match result against the detail-control settings of the control strategy for the
 * matched report row, and records any failure as a MatchException on the ValidateResult instead of
 * throwing. doContinueValidate reads the row's org and subject values, resolves the strategy
 * through the shared ControlContext, and passes the strategy's DetailControlInfo to doCheck.
 * doCheck first requires every optional dimension for the subject to appear among the match's
 * dimension ids after the first four. It then requires the subject's detail dimensions to be found
 * in the matched-detail bitmap. Each failing step sets the exception and returns, so at most one
 * error is recorded per call, and message text is built only on failure.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class MatchResultDetailControlValidator extends MatchResultCheckValidator{

    /**
     * Read once from the ControlContext when the validator is constructed, by either constructor.
     */
    private ControlStrategyDetailControlInfo controlStrategyDetailControlInfo;

    public MatchResultDetailControlValidator(ControlContext controlContext) {
        super(controlContext);
        this.controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
    }

    public MatchResultDetailControlValidator(AbstractMatchValidator abstractMatchValidator) {
        super(abstractMatchValidator);
        // Reads the controlContext field that the superclass constructor has just set, so super
        // must run first.
        this.controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
    }

    /**
     * 根据匹配结果 查找控制策略信息
     *  1、如果是按项目控制，则根据表体的科目维度 来看明细控制是否开启
     *      1.1 如果没有开启，则不做控制
     *      1.2 如果开启了，则进入下一步
     *  2、根据可选维度（可能没开启）和必填维度（一定要开启）来看是否覆盖所有的待选明细维度中
     */
    @Override
    ValidateResult doContinueValidate(ValidateResult validateResult) {
        // 此测控制提交 和 申请如果需要做明细控制，则只有在强控下，占用时会进行明细扩展，非强控时不需要
        if (!this.controlContext.isCheckDetailControl() && !this.controlContext.getPlanExecuteOpType().isOccupy()) {
            // Detail control is skipped only when the context asks for no detail check and the
            // operation is also not an occupy; either condition alone is enough to continue.
            return validateResult;
        }
        MatchResult matchResult = validateResult.getMatchResult();
        ReportData reportData = matchResult.getReportData();
        // Both start at 0L and keep that value if the row has no org or subject dimension; the
        // strategy lookup and doCheck then run with 0L.
        Long reportOrgId = 0L;
        Long subjectId = 0L;
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dataDimValList = reportData.getDimValList();
        // dimList and dataDimValList are parallel, so the value for dimension i is at index i of
        // the value list, cast to Long for org and subject dims. The loop stops early once
        // EmptyUtil treats both ids as non-empty.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.getDimType().isOrgDim()) {
                reportOrgId = (Long) dataDimValList.get(i);
            }
            if (templateDim.getDimType().isSubjectDim()) {
                subjectId = (Long) dataDimValList.get(i);
            }
            if (EmptyUtil.isNoEmpty(reportOrgId) && EmptyUtil.isNoEmpty(subjectId)) {
                break;
            }
        }

        // The strategy is found by the rule's system, the report type and the org found above; a
        // strategy without detail-control info lets the result pass unchanged.
        ControlStrategy controlStrategy = controlContext.getControlStrategy(matchResult.getMatchRule().getSystemId(), matchResult.getReportTypeId(), reportOrgId);
        DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlStrategy);
        if (EmptyUtil.isEmpty(detailControlInfo)) {
            return validateResult;
        }

        // doCheck only writes into validateResult, and the same object is returned whether or not
        // an exception was set.
        doCheck(detailControlInfo, validateResult, subjectId);
        return validateResult;
    }

    /**
     * Runs the optional-dimension check before the detail-dimension check; a match missing both is
     * reported only with MATCH_OTIONAL_CONTROL.
     */
    private void doCheck(DetailControlInfo detailControlInfo, ValidateResult validateResult, Long subjectId){
        MatchResult matchResult = validateResult.getMatchResult();
        // 看可选维度是否在匹配维度范围内（已开启的维度）
        // 看必填维度是否在预算匹配到的维度信息中
        Set<Long> optionalDims = detailControlInfo.getOptionalDimIds(subjectId);
        Long systemId = matchResult.getMatchRule().getSystemId();
        FundPlanSystem system = controlContext.getSystem(systemId);
        if (EmptyUtil.isNoEmpty(optionalDims)){
            // Copied into a mutable set because covered ids are removed from it below; whatever
            // remains is the set of optional dimensions the match did not cover.
            Set<Long> opDims = new HashSet<>(optionalDims);
            DimensionInfoBean dimensionInfoBean = matchResult.getDimensionInfoBean();
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            // 错误信息
            Supplier<String> errorMsg = ()->{
                // Lists names of main dimensions whose ids are still in opDims, so the message
                // names all optional dims before the removal step and only the uncovered ones
                // after it.
                String optionalDimName = system.getMainDimList().stream().filter(dim -> opDims.contains(dim.getId())).map(Dimension::getName).collect(Collectors.joining(","));
                // 业务单据“单据号”体系“体系名”控制策略“策略名”匹配到的科目为按明细项控，但匹配不到可选维度“维度”。
                ControlStrategy controlStrategy = detailControlInfo.getControlStrategy();
                return String.format(ResManager.loadKDString("业务单据“%1$s”体系“%2$s”控制策略“%3$s”匹配到的科目为按明细项控，但匹配不到可选维度“%4$s”。",
                        "MatchInfoReportDataSelectorControlExecuteStrategy_0", "tmc-fpm-business", new Object[0]), matchResult.getBillBizInfo().getBillNo(), system.getName(), controlStrategy.getName(), optionalDimName);
            };
            // With four or fewer ids there is nothing from index 4 onward to compare, so every
            // optional dimension counts as unmatched and all of them are named.
            if (dimensionIdList.size() <= 4) {
                // 未匹配到可选维度
                validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_OTIONAL_CONTROL));
                return;
            }

            // Example: optional dims {A, B} and ids [p, q, r, s, A] leave {B}, so the check fails
            // naming only B; ids [p, q, r, s, A, B] empty the set and the check moves on.
            dimensionIdList.subList(4, dimensionIdList.size()).forEach(opDims::remove);
            if (EmptyUtil.isNoEmpty(opDims)) {
                // 未匹配到可选维度
                validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_OTIONAL_CONTROL));
                return;
            }
        }

        Set<Long> detailDimIds = detailControlInfo.getDetailDimIds(subjectId);
        // No detail dimensions configured for this subject means no further requirement.
        if (EmptyUtil.isEmpty(detailDimIds)) {
            return;
        }

        Supplier<String> errorMsg = ()->{
            // 如果匹配不到所有的明细维度 则要进入明细扩展界面
            String optionalDimName = system.getDetailDimList().stream().filter(dim -> detailDimIds.contains(dim.getId())).map(Dimension::getName).collect(Collectors.joining(","));
            // 业务单据“单据号”体系“体系名”控制策略“策略名”匹配到的科目为按明细项控，但匹配不上所有按明细项控的明细维度“维度”。
            ControlStrategy controlStrategy = detailControlInfo.getControlStrategy();
            return String.format(ResManager.loadKDString("业务单据“%1$s”体系“%2$s”控制策略“%3$s”匹配到的科目为按明细项控，但匹配不上所有按明细项控的明细维度“%4$s”。",
                    "MatchInfoReportDataSelectorControlExecuteStrategy_1", "tmc-fpm-business", new Object[0]), matchResult.getBillBizInfo().getBillNo(), system.getName(), controlStrategy.getName(), optionalDimName);
        };

        // Without matched detail there is nothing to compare the required detail dimensions
        // against, so the match fails outright.
        if(!matchResult.isMatchedDetail()){
            // 如果不需要匹配明细 则直接抛出异常 因为可选维度匹配一定能匹配到的
            validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_DETAIL_CONTROL));
            return;
        }
        // 先找明细维度 判断必填维度是否是明细维度的子集
        BitMap<Long, Long> detailDimBitMap = matchResult.getMatchedDetailDim();

        // Looks up the required detail dimension ids in the matched-detail bitmap; an empty answer
        // counts as a failed match.
        List<Long> list = detailDimBitMap.findList(detailDimIds);
        if (EmptyUtil.isEmpty(list)){
            // 对照不上
            validateResult.setMatchException(new MatchException(errorMsg.get(), MatchException.MatchErrorType.MATCH_DETAIL_CONTROL));
        }
    }
}
