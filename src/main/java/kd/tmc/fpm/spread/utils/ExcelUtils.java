/*
 * Converts between zero-based sheet coordinates and Excel cell positions: column 0, row 0 is "A1",
 * column 27, row 4 is "AB5".
 */
package kd.tmc.fpm.spread.utils;

public class ExcelUtils {

    private ExcelUtils() {
    }

    /**
     * Column x and row y, both zero-based, as an Excel position such as "C5".
     */
    public static String xy2Pos(int x, int y) {
        StringBuilder letters = new StringBuilder();
        int col = x + 1;
        while (col > 0) {
            int rem = (col - 1) % 26;
            letters.insert(0, (char) ('A' + rem));
            col = (col - 1) / 26;
        }
        return letters.toString() + (y + 1);
    }

    /**
     * Zero-based column of an Excel position: "C5" gives 2. "$" signs are ignored.
     */
    public static int pos2X(String pos) {
        int col = 0;
        for (char c : pos.trim().toUpperCase().toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                col = col * 26 + (c - 'A' + 1);
            } else if (Character.isDigit(c)) {
                break;
            }
        }
        return col - 1;
    }

    /**
     * Zero-based row of an Excel position: "C5" gives 4.
     */
    public static int pos2Y(String pos) {
        String digits = pos.trim().replaceAll("[^0-9]", "");
        return Integer.parseInt(digits) - 1;
    }
}
