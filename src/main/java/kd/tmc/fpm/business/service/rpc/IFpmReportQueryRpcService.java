package kd.tmc.fpm.business.service.rpc;

import java.util.List;

import kd.tmc.fbp.common.model.fpm.PeriodQueryDTO;
import kd.tmc.fbp.common.model.fpm.PeriodQueryResultDTO;
import kd.tmc.fbp.common.model.fpm.ReportQueryParamDTO;
import kd.tmc.fbp.common.model.fpm.ReportQueryResultDTO;

/**
 * description:预算报表数据或期间信息查询接口
 *
 */
public interface IFpmReportQueryRpcService {


    /**
     * 根据参数获取预算报表数据
     * @param param ReportQueryParamDTO对象
     * @return 报表数据
     */
    List<ReportQueryResultDTO> queryReportDataByParam(ReportQueryParamDTO param);

    /**
     * 根据参数获取期间信息
     * @param param 对象
     * @return  期间数据查询结果
     */
    PeriodQueryResultDTO queryPeriodInfoByParam(PeriodQueryDTO param);

}
