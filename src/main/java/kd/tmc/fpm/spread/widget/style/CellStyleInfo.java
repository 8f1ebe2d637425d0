/*
 * Style of one spreadsheet cell as the client sheet takes it: background colour (bkc), font colour
 * (frc), number format (fm), horizontal alignment (ha) and bold font.
 */
package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;

public class CellStyleInfo implements Serializable {

    private String bkc;
    private String frc;
    private String fm;
    /**
     * "left", "center" or "right"; null leaves the sheet's default.
     */
    private String ha;
    private boolean bold;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public String getHa() {
        return ha;
    }

    public void setHa(String ha) {
        this.ha = ha;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
