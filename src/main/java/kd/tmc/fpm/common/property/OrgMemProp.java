/*
 * Property names of org members in the member entity (fpm_member).
 */
package kd.tmc.fpm.common.property;

public class OrgMemProp {

    /**
     * 组织成员转换所需字段
     */
    public static final String CONVERT_FILEDS = "id,number,name,parent,level,isleaf,issum,sumtype,enable,dimension,dimtype,"
            + "bodysystem,enabledate,disabledate,sourceid";
}
