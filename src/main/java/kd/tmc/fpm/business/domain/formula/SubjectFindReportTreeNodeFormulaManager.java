/*
 * Finds, from a report template's subject formulas, which subjects a change of some subjects
 * reaches: the changed subjects the template has, and every summary or formula subject computed,
 * directly or through others, from them.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;

/**
 * 科目公式影响查找
 */
public class SubjectFindReportTreeNodeFormulaManager {

    //科目 -> 由该科目计算出的科目
    private final Map<Long, Set<Long>> dependentMap = new HashMap<>(16);

    private final Set<Long> templateSubjects = new HashSet<>(16);

    public SubjectFindReportTreeNodeFormulaManager(Report report, FundPlanSystem system) {
        for (TemplateAccountSetting setting : report.getTemplate().getAccountSettings()) {
            templateSubjects.add(setting.getAccountMemId());
            Formula formula = setting.buildFormulaInfo();
            if (formula == null) {
                continue;
            }
            for (FormulaOperationVal operand : formula.getRightValList()) {
                dependentMap.computeIfAbsent(Long.valueOf(operand.getName()), k -> new HashSet<>(4))
                        .add(setting.getAccountMemId());
            }
        }
    }

    /**
     * The given subjects that the template has, followed by the subjects computed from them.
     */
    public List<Long> findEffectData(Set<Long> subjectIdSet) {
        Set<Long> effect = new LinkedHashSet<>();
        List<Long> queue = new ArrayList<>();
        for (Long subjectId : subjectIdSet) {
            if (templateSubjects.contains(subjectId) && effect.add(subjectId)) {
                queue.add(subjectId);
            }
        }
        for (int i = 0; i < queue.size(); i++) {
            for (Long dependent : dependentMap.getOrDefault(queue.get(i), new HashSet<>(0))) {
                if (effect.add(dependent)) {
                    queue.add(dependent);
                }
            }
        }
        return new ArrayList<>(effect);
    }
}
