/*
 * Kind of a spreadsheet cell: plain text, amount, percentage, date, or a base-data (F7) or
 * drop-down widget cell. Cached cells store the ordinal, so the order is part of the cache format.
 */
package kd.tmc.fpm.spread.widget;

public enum CellTypeEnum {
    TEXT,
    AMOUNT,
    PERCENT,
    DATE,
    F7WIDGET,
    DOWNBOXWIDGET;
}
