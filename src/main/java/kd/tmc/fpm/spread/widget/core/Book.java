/*
 * A spreadsheet book: what a report page shows, a single sheet.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;

public class Book implements Serializable {

    private final Sheet sheet;

    public Book(Sheet sheet) {
        this.sheet = sheet;
    }

    public Sheet getSheet() {
        return sheet;
    }
}
