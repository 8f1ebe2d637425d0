/* Stand-in for the host platform's ExtendedDataEntity: an entity handed to a validator, with its bill number. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** The bill number ("billno"), or the "number" of base data. */
    public String getBillNo() {
        String billNo = dataEntity.getString("billno");
        return billNo != null ? billNo : dataEntity.getString("number");
    }
}
