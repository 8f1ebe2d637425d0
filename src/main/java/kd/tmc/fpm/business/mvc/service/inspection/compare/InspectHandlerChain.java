/*
 * Chain of inspection compare steps: each doHandle call runs the next step, which in turn hands
 * the context back to the chain; after the last step the chain ends.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.List;

public class InspectHandlerChain {

    private final List<AbstractCompareHandler> handlerList;

    private int position;

    public InspectHandlerChain(List<AbstractCompareHandler> handlerList) {
        this.handlerList = handlerList;
    }

    public void doHandle(InspectChainContext context) {
        if (position >= handlerList.size()) {
            return;
        }
        AbstractCompareHandler handler = handlerList.get(position++);
        handler.doHandle(context, this);
    }
}
