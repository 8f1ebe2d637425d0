/*
 * Runs the inspection compare handlers as a chain over a context built by hand, then reads the
 * result and the error list the chain leaves on that context. One test fills the context with
 * report 800 of report.json, system 7 and per-row execution totals keyed by row id, so the bottom
 * compare step has amounts to check. The other test passes a fresh context to show that both steps
 * do nothing when there are no matched rows.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.enums.InspectionCompareType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import launcher.Launcher;

class InspectCompareHandlersTest {

    /**
     * Builds the execution-total entry for one row from the row's id, the fixed second argument
     * 7L, and lock and actual totals parsed from strings, so each keeps the scale it was written
     * with ("5.00" has scale 2).
     */
    private static ControlAmountCache.AmountInfo amounts(ReportData data, String lock, String act) {
        ControlAmountCache.AmountInfo info = new ControlAmountCache.AmountInfo(data.getId(), 7L);
        info.setLockDiffAmt(new BigDecimal(lock));
        info.setActDiffAmt(new BigDecimal(act));
        return info;
    }

    /** Job 119: rows whose stored lock/actual amounts differ from their execution records' totals are reported;
     * the chain goes on through the related-amount step. */
    @Test
    void bottomAmountsAreCompared() throws Exception {
        Store.clear();
        Launcher.load(IOUtils.toString(getClass().getResourceAsStream("/kd/tmc/fpm/business/spread/report.json"), StandardCharsets.UTF_8));
        List<ReportData> rows = FpmServiceFactory.getBizService(IReportRepository.class).loadReport(800L).getReportDataList();
        InspectChainContext context = new InspectChainContext();
        context.setSystem(FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(7L));
        context.setMatchedReportDataList(new ArrayList<>(rows));
        Map<Long, ControlAmountCache.AmountInfo> totals = new HashMap<>();
        // 8001 holds lock 10 and actual 20; 8002 lock 0 and actual 5
        totals.put(8001L, amounts(rows.get(0), "10", "25.5"));
        totals.put(8002L, amounts(rows.get(1), "0", "5.00"));
        context.setAmountInfoMap(totals);

        // The bottom step runs first, then the related-amount step, over the same context.
        new InspectHandlerChain(List.of(new BottomCompareHandler(), new RelateCompareHandler())).doHandle(context);

        assertEquals(InspectionExecResult.EXCEPTION, context.getExecResult());
        // Only 8001's actual amount differs, 20 stored against 25.5 in total. Its lock 10 equals
        // 10, and 8002's 5 against 5.00 raises nothing, so the comparison goes by value, not by
        // scale.
        assertEquals(List.of("8001 计划表" + InspectionCompareType.ACTUAL_OCCUPY.getDesc() + "额度20；执行记录合计额度25.5。"), context.getRawErrorInfoList().stream()
                .map(e -> e.getReportData().getId() + " " + e.getErrorInfo()).collect(Collectors.toList()));
    }

    /** A context without matched rows is passed over by every step. */
    @Test
    void emptyContextIsSkipped() {
        InspectChainContext context = new InspectChainContext();
        new InspectHandlerChain(List.of(new BottomCompareHandler(), new RelateCompareHandler())).doHandle(context);
        // No step sets a result on an empty context, and the error list is an empty list rather
        // than null.
        assertNull(context.getExecResult());
        assertEquals(0, context.getRawErrorInfoList().size());
    }
}
