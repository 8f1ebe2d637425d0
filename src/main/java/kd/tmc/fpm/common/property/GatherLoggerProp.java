/*
 * Property names of the collection log entity (fpm_collectlog).
 */
package kd.tmc.fpm.common.property;

public class GatherLoggerProp {

    /**
     * 日志表头字段
     */
    public static final String HEAD_PROP = "id,billno,createtime";
}
