/*
 * Base of the inspection compare steps. A step compares the context's data, records what differs
 * and hands the context on along the chain; a context without matched report data is skipped.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

public abstract class AbstractCompareHandler {

    public abstract void doHandle(InspectChainContext context, InspectHandlerChain chain);

    protected boolean isSkip(InspectChainContext context) {
        return context.getMatchedReportDataList() == null || context.getMatchedReportDataList().isEmpty();
    }
}
