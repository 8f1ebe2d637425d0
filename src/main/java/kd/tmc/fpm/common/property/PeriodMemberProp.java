/*
 * Property names of period members in the member entity (fpm_member).
 */
package kd.tmc.fpm.common.property;

public class PeriodMemberProp {

    /**
     * 期间成员转换所需字段
     */
    public static final String CONVERT_FILEDS = "id,number,name,parent,level,isleaf,enable,dimension,dimtype,bodysystem,"
            + "reporttype,startdate,enddate,appid";
}
