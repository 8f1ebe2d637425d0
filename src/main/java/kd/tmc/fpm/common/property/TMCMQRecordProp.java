/*
 * Property names of the MQ tracking record entity (tmc_mq_record).
 */
package kd.tmc.fpm.common.property;

public class TMCMQRecordProp {

    /** 业务类型 */
    public static final String HEAD_BUSINESSTYPE = "businesstype";
    /** 消息状态 */
    public static final String HEAD_MSGSTATUS = "msgstatus";
    /** 业务处理状态 */
    public static final String HEAD_BUSINESSSTATUS = "businessstatus";
    /** 主题 */
    public static final String HEAD_TOPICNAME = "topicname";
    /** 消息内容 */
    public static final String HEAD_MSGINFO_TAG = "msginfo_tag";
    /** 错误信息（截断） */
    public static final String HEAD_ERRORMSG = "errormsg";
    /** 错误信息（完整） */
    public static final String HEAD_ERRORMSG_TAG = "errormsg_tag";
}
