/* Stand-in for the host platform's BillEntityType: a bill type; its bill number field is "billno". */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }
}
