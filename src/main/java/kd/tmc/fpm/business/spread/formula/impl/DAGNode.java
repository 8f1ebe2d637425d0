/*
 * A vertex of a dependency graph holding one value. Its edges point at the nodes it depends on
 * (the operands of its formula); it also knows the nodes that depend on it, so a change can be
 * followed upward.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DAGNode<T> implements Serializable {

    private T val;

    private List<DAGEdge<T>> edges = new ArrayList<>(4);

    private Set<DAGNode<T>> dependents = new LinkedHashSet<>(4);

    public DAGNode(T val) {
        this.val = val;
    }

    public T getVal() {
        return val;
    }

    /**
     * Adds a dependency of this node and records this node as a dependent of the edge's target.
     */
    public void addEdge(DAGEdge<T> edge) {
        edges.add(edge);
        edge.getTarget().dependents.add(this);
    }

    public List<DAGEdge<T>> getEdges() {
        return edges;
    }

    public Set<DAGNode<T>> getDependents() {
        return dependents;
    }
}
