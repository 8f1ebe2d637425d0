/*
 * Property names of the income/expense collection bill (fpm_inoutcollect): the header fields and
 * the report relation entry fields (entryentity) a query reads.
 */
package kd.tmc.fpm.common.property;

/**
 * Holds only a constant: SELECT_FIELDS is built once, when the class loads, by joining the header
 * field names and the entry field names with commas into one select string. Entry fields carry the
 * "entryentity." prefix so they can sit in the same list as the header fields; a field added here
 * must follow the same form to be read from the entry.
 */
public class InOutPlanCollectProp {

    /**
     * 收支归集单查询字段（表头 + 关联报表分录）
     */
    public static final String SELECT_FIELDS = String.join(",",
            "id", "billno", "businesstype", "applyorg", "applyuser", "createdate", "billstatus", "approvalstatus",
            "applystatus", "remark", "creator", "createtime", "datasource", "sourcebill", "sourcebillnumber",
            "sourcebillid", "sourcebillentryid", "abandonstatus", "abandonreason", "batchno", "fundorg",
            "inoutdirection", "fundpurpose", "feeproject", "settletype", "opusertype", "opusername", "currency",
            "expectdate", "currentplandate", "expectcashamount", "currentplanamount", "corebillsumamount",
            "corebillremaincashamt", "contractno", "contractname", "project",
            "entryentity.id", "entryentity.entry_batchno", "entryentity.entry_relateplanreport",
            "entryentity.entry_relateplanreportid", "entryentity.entry_bodysys", "entryentity.entry_reporttype",
            "entryentity.entry_reportorg", "entryentity.entry_reportperiod", "entryentity.entry_referplandate",
            "entryentity.entry_referplanamount");
}
