package kd.tmc.fpm.business.service.dimension;

import java.util.Collection;
import java.util.Map;

/**
 * 自定义维度展示顺序服务
 *
 */
public interface ICustomDimSeqService {
    /**
     * 加载指定的预算模型下的自定义维度的展示顺序映射表
     *
     * @param modelId 预算模型ID
     * @return 自定义维度展示顺序映射表, key 表示自定义维度ID, value 表示展示顺序
     */
    Map<Long, Integer> loadCustomDimSeqMap(Long modelId);

    /**
     * 加载指定的预算模型下的自定义维度的展示顺序映射表
     *
     * @param modelId 预算模型ID
     * @return 自定义维度展示顺序映射表, key 表示展示顺序, value 表示自定义维度ID
     */
    Map<Integer, Long> loadSeqCustomDimMap(Long modelId);

    /**
     * 加载指定的预算模型下的自定义维度的展示顺序映射表
     *
     * @param modelIds 预算模型ID列表
     * @return 自定义维度展示顺序映射表, key 表示预算模型ID, value 表示展示顺序与自定义维度ID的映射
     */
    Map<Long, Map<Integer, Long>> loadSeqCustomDimMap(Collection<Long> modelIds);

    /**
     * 为指定的预算模型下的自定义维度新增其展示顺序
     *
     * @param modelId 预算模型ID
     * @param customDimId 自定义维度ID
     * @return 自定义维度的展示顺序
     */
    int addCustomDimSeq(Long modelId, Long customDimId);

    /**
     * 删除指定预算模型下的自定义维度的展示顺序
     *
     * @param modelId 预算模型ID
     * @return 是否删除成功
     */
    boolean delCustomDimSeq(Long modelId);

    /**
     * 1、加载指定的预算模型下的自定义维度的展示顺序
     * 2、过滤掉已经在自定义维度成员表中没有数据了，但在自定义维度展示顺序表中存在的脏数据
     *
     * @param modelId 预算模型ID
     * @return 自定义维度展示顺序映射表, key 表示自定义维度ID, value 表示展示顺序
     */
    Map<Long, Integer> loadCustomDimSeqMapWithoutHistoryData(Long modelId);

    /**
     * 1、加载指定的预算模型下的自定义维度的展示顺序
     * 2、过滤掉已经在自定义维度成员表中没有数据了，但在自定义维度展示顺序表中存在的脏数据
     *
     * @param modelIds 预算模型ID列表
     * @return 自定义维度展示顺序映射表, key 表示预算模型ID, value 表示自定义维度ID与展示顺序的映射
     */
    Map<Long, Map<Long, Integer>> loadCustomDimSeqMapWithoutHistoryData(Collection<Long> modelIds);

    /**
     * 加载指定的自定义维度的展示顺序
     *
     * @param customDimIds 自定义维度ID列表
     * @return 自定义维度展示顺序映射表, key 表示自定义维度ID, value 表示展示顺序
     */
    Map<Long, Integer> loadCustomDimSeqMapByIds(Collection<Long> customDimIds);
}
