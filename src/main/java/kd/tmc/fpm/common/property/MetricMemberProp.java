/*
 * Property names of metric members in the member entity (fpm_member).
 */
package kd.tmc.fpm.common.property;

public class MetricMemberProp {

    /**
     * 度量成员转换所需字段
     */
    public static final String CONVERT_FILEDS = "id,number,name,parent,level,isleaf,enable,dimension,dimtype,bodysystem,"
            + "preset,metrictype,metricpresettype,datatype,valstr";
}
