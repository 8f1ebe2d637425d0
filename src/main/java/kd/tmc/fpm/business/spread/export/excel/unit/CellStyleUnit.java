/*
 * Makes the workbook cell style for an exported sheet cell from its style: fill colour, font
 * colour and bold, number format and horizontal alignment, with thin borders.
 */
package kd.tmc.fpm.business.spread.export.excel.unit;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * Turns one sheet cell's style info into a workbook cell style. Every style it makes belongs to
 * the workbook given at construction.
 */
public class CellStyleUnit implements IEntityUnit<XSSFCellStyle, Cell> {

    private XSSFWorkbook workbook;

    public CellStyleUnit(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * A new style per call, for callers that change it afterwards.
     */
    @Override
    public XSSFCellStyle obtainEntityUnit(Cell cell) {
        // A cell without style info falls back to a default CellStyleInfo, so it still gets the
        // borders and vertical centring.
        CellStyleInfo info = cell.getStyleInfo() == null ? new CellStyleInfo() : cell.getStyleInfo();
        XSSFCellStyle style = workbook.createCellStyle();
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        // A fill colour only shows with a solid pattern, so both are set together or not at all.
        if (info.getBkc() != null) {
            style.setFillForegroundColor(toColor(info.getBkc()));
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        // A font is made only when a font colour or bold is asked for; otherwise the workbook's
        // default font stays.
        if (info.getFrc() != null || info.isBold()) {
            XSSFFont font = workbook.createFont();
            if (info.getFrc() != null) {
                font.setColor(toColor(info.getFrc()));
            }
            font.setBold(info.isBold());
            style.setFont(font);
        }
        // getFormat returns the index of the format string, adding the string to the workbook's
        // format table if it is new.
        if (info.getFm() != null) {
            style.setDataFormat(workbook.createDataFormat().getFormat(info.getFm()));
        }
        // Only these exact lower-case values set an alignment; any other value, or none, leaves
        // the default.
        if ("right".equals(info.getHa())) {
            style.setAlignment(HorizontalAlignment.RIGHT);
        } else if ("center".equals(info.getHa())) {
            style.setAlignment(HorizontalAlignment.CENTER);
        } else if ("left".equals(info.getHa())) {
            style.setAlignment(HorizontalAlignment.LEFT);
        }
        return style;
    }

    /**
     * "#RRGGBB" as a workbook colour.
     */
    private XSSFColor toColor(String hex) {
        // For example, "#FF8000" gives the bytes FF, 80 and 00. Text shorter than six hex digits,
        // or holding non-hex characters, throws.
        String rgb = hex.startsWith("#") ? hex.substring(1) : hex;
        byte[] bytes = new byte[]{(byte) Integer.parseInt(rgb.substring(0, 2), 16),
                (byte) Integer.parseInt(rgb.substring(2, 4), 16), (byte) Integer.parseInt(rgb.substring(4, 6), 16)};
        return new XSSFColor(bytes, null);
    }
}
