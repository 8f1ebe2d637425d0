/*
 * Visits the nodes of a dependency graph so that each node comes after the nodes it depends on,
 * telling every listener about each node reached. It remembers what it has visited, so a full
 * pass visits each node once. A node met again while its own dependencies are still being visited
 * closes a cycle and is not followed further.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;

public class DAGVisit<T> implements IDAGVisit<T> {

    private IDAGManager<T> dagManager;

    private List<DAGNodeVisitListener<T>> listeners = new ArrayList<>(2);

    private Set<DAGNode<T>> visited = new HashSet<>(64);

    public DAGVisit(IDAGManager<T> dagManager) {
        this.dagManager = dagManager;
    }

    @Override
    public void addNodeVisitListener(DAGNodeVisitListener<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void visitNode(DAGNode<T> node, boolean revisit) {
        if (revisit) {
            visited.clear();
        }
        visitAfterDependencies(node, null, visited, new HashSet<>());
    }

    @Override
    public void orderVisitNode(DAGNode<T> changeNode) {
        // Every node depending on the changed one, directly or through others.
        Set<DAGNode<T>> affected = new LinkedHashSet<>();
        Deque<DAGNode<T>> queue = new ArrayDeque<>(changeNode.getDependents());
        while (!queue.isEmpty()) {
            DAGNode<T> node = queue.poll();
            if (node != changeNode && affected.add(node)) {
                queue.addAll(node.getDependents());
            }
        }
        Set<DAGNode<T>> done = new HashSet<>(affected.size());
        for (DAGNode<T> node : affected) {
            visitAfterDependencies(node, affected, done, new HashSet<>());
        }
    }

    /**
     * Depth first: the node's dependencies inside scope (all when scope is null) are visited
     * before the node itself.
     */
    private void visitAfterDependencies(DAGNode<T> node, Set<DAGNode<T>> scope, Set<DAGNode<T>> done, Set<DAGNode<T>> onPath) {
        if (done.contains(node) || !onPath.add(node)) {
            return;
        }
        for (DAGEdge<T> edge : node.getEdges()) {
            DAGNode<T> dependency = edge.getTarget();
            if (scope == null || scope.contains(dependency)) {
                visitAfterDependencies(dependency, scope, done, onPath);
            }
        }
        onPath.remove(node);
        done.add(node);
        for (DAGNodeVisitListener<T> listener : listeners) {
            listener.visit(node);
        }
    }

}
