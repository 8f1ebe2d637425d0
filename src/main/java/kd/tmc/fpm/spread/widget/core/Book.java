/*
 * A spreadsheet book: the sheets shown on a report page. Reports use one sheet, returned by
 * getSheet.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Book implements Serializable {

    private List<Sheet> sheetList = new ArrayList<>(1);

    public Book(Sheet sheet) {
        sheetList.add(sheet);
    }

    /**
     * The first sheet, or null for a book without sheets.
     */
    public Sheet getSheet() {
        return sheetList.isEmpty() ? null : sheetList.get(0);
    }
}
