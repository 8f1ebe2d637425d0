/*
 * Lays out the calc models of a report from its template: one model per combination of page
 * dimension members. Column dimensions nest from the top down, one header row per visible
 * dimension, and row dimensions nest from the left, one header column per visible dimension; a
 * dimension that includes a sum gets a total member after its own members. The header cells form
 * the column and row trees, whose leaves give the data columns and rows, and one data cell is
 * made for every leaf row and leaf column, row by row. Data cells under a total are summaries.
 * Members are the template's scope, except that period and org dimensions take the report's own
 * periods and companies when it has them. Values of fixed layouts are filled in later by the
 * processing actions; detail layouts have one row per data row and take their values here.
 */
package kd.tmc.fpm.business.spread.generator.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;

import com.google.common.collect.Lists;

public class ReportCalcModelGenerator {

    /**
     * Base-data entity of dimension members, the widget of member cells.
     */
    private static final String MEMBER_ENTITY = "fpm_member";

    private final ReportDataSource report;

    private final ReportTemplate template;

    private final Map<Long, DimMember> memberMap;

    public ReportCalcModelGenerator(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.template = report.getTemplate();
        this.memberMap = system.getDimList().stream().map(Dimension::getAllDimMemberList)
                .flatMap(List::stream).filter(Objects::nonNull)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
    }

    /**
     * The models of the page combinations whose members all appear in pageDimMemberIds, or of every
     * combination when it is null or empty. When no combination matches, the first one is laid out.
     * A template without page dimensions has one model, and one with a page dimension without
     * members has none.
     */
    public List<ReportCalcModel> generate(List<Long> pageDimMemberIds) {
        List<TemplateDim> pageDims = template.getPageDimList() == null ? new ArrayList<>(0) : template.getPageDimList();
        List<Long> pageDimIds = pageDims.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        List<List<Long>> combinations = Lists.cartesianProduct(pageDims.stream().map(this::members).collect(Collectors.toList()));
        List<List<Long>> selected = combinations;
        if (pageDimMemberIds != null && !pageDimMemberIds.isEmpty() && !combinations.isEmpty()) {
            selected = combinations.stream().filter(pageDimMemberIds::containsAll).collect(Collectors.toList());
            if (selected.isEmpty()) {
                selected = combinations.subList(0, 1);
            }
        }
        List<ReportCalcModel> models = new ArrayList<>(selected.size());
        for (List<Long> pageVals : selected) {
            models.add(build(pageDimIds, pageVals));
        }
        return models;
    }

    private ReportCalcModel build(List<Long> pageDimIds, List<Long> pageVals) {
        ReportCalcModel model = new ReportCalcModel();
        for (int i = 0; i < pageDimIds.size(); i++) {
            ReportCalcVal pageVal = headerVal(pageDimIds.get(i), pageVals.get(i), false);
            pageVal.setDimensionName(template.getPageDimList().get(i).getDimensionName());
            model.getPageDimValList().add(pageVal);
        }
        if (template.getTemplateType().isDetail()) {
            buildDetail(model, pageDimIds, pageVals);
            return model;
        }
        List<TemplateDim> colDims = sortByLevel(template.getColDimList());
        List<TemplateDim> rowDims = sortByLevel(template.getRowDimList());
        TemplateDim metricDim = template.getMetricTplDim();
        if (metricDim != null && template.getAllTemplateDim().stream().noneMatch(d -> Objects.equals(d.getDimensionId(), metricDim.getDimensionId()))) {
            colDims.add(metricDim);
        }
        int rowOffset = (int) colDims.stream().filter(TemplateDim::isVisible).count();
        int colOffset = (int) rowDims.stream().filter(TemplateDim::isVisible).count();
        model.setRowOffset(rowOffset);
        model.setColOffset(colOffset);

        ReportCalcTree colTree = new ReportCalcTree();
        buildLevel(model, colTree.getRoot(), colDims, 0, 0, 0, true);
        ReportCalcTree rowTree = new ReportCalcTree();
        buildLevel(model, rowTree.getRoot(), rowDims, 0, 0, 0, false);
        model.setColTree(colTree);
        model.setRowTree(rowTree);

        List<ReportCalcValTreeNode> colLeaves = colTree.getLeafList();
        List<ReportCalcValTreeNode> rowLeaves = rowTree.getLeafList();
        for (int r = 0; r < rowLeaves.size(); r++) {
            for (int c = 0; c < colLeaves.size(); c++) {
                ReportCalcVal dataVal = dataVal(rowOffset + r, colOffset + c, ReportCellType.AMOUNT);
                dataVal.setSummary(underSummary(rowLeaves.get(r)) || underSummary(colLeaves.get(c)));
                dataVal.setTotalSummary(underTotal(rowLeaves.get(r)) || underTotal(colLeaves.get(c)));
                model.getDataValList().add(dataVal);
            }
        }
        return model;
    }

    /**
     * Detail layout: one column per non-page dimension, headed by the dimension (its value is the
     * dimension id), and for an expanded dimension one column per member under it; then one sheet
     * row per data row of the page, after the header and the template's total rows. Dimension cells
     * hold the row's member (a base-data cell when it is a member id), member columns hold the plan
     * amount of the row's data for that member. There is no row tree.
     */
    private void buildDetail(ReportCalcModel model, List<Long> pageDimIds, List<Long> pageVals) {
        List<TemplateDim> dims = new ArrayList<>(sortByLevel(template.getRowDimList()));
        dims.addAll(sortByLevel(template.getColDimList()));
        dims.removeIf(dim -> !dim.isVisible());
        boolean hasExpand = dims.stream().anyMatch(TemplateDim::isExpand);
        int headerRows = hasExpand ? 2 : 1;
        model.setRowOffset(headerRows);
        model.setColOffset(0);

        ReportCalcTree colTree = new ReportCalcTree();
        int col = 0;
        for (TemplateDim dim : dims) {
            ReportCalcVal dimHeader = headerVal(dim.getDimensionId(), null, false);
            dimHeader.setValue(dim.getDimensionId());
            dimHeader.setDisplayVal(dim.getDimensionName());
            dimHeader.setDimensionName(dim.getDimensionName());
            ReportCalcValTreeNode dimNode = new ReportCalcValTreeNode(dimHeader);
            colTree.getRoot().addChild(dimNode);
            model.getColDimValList().add(dimHeader);
            List<Long> members = dim.isExpand() ? members(dim) : new ArrayList<>(0);
            dimHeader.setRow(0);
            dimHeader.setCol(col);
            dimHeader.setColSpan(Math.max(1, members.size()));
            dimHeader.setRowSpan(members.isEmpty() ? headerRows : 1);
            for (Long member : members) {
                ReportCalcVal memberHeader = headerVal(dim.getDimensionId(), member, false);
                memberHeader.setRow(1);
                memberHeader.setCol(col++);
                memberHeader.setRowSpan(1);
                memberHeader.setColSpan(1);
                dimNode.addChild(new ReportCalcValTreeNode(memberHeader));
                model.getColDimValList().add(memberHeader);
            }
            if (members.isEmpty()) {
                col++;
            }
        }
        model.setColTree(colTree);
        model.setRowTree(null);

        // Data rows of this page, grouped by their row and kept in row order.
        Map<Integer, List<ReportData>> rowGroups = report.getReportDataList().stream()
                .filter(Objects::nonNull)
                .filter(data -> !data.isAuxiliaryInfo())
                .filter(data -> onPage(data, pageDimIds, pageVals))
                .collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toList()));
        int row = headerRows + template.getTotalRow();
        for (List<ReportData> rowData : rowGroups.values()) {
            ReportData first = rowData.get(0);
            for (ReportCalcValTreeNode dimNode : colTree.getRoot().getChildren()) {
                Long dimensionId = dimNode.getCalcVal().getDimensionId();
                if (dimNode.isLeaf()) {
                    model.getDataValList().add(dimCell(first.getDimValByDimensionId(dimensionId), row, dimNode.getCol(), first));
                    continue;
                }
                for (ReportCalcValTreeNode memberNode : dimNode.getChildren()) {
                    ReportData memberData = rowData.stream()
                            .filter(data -> Objects.equals(data.getDimValByDimensionId(dimensionId), memberNode.getValue()))
                            .findFirst().orElse(null);
                    ReportCalcVal amountVal = dataVal(row, memberNode.getCol(), ReportCellType.AMOUNT);
                    if (memberData != null) {
                        amountVal.setValue(memberData.getPlanAmt());
                        amountVal.setDataId(memberData.getId());
                    }
                    model.getDataValList().add(amountVal);
                }
            }
            row++;
        }
    }

    private boolean onPage(ReportData data, List<Long> pageDimIds, List<Long> pageVals) {
        for (int i = 0; i < pageDimIds.size(); i++) {
            Object val = data.getDimValByDimensionId(pageDimIds.get(i));
            if (val != null && !Objects.equals(val, pageVals.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The cell of one dimension on a detail row: a member id shows as a base-data cell with the
     * member's name, anything else as text.
     */
    private ReportCalcVal dimCell(Object value, int row, int col, ReportData data) {
        boolean member = value instanceof Long;
        ReportCalcVal calcVal = dataVal(row, col, member ? ReportCellType.BASE_DATA : ReportCellType.TEXT);
        if (member) {
            calcVal.getValueType().setValue(MEMBER_ENTITY);
        }
        calcVal.setValue(value);
        DimMember dimMember = member ? memberMap.get(value) : null;
        calcVal.setDisplayVal(dimMember != null ? dimMember.getName() : (value == null ? null : value.toString()));
        calcVal.setDataId(data.getId());
        return calcVal;
    }

    private ReportCalcVal dataVal(int row, int col, ReportCellType cellType) {
        ReportCalcVal dataVal = new ReportCalcVal();
        dataVal.setRow(row);
        dataVal.setCol(col);
        dataVal.setRowSpan(1);
        dataVal.setColSpan(1);
        dataVal.setDataCell(true);
        dataVal.setEnable(true);
        dataVal.setValueType(valueType(cellType));
        return dataVal;
    }

    /**
     * Adds the nodes of dims[depth] and below under parent and returns how many leaves they span. A
     * dimension without members is passed over; below the last dimension the parent is a leaf.
     * start is the leaf index where this part begins and header the header row (for columns) or
     * column (for rows) of the dimension.
     */
    private int buildLevel(ReportCalcModel model, ReportCalcValTreeNode parent, List<TemplateDim> dims, int depth, int header, int start, boolean col) {
        if (depth == dims.size()) {
            if (parent.getCalcVal() == null) {
                // A side without dimensions still has one data column or row.
                ReportCalcValTreeNode blank = new ReportCalcValTreeNode(headerVal(null, null, false));
                blank.setSkipVal(true);
                place(blank.getCalcVal(), model, header, start, 1, col);
                parent.addChild(blank);
            }
            return 1;
        }
        TemplateDim dim = dims.get(depth);
        List<Long> members = members(dim);
        if (members.isEmpty()) {
            return buildLevel(model, parent, dims, depth + 1, header, start, col);
        }
        int nextHeader = dim.isVisible() ? header + 1 : header;
        int total = 0;
        List<Long> entries = new ArrayList<>(members);
        if (dim.isIncludeSum()) {
            entries.add(null);
        }
        for (Long member : entries) {
            ReportCalcVal calcVal = headerVal(dim.getDimensionId(), member, member == null);
            calcVal.setDimensionName(dim.getDimensionName());
            ReportCalcValTreeNode node = new ReportCalcValTreeNode(calcVal);
            parent.addChild(node);
            if (dim.isVisible()) {
                (col ? model.getColDimValList() : model.getRowDimValList()).add(calcVal);
            } else {
                calcVal.setVirtualCell(true);
            }
            int span = buildLevel(model, node, dims, depth + 1, nextHeader, start + total, col);
            place(calcVal, model, header, start + total, span, col);
            total += span;
        }
        return total;
    }

    private void place(ReportCalcVal calcVal, ReportCalcModel model, int header, int leafStart, int span, boolean col) {
        if (col) {
            calcVal.setRow(header);
            calcVal.setRowSpan(1);
            calcVal.setCol(model.getColOffset() + leafStart);
            calcVal.setColSpan(span);
        } else {
            calcVal.setCol(header);
            calcVal.setColSpan(1);
            calcVal.setRow(model.getRowOffset() + leafStart);
            calcVal.setRowSpan(span);
        }
    }

    /**
     * A header cell of the member; a null member with total set is the dimension's total.
     */
    private ReportCalcVal headerVal(Long dimensionId, Long memberId, boolean total) {
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setDimensionId(dimensionId);
        calcVal.setValue(memberId);
        DimMember member = memberId == null ? null : memberMap.get(memberId);
        if (total) {
            calcVal.setDisplayVal(ResManager.loadKDString("合计", "ReportCalcModelGenerator_0", "tmc-fpm-business"));
            calcVal.setSummary(true);
            calcVal.setTotalSummary(true);
        } else {
            calcVal.setDisplayVal(member == null ? null : member.getName());
        }
        calcVal.setValueType(valueType(ReportCellType.TEXT));
        calcVal.setDataCell(false);
        return calcVal;
    }

    private List<Long> members(TemplateDim dim) {
        if (dim.getDimType() == DimensionType.PERIOD && report.getPeriodMemberList() != null && !report.getPeriodMemberList().isEmpty()) {
            return ids(report.getPeriodMemberList());
        }
        if (dim.getDimType() == DimensionType.ORG && report.getCompanyMemberList() != null && !report.getCompanyMemberList().isEmpty()) {
            return ids(report.getCompanyMemberList());
        }
        return dim.getMemberScope() == null ? new ArrayList<>(0) : dim.getMemberScope();
    }

    private static List<Long> ids(List<? extends DimMember> members) {
        return members.stream().filter(Objects::nonNull).map(DimMember::getId).collect(Collectors.toList());
    }

    private static List<TemplateDim> sortByLevel(List<TemplateDim> dims) {
        return dims == null ? new ArrayList<>(0) : dims.stream().sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
    }

    private static boolean underSummary(ReportCalcValTreeNode leaf) {
        for (ReportCalcValTreeNode node = leaf; node != null && node.getCalcVal() != null; node = node.getParent()) {
            if (node.isSummary()) {
                return true;
            }
        }
        return false;
    }

    private static boolean underTotal(ReportCalcValTreeNode leaf) {
        for (ReportCalcValTreeNode node = leaf; node != null && node.getCalcVal() != null; node = node.getParent()) {
            if (node.isTotalSummary()) {
                return true;
            }
        }
        return false;
    }

    private static ReportValueType valueType(ReportCellType cellType) {
        ReportValueType valueType = new ReportValueType();
        valueType.setReportCellType(cellType);
        return valueType;
    }
}
