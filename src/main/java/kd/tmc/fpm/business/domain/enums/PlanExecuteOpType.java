/*
 * The operations a business bill performs on plan amounts: write (execute), update, release,
 * the pre-occupy write, release and delete, and inspect. The value is the stored "planexecuteop" code.
 * Pre-occupy write and plain write/update are positive operations that add amounts.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划执行操作类型
 */
public enum PlanExecuteOpType {

    WRITE("write"),
    UPDATE("update"),
    RELEASE("release"),
    PRE_OCCUPY_WRITE("pre_occupy_write"),
    PRE_OCCUPY_RELEASE("pre_occupy_release"),
    PRE_OCCUPY_DELETE("pre_occupy_delete"),
    // 巡检（只读取金额，不改动额度）
    INSPECT("inspect");

    private final String value;

    PlanExecuteOpType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PlanExecuteOpType get(String value) {
        // An unknown or null code gives null.
        for (PlanExecuteOpType e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 是否预占
     */
    public boolean isOccupy() {
        return this == PRE_OCCUPY_WRITE;
    }

    /**
     * 是否取消预占
     */
    public boolean isOccupyCancel() {
        return this == PRE_OCCUPY_DELETE;
    }

    /**
     * 是否占用操作（写入、预占），即会占用计划额度的操作
     */
    public boolean isOccupyOp() {
        return this == WRITE || this == PRE_OCCUPY_WRITE;
    }

    /**
     * 是否删除（取消预占）
     */
    public boolean isDelete() {
        return this == PRE_OCCUPY_DELETE;
    }

    /**
     * 是否释放（释放执行额度或预占额度）
     */
    public boolean isRelease() {
        return this == RELEASE || this == PRE_OCCUPY_RELEASE;
    }

    public boolean isUpdate() {
        return this == UPDATE;
    }

    /**
     * 是否正向操作（写入、更新、预占）
     */
    public boolean isPositiveOp() {
        return this == WRITE || this == UPDATE || this == PRE_OCCUPY_WRITE;
    }
}
