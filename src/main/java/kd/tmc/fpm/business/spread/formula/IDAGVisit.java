/*
 * Walks a dependency graph in dependency order and tells its listeners about every node reached.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;

public interface IDAGVisit<T> {

    void addNodeVisitListener(DAGNodeVisitListener<T> listener);

    /**
     * Visits the node after everything it depends on. Nodes already visited by this visitor are
     * skipped unless revisit is true.
     */
    void visitNode(DAGNode<T> node, boolean revisit);

    /**
     * Visits every node that depends on the changed node, directly or not, each once and after the
     * affected nodes it depends on. The changed node itself is not visited.
     */
    void orderVisitNode(DAGNode<T> changeNode);
}
