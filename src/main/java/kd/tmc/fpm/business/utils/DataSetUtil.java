/*
 * Helpers for kd.bos.algo DataSets. They close several sets quietly, build a comma-separated
 * select list from a DataSet's field names, and create an in-memory DataSet from rows. In the
 * select list, fields named in the filters are skipped, and dotted names can get an alias with the
 * dots removed.
 */
package kd.tmc.fpm.business.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.util.io.IOUtils;

/**
 * <p>DataSet 工具类</p>
 */
public class DataSetUtil {

    public static final String COLUMN_SEPARATOR = ",";
    public static final String ALIAS_SEPARATOR = ".";

    /**
     * 关闭 DataSet
     * @param dataSets
     */
    public static void closeDataSet(DataSet ... dataSets) {
        // A null varargs array is ignored; otherwise every set is closed with failures suppressed.
        if (Objects.isNull(dataSets)) {
            return;
        }
        IOUtils.closeAllQuietly(dataSets);
    }

    /**
     * 获取 DataSet 的查询字段（排除 filters 中的字段）
     * @param dataSet
     * @param filters
     * @return
     */
    public static String getSelectFields(DataSet dataSet, String ... filters) {
        return getSelectFieldsIfConvertAlias(dataSet, false, filters);
    }

    /**
     * 获取 DataSet 的查询字段（排除 filters 中的字段），可选转换为带别名的形式
     * @param dataSet
     * @param convertAlias
     * @param filters
     * @return
     */
    public static String getSelectFieldsIfConvertAlias(DataSet dataSet, boolean convertAlias, String ... filters) {
        Field[] fields = dataSet.getRowMeta().getFields();

        // A null filters array means no field is excluded; names are matched exactly and
        // case-sensitively.
        Set<String> filterSet = Objects.isNull(filters) ? new HashSet<>(2) : Arrays.stream(filters).collect(Collectors.toSet());

        // For fields "t.id" and "amt" with filter "amt" and convertAlias true, the result is "t.id
        // tid".
        List<String> collect = Arrays.stream(fields).map(Field::getName)
                .filter(name -> !filterSet.contains(name))
                .map(name -> convertAlias ? getSelectFieldAlias(name) : name)
                .collect(Collectors.toList());

        return String.join(COLUMN_SEPARATOR, collect);
    }

    /**
     * 获取带别名的字段名称
     * @param name
     * @return
     */
    public static String getSelectFieldAlias(String name) {
        return getSelectFieldAlias(name, true);
    }

    /**
     * 获取带别名的字段名称
     * @param name 字段名称
     * @param isSelect 是否是 select 语法
     * @return
     */
    public static String getSelectFieldAlias(String name, boolean isSelect) {
        if (!name.contains(ALIAS_SEPARATOR)) {
            return name;
        }

        // Every dot is removed, so "a.b.c" gets the alias "abc"; names without a dot are returned
        // unchanged in both modes.
        String alias = name.replace(ALIAS_SEPARATOR, "");

        return isSelect ? name + " " + alias : alias;
    }

    /**
     * 创建 DataSet
     * @param className
     * @param fieldNames
     * @param dataTypes
     * @param values
     * @return
     */
    public static DataSet createRow(String className, String[] fieldNames, DataType[] dataTypes, Collection<Object[]> values) {
        // Each row in values must hold its entries in the same order as fieldNames and dataTypes,
        // which together define the row metadata.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, values);
        return Algo.create(className).createDataSet(new Input[]{inputs});
    }
}
