/*
 * Recalculates the formula cells of a report that depend on a scope of its data: the report's
 * index tree is rebuilt, the scope rows are found in it, and the report's formula manager updates
 * every cell computed from them. The report data of the updated cells is returned. Reports of
 * templates without formulas (detail templates, no subject dimension) are left as they are.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;

public class ReportScopeCalculateServiceImpl implements ReportCalculateService {

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ReportData> List<T> calculateReport(ReportCalculateDTO calculateDTO) {
        if (!(calculateDTO.getReport() instanceof Report)) {
            return Collections.emptyList();
        }
        Report report = (Report) calculateDTO.getReport();
        DimensionIndexTree indexTree = report.rebuildTree(calculateDTO.getSystem());
        ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(calculateDTO.getSystem(), true);
        if (formulaManager == null || calculateDTO.getScopeData() == null) {
            return Collections.emptyList();
        }
        List<TreeNode> scopeNodes = new ArrayList<>(calculateDTO.getScopeData().size());
        for (ReportData reportData : calculateDTO.getScopeData()) {
            TreeNode node = indexTree.find(DimensionInfoHelper.getDimensionInfoBean(reportData, report.getTemplate()));
            if (node != null) {
                scopeNodes.add(node);
            }
        }
        List<T> updated = new ArrayList<>();
        for (TreeNode node : formulaManager.updateData(scopeNodes)) {
            if (node.getDataList() == null) {
                continue;
            }
            node.getDataList().stream().filter(Objects::nonNull)
                    .filter(ReportData.class::isInstance)
                    .forEach(data -> updated.add((T) data));
        }
        return updated;
    }
}
