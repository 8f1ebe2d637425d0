/*
 * Property names of the dimension entity (fpm_dimension): the fields the main dimension
 * conversion reads.
 */
package kd.tmc.fpm.common.property;

public class DimensionProp {

    /**
     * 主维度转换所需字段
     */
    public static final String allSelectProp = "id,name,cffname,number,dimensionrel,shrekdatakey,bodysystem,basedata";
}
