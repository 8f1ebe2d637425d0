/*
 * Items of the spreadsheet's toolbar that a page can lock or release; the client sheet knows each
 * by its name.
 */
package kd.tmc.fpm.spread.widget;

public enum ToolBarItemsEnum {
    UNDO,
    REDO,
    FONT,
    FILL,
    ALIGN,
    MERGE,
    FORMAT;
}
