/*
 * An edge of a dependency graph, pointing at the node its owner depends on.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;

public class DAGEdge<T> implements Serializable {

    private DAGNode<T> target;

    public DAGEdge(DAGNode<T> target) {
        this.target = target;
    }

    public DAGNode<T> getTarget() {
        return target;
    }
}
