/*
 * Reads fixed header cells from an imported POI sheet and resolves base data named in a sheet row,
 * failing the import with a localized message that cites the sheet and row. The header getters all
 * go through getCellValue, which returns null when the sheet, row or cell is absent. loadBaseData
 * builds a filter from whichever of number and name is given, loads one matching record through
 * the cache and throws KDBizException when none is found.
 */
package kd.tmc.fpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ImportDataHelper {

    public static String getReportNumber(Sheet sheet){
        // POI row and column indices start at zero, so (1,2) is the second row, third column. The
        // system number sits at column 1 and the period number at column 4 of that same row.
        return getCellValue(sheet, 1,2);
    }

    public static String getSystemNum(Sheet sheet) {
        return getCellValue(sheet, 1,1);
    }

    public static String getReportPeriodNum(Sheet sheet) {
        return getCellValue(sheet, 1,4);
    }

    public static String getCellValue(Sheet sheet, int row, int col){
        if (EmptyUtil.isEmpty(sheet)) {
            return null;
        }
        Row row1 = sheet.getRow(row);
        if (EmptyUtil.isEmpty(row1)) {
            return null;
        }
        Cell cell1 = row1.getCell(col);
        if (EmptyUtil.isEmpty(cell1)) {
            return null;
        }
        Object value = POIHelper.getCellValue(cell1);
        return value.toString();
    }

    public static DynamicObject loadBaseData(String baseDataEntityKey, String number, String name, String selectors, int rowNum,Sheet sheet) {
        return loadBaseData(baseDataEntityKey, null, number, name, selectors, rowNum, sheet);
    }

    public static DynamicObject loadBaseData(String baseDataEntityKey, String displayName, String number, String name, String selectors, int rowNum,Sheet sheet) {
        BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseDataEntityKey);
        String nameProperty = basedataEntityType.getNameProperty();
        String numberProperty = basedataEntityType.getNumberProperty();
        // When no select list is given, only id, name and number are loaded, so callers that need
        // other fields must pass their own selectors.
        if (selectors == null) {
            selectors = String.join(",", "id", nameProperty, numberProperty);
        }
        QFilter filter = null;
        // With both values given, the number must match exactly while the name only needs to
        // contain the given text. With only a name, the name must match exactly.
        if (EmptyUtil.isNotEmpty(number) && EmptyUtil.isNotEmpty(name)) {
            filter = new QFilter(numberProperty, "=", number).and(new QFilter(nameProperty, "like", "%" + name + "%"));
        } else if (EmptyUtil.isNotEmpty(number)) {
            filter = new QFilter(numberProperty, "=", number);
        } else if (EmptyUtil.isNotEmpty(name)) {
            filter = new QFilter(nameProperty, "=", name);
        }
        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(baseDataEntityKey, selectors, new QFilter[]{filter});
        if (baseData == null) {
            // The error label falls back to the entity's localized display name. rowNum is shown
            // plus one, so a zero-based row 4 is reported as row 5.
            if (displayName == null) {
                displayName = basedataEntityType.getDisplayName().getLocaleValue();
            }
            if (EmptyUtil.isNotEmpty(number) && EmptyUtil.isNotEmpty(name)) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，“%3$s”编码“%4$s”和名称“%5$s”在系统中无法匹配到可用状态下的记录，导入失败。",
                        "ImportDataHelper_0", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), rowNum + 1, displayName, number, name));
            }
            if (EmptyUtil.isNotEmpty(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，“%3$s”编码“%4$s”在系统中无法匹配到可用状态下的记录，导入失败。",
                        "ImportDataHelper_1", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), rowNum + 1, displayName, number));
            }
            throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，“%3$s”名称“%4$s”在系统中无法匹配到可用状态下的记录，导入失败。",
                    "ImportDataHelper_2", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), rowNum + 1, displayName, name));
        }
        return baseData;
    }

}
