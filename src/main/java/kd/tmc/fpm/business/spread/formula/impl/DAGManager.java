/*
 * Keeps the nodes of a dependency graph by value, in the order they were first requested.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.fpm.business.spread.formula.IDAGManager;

public class DAGManager<T> implements IDAGManager<T>, Serializable {

    private Map<T, DAGNode<T>> vertexMap = new LinkedHashMap<>(64);

    @Override
    public DAGNode<T> get(T val) {
        return vertexMap.computeIfAbsent(val, DAGNode::new);
    }

    @Override
    public Map<T, DAGNode<T>> getVertexMap() {
        return vertexMap;
    }
}
