/*
 * Builds, for subclasses' doQuery, a map from filter column to string values out of the task's
 * configured filter rows and the request's dynamic parameters. Fixed rows use their configured
 * value, split on commas for IN and NOT_IN. Variable rows look up the request value under the name
 * that EPDMETLTaskHelper.getParamNumber derives from the column and compare type. A variable row
 * whose value is absent is left out, so that condition simply disappears. extractApiParamsDirect
 * skips the filter configuration and copies request entries under their own names.
 */
package kd.epm.epdm.webapi.gl.handler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.CompareTypeEnum;

/**
 * API 查询公共 Handler，供 GL 型 Handler 提取 API 格式动态参数。
 *
 * <p>公共能力：
 * <ul>
 *   <li>从 taskInfo 的 filters 字段 + 入参 dynamicParams 构建动态参数 Map
 *       （key=条件字段，value=字符串列表；支持 IN/NOT_IN 多值展开）</li>
 * </ul>
 */
public abstract class AbstractApiQueryHandler extends AbstractGlQueryHandler {

    // ------------------------------------------------------------------ //
    //  公共动态参数提取
    // ------------------------------------------------------------------ //

    /**
     * 根据 taskInfo 的筛选条件构建动态参数 Map：固定值条件直接取配置值，
     * 变量条件从 API 入参 dynamicParams 中按参数名取值。
     *
     * @param taskInfo      任务 DynamicObject，filters 为筛选条件实体
     * @param dynamicParams API 入参动态参数（key=参数名，value=值列表）
     * @return 动态参数 Map（key=条件字段，value=字符串列表）
     */
    protected Map<String, List<String>> extractApiParams(DynamicObject taskInfo,
                                                         Map<String, Object> dynamicParams) {
        DynamicObjectCollection filters = taskInfo.getDynamicObjectCollection("filters");
        // Entries are keyed by filter_column, so when two filter rows share a column, the later
        // row overwrites the earlier one.
        Map<String, List<String>> params = new HashMap<>(16);
        if (filters == null || filters.isEmpty()) {
            return params;
        }

        for (DynamicObject filter : filters) {
            // 是否是变量
            Boolean isParam = Boolean.TRUE.equals(filter.get("isvar"));
            // 条件组件
            String filterColumn = filter.getString("filter_column");
            // 关系
            String filterCompare = filter.getString("filter_compare");

            // A row without a column cannot be keyed and is ignored, whether fixed or variable.
            if(StringUtils.isEmpty(filterColumn)){
                continue;
            }

            // 1.不是传参都是固定取值
            if(!isParam){
                //静态参数取固定值，IN/NOT_IN 按逗号拆分
                String value = filter.getString("filter_value_fixed");
                CompareTypeEnum compareType = CompareTypeEnum.get(filterCompare);
                // Only non-empty IN or NOT_IN values are split. Splitting does no trimming, so "a,
                // b" gives ["a", " b"].
                if ((compareType == CompareTypeEnum.IN || compareType == CompareTypeEnum.NOT_IN) && StringUtils.isNotEmpty(value)) {
                    List<String> values = Arrays.asList(value.split(","));
                    params.put(filterColumn, values);
                }else {
                    // Other compare types keep the whole text as one value, so "a,b" under "="
                    // stays ["a,b"]; an empty fixed value is still put as a single-element list.
                    params.put(filterColumn, Collections.singletonList(value));
                }
                continue;
            }

            //2.传参的情况
            //就需要从API动态参数拿那个值了
            //先看配了什么参数
            String paramNumber = EPDMETLTaskHelper.getParamNumber(filterColumn,filterCompare);
            //再看api是否传了这个参数
            if (dynamicParams != null) {
                // The lookup key is the derived parameter name, but the result is stored under
                // filterColumn.
                Object o = dynamicParams.get(paramNumber);
                //有就给值
                if(o != null){
                    params.put(filterColumn, toStringList(o));
                }
            }
            // 没有就不给最后就不会有该字段的条件了
        }

        return params;
    }

    @SuppressWarnings("unchecked")
    private List<String> toStringList(Object raw) {
        if (raw instanceof List) {
            // A List is returned as it is, without copying or converting its elements. Only
            // non-list values are turned into text, so 5 becomes ["5"].
            return (List<String>) raw;
        }
        return Collections.singletonList(raw.toString());
    }

    /**
     * 将动态参数 Map 直接转换为 Map&lt;String, List&lt;String&gt;&gt;。
     *
     * @param dynamicParams 原始动态参数
     * @return 动态参数 Map（key=参数名，value=字符串列表）
     */
    protected Map<String, List<String>> extractApiParamsDirect(Map<String, Object> dynamicParams) {
        Map<String, List<String>> params = new HashMap<>(16);
        if (dynamicParams == null) {
            return params;
        }
        for (Map.Entry<String, Object> entry : dynamicParams.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            // Entries with a null key or value are dropped. The rest keep the request's names,
            // including any compare suffix, rather than being mapped to filter columns.
            if (key != null && val != null) {
                params.put(key, toStringList(val));
            }
        }
        return params;
    }

    // ------------------------------------------------------------------ //
    //  抽象方法：各子类实现各自查询逻辑
    // ------------------------------------------------------------------ //

    @Override
    protected abstract List<Object[]> doQuery(DynamicObject taskInfo,
                                               Map<String, Object> dynamicParams,
                                               List<String> selectors);

}
