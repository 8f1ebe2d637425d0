/*
 * Told about each node a DAG visit reaches, in dependency order.
 */
package kd.tmc.fpm.business.spread.formula.impl;

public interface DAGNodeVisitListener<T> {

    void visit(DAGNode<T> node);
}
