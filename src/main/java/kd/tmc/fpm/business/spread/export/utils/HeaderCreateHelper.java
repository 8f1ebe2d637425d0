/*
 * Shared pieces for the header blocks added on top of exported report sheets: the number of rows
 * the block takes, header cells with a text value, the lookup of a system dimension by type and
 * the text of a list of members.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

public class HeaderCreateHelper {

    /**
     * Rows taken by a header block: one of labels and one of values.
     */
    protected static final int HEADER_OFFSET_NUM = 2;

    protected static ReportValueType getValType(ReportCellType cellType, Object value) {
        ReportValueType valueType = new ReportValueType();
        valueType.setReportCellType(cellType);
        valueType.setValue(value);
        return valueType;
    }

    /**
     * A one-cell header entry showing the text; dataCell marks the value cells, as opposed to the
     * labels.
     */
    protected static ReportCalcVal createCalcVal(String text, ReportValueType valueType, int row, int col, boolean dataCell) {
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setValue(text);
        calcVal.setDisplayVal(text);
        calcVal.setValueType(valueType);
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        calcVal.setDataCell(dataCell);
        return calcVal;
    }

    /**
     * The system's first dimension of the type.
     */
    protected static Optional<Dimension> seekDim(DimensionType dimensionType, FundPlanSystem system) {
        return system.getDimList().stream().filter(dim -> dim.getDimType() == dimensionType).findFirst();
    }

    /**
     * The names of the members, in the given order, joined with "、"; ids without a member are left
     * out.
     */
    protected static String getMemberStr(List<Long> memberIds, Map<Long, DimMember> dimMemberMap) {
        return memberIds.stream().map(dimMemberMap::get).filter(Objects::nonNull)
                .map(DimMember::getName).collect(Collectors.joining("、"));
    }
}
