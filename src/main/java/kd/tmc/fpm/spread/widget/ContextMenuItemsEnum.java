/*
 * Items of the spreadsheet's right-click menu, each with the number the client sheet knows it by
 * and the text it shows.
 */
package kd.tmc.fpm.spread.widget;

public enum ContextMenuItemsEnum {
    COPY("copy", "复制"),
    CUT("cut", "剪切"),
    PASTE("paste", "粘贴"),
    INSERTROWS("insertRows", "插入行"),
    DELETEROWS("deleteRows", "删除行"),
    INSERTCOLUMNS("insertColumns", "插入列"),
    DELETECOLUMNS("deleteColumns", "删除列"),
    CLEARCONTENTS("clearContents", "清除内容"),
    FILTER("filter", "筛选"),
    SORT("sort", "排序");

    private final String number;
    private final String name;

    ContextMenuItemsEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
