/*
 * Holds the vertices of a dependency graph, one node per value.
 */
package kd.tmc.fpm.business.spread.formula;

import java.util.Map;

import kd.tmc.fpm.business.spread.formula.impl.DAGNode;

public interface IDAGManager<T> {

    /**
     * The node of the value, created and added on first request.
     */
    DAGNode<T> get(T val);

    Map<T, DAGNode<T>> getVertexMap();
}
