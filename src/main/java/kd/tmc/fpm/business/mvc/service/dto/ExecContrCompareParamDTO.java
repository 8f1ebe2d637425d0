package kd.tmc.fpm.business.mvc.service.dto;

/**
 * 列表执行对比接口传参类
 */
public class ExecContrCompareParamDTO {
}
