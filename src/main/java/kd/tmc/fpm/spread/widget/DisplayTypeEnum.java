/*
 * How a spreadsheet cell shows its value: as entered text or as a formatted number.
 */
package kd.tmc.fpm.spread.widget;

public enum DisplayTypeEnum {
    TEXT,
    NUMBER;
}
