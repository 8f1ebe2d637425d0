/*
 * Evaluates a calculation formula (the expression of a CRCondition, e.g. "amount*rate") on a
 * source row: each source field named in it is bound to the row's value (numbers as decimals,
 * an empty number as zero).
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.CRCondition;
import kd.bos.formula.FormulaEngine;
import kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse;

/**
 * 计算公式取值
 */
public class FormulaExpressParseServiceImpl implements ICondiExpressParse<CRCondition> {

    private final Map<String, DynamicProperty> fldProperties;

    public FormulaExpressParseServiceImpl(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    @Override
    public Object parse(DynamicObject bill, CRCondition express) {
        if (express == null || express.getExpression() == null || express.getExpression().trim().isEmpty()) {
            return null;
        }
        Map<String, Object> variables = new HashMap<>(fldProperties.size() * 2);
        for (String propName : fldProperties.keySet()) {
            Object value = bill.get(propName);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            variables.put(propName, value instanceof Number ? new BigDecimal(value.toString()) : (value == null ? BigDecimal.ZERO : value));
        }
        // 字段名中的点换为下划线（数字中的小数点不变）
        String formula = express.getExpression().replaceAll("([A-Za-z_][A-Za-z0-9_]*)\\.([A-Za-z_])", "$1_$2");
        return FormulaEngine.execExcelFormula(FormulaEngine.parseFormula(formula), variables);
    }
}
