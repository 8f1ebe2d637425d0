/*
 * Works out a value from a bill by an expression of type T (a field tag, a formula condition).
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 条件表达式解析
 */
public interface ICondiExpressParse<T> {

    Object parse(DynamicObject bill, T express) throws Exception;
}
