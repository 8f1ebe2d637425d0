/*
 * Chain step that checks whether each matched report data row's stored lock and actual amounts
 * equal the totals in the context's amount info map, keyed by report data ID. Rows without a map
 * entry are not checked. Any mismatch sets the context result to EXCEPTION and adds one raw error
 * per differing amount, with a localized message showing both figures. The next handler in the
 * chain is always invoked, whether or not this step was skipped.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.InspectionCompareType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class BottomCompareHandler extends AbstractCompareHandler {

    @Override
    public void doHandle(InspectChainContext context, InspectHandlerChain chain) {
        // A skip bypasses only the comparison; the chain call below still runs.
        if (!isSkip(context)) {
            doCompare(context);
        }
        chain.doHandle(context);
    }

    private void doCompare(InspectChainContext context) {
        List<ReportData> matchedList = context.getMatchedReportDataList();
        for (ReportData matchedRD : matchedList) {
            Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = context.getAmountInfoMap();
            // Rows with no amount info have nothing to compare against and are passed over rather
            // than treated as mismatches.
            if (!amountInfoMap.containsKey(matchedRD.getId())) {
                continue;
            }
            doCompareAndRecord(matchedRD, context);
        }
    }

    private void doCompareAndRecord(ReportData matchedRD, InspectChainContext context) {
        ControlAmountCache.AmountInfo amountInfo = context.getAmountInfoMap().get(matchedRD.getId());

        // compareTo is used instead of equals, so values that differ only in scale, such as 100.0
        // and 100.00, count as equal.
        boolean lockAmtIsEq = amountInfo.getLockDiffAmt().compareTo(matchedRD.getLockAmt()) == 0;
        boolean actAmtIsEq = amountInfo.getActDiffAmt().compareTo(matchedRD.getActAmt()) == 0;

        if (lockAmtIsEq && actAmtIsEq) {
            return;
        }

        // This class only ever sets the result to EXCEPTION and never resets it, so one
        // mismatching row marks the whole inspection.
        context.setExecResult(InspectionExecResult.EXCEPTION);

        // Lock and actual amounts are checked independently; a row that differs in both produces
        // two error entries.
        if (!lockAmtIsEq) {
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(matchedRD, getErrorInfo(InspectionCompareType.PRE_OCCUPY, matchedRD, amountInfo)));
        }
        if (!actAmtIsEq) {
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(matchedRD, getErrorInfo(InspectionCompareType.ACTUAL_OCCUPY, matchedRD, amountInfo)));
        }
    }

    private String getErrorInfo(InspectionCompareType compareType, ReportData matchedRD, ControlAmountCache.AmountInfo amountInfo) {
        String compareTypeDesc = Objects.isNull(compareType) ? null : compareType.getDesc();
        // Both amounts are rounded to 12 decimals with HALF_EVEN, stripped of trailing zeros and
        // printed without an exponent; for example, 1500.5 prints as 1500.5 and 1E+3 prints as
        // 1000.
        if (InspectionCompareType.PRE_OCCUPY == compareType) {
            return String.format(ResManager.loadKDString("计划表%1$s额度%2$s；执行记录合计额度%3$s。",
                    "AmountConsistencyInspectService_0", "tmc-fpm-business", new Object[0]),
                    compareTypeDesc,
                    matchedRD.getLockAmt().setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString(),
                    amountInfo.getLockDiffAmt().setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString());
        }
        // Any type other than PRE_OCCUPY, including ACTUAL_OCCUPY, reports the actual amounts with
        // the same message key.
        return String.format(ResManager.loadKDString("计划表%1$s额度%2$s；执行记录合计额度%3$s。",
                "AmountConsistencyInspectService_0", "tmc-fpm-business", new Object[0]),
                compareTypeDesc,
                matchedRD.getActAmt().setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString(),
                amountInfo.getActDiffAmt().setScale(12, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString());
    }
}
