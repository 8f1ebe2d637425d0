/*
 * Property names of the org member change record entity (fpm_org_memberchg_record).
 */
package kd.tmc.fpm.common.property;

public class DimOrgMemberChangeRecordProp {

    /**
     * 变更记录的全部字段
     */
    public static final String[] ALL_FIELD = {"id", "billno", "relbizorg", "orgname", "orgnumber", "isleaf",
            "parentid", "parentname", "comment", "enabledate", "disabledate", "modifier", "modifytime",
            "relorgmember", "relbizorgname"};
}
