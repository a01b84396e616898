/*
 * Builds a dynamic parameter name by joining a column and a compare code with an underscore.
 */
package kd.epm.epdm.business.etl.helper;

/**
 * 采集任务辅助方法。
 */
public class EPDMETLTaskHelper {

    /**
     * 变量筛选条件对应的动态参数名：条件字段 + "_" + 比较方式，例如 org.number_in。
     */
    public static String getParamNumber(String column, String compare) {
        return column + "_" + compare;
    }
}
