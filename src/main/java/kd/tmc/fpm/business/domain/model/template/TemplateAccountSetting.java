/*
 * How a template treats one subject (account) member: its input type, the formula for formula
 * accounts, the child template it links to and its child settings. buildFormulaInfo turns a summary
 * or formula setting into a Formula over account member ids.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

/**
 * 模板科目设置
 */
public class TemplateAccountSetting implements Serializable {

    private Long accountMemId;

    private ReportInputType inputType;

    //公式, 如 [101]+[102]-[103]
    private String formula;

    //子表模板id
    private Long childTemplateId;

    private List<TemplateAccountSetting> children;

    private static final Pattern FORMULA_TOKEN = Pattern.compile("\\[(\\d+)\\]|(\\d+(?:\\.\\d+)?)|[-+*/()]");

    public Long getAccountMemId() {
        return accountMemId;
    }

    public void setAccountMemId(Long accountMemId) {
        this.accountMemId = accountMemId;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public String getFormula() {
        return formula;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public List<TemplateAccountSetting> getChildren() {
        return children;
    }

    /**
     * The setting's formula with this account on the left. A summary account sums its child
     * accounts; a formula account parses its formula, where "[id]" is an account, a bare number a
     * constant and + - * / ( ) are symbols (other text is ignored). Null for manual input, a summary account without
     * children or a formula account without a formula.
     */
    public Formula buildFormulaInfo() {
        Deque<IFormulaOperator> operator = new LinkedList<>();
        if (inputType == ReportInputType.SUMMARY) {
            if (children == null || children.isEmpty()) {
                return null;
            }
            for (TemplateAccountSetting child : children) {
                if (!operator.isEmpty()) {
                    operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS));
                }
                operator.add(operationVal(String.valueOf(child.getAccountMemId())));
            }
        } else if (inputType == ReportInputType.FORMULA && formula != null && !formula.trim().isEmpty()) {
            Matcher matcher = FORMULA_TOKEN.matcher(formula);
            while (matcher.find()) {
                if (matcher.group(1) != null) {
                    operator.add(operationVal(matcher.group(1)));
                } else if (matcher.group(2) != null) {
                    FormulaOperationVal constant = operationVal(matcher.group(2));
                    constant.setValue(matcher.group(2));
                    constant.setValType(FormulaOperationValType.CONSTANT);
                    operator.add(constant);
                } else {
                    operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(matcher.group())));
                }
            }
        } else {
            return null;
        }
        Formula formulaInfo = new Formula();
        formulaInfo.setLeftVal(operationVal(String.valueOf(accountMemId)));
        formulaInfo.setOperator(operator);
        return formulaInfo;
    }

    private static FormulaOperationVal operationVal(String name) {
        FormulaOperationVal val = new FormulaOperationVal();
        val.setName(name);
        return val;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public void setChildren(List<TemplateAccountSetting> children) {
        this.children = children;
    }
}
