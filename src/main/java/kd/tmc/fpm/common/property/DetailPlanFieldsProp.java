/*
 * Property names of the detail plan field entity (fpm_detailplanfields): the fields the detail
 * dimension conversion reads.
 */
package kd.tmc.fpm.common.property;

public class DetailPlanFieldsProp {

    /**
     * 明细维度转换所需字段
     */
    public static final String CONVERT_FIELDS = "id,bodysys,name,detaildimtype,datatype,option,basedatatype,ismustinput,isshow";
}
