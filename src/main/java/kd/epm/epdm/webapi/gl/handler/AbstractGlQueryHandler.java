package kd.epm.epdm.webapi.gl.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.webapi.gl.IGlQueryHandler;

/**
 * 总账业务对象查询处理器抽象基类，提供查询流程骨架及公共工具方法。
 * <p>
 * 核算维度名称：一次批量获取所有查询结果出现的 AssGrp 的核算维度信息，
 * 分批（每批 500,000）通过 QueryServiceHelper 批量获取对应 FlexValue id，
 * 收集所有出现的维度不重复 Set，再分批批量获取维度值信息，一次性构建完整映射 Map。
 */
public abstract class AbstractGlQueryHandler implements IGlQueryHandler {

    protected static final Log log = LogFactory.getLog(AbstractGlQueryHandler.class);

    /**
     * valuesource → 额外需要查询的字段，构建 selectFields 时一并查询，
     * 结果随 number/name/id 一起存入对应值的信息 Map。
     */
    private static final Map<String, List<String>> EXTRA_FIELDS_BY_VALUESOURCE;

    protected static final String GL_ASSIST = "gl_assist";
    protected static final String BD_ASSTACTTYPE = "bd_asstacttype";

	/**
	 * Shared by the gl_assist query and the value queries. Each batch becomes one IN filter with
	 * up to 500,000 ids.
	 */
	private static final int ASSGRP_BATCH_SIZE = 500000;

    static {
        // Fields listed for a valuesource are appended to its select list and copied into every
        // fieldMap of that source.
        Map<String, List<String>> m = new HashMap<>();
        // 客户时额外查询 chkisinternalcompany，供 handler 自行判断内部往来
        m.put("bd_customer", Collections.singletonList("chkisinternalcompany"));
        EXTRA_FIELDS_BY_VALUESOURCE = Collections.unmodifiableMap(m);
    }

    /**
     * 各 Handler 实现具体查询逻辑，keys 与 result_fields 一致，由 {@link #query} 传入。
     *
     * @param taskInfo      采集任务 DynamicObject
     * @param dynamicParams 动态参数
     * @param selectors     选择维度列表，与 result_fields.field_name 一一对应
     * @return 数据行列表，每行 Object[] 与 selectors 列一一对应
     */
    protected abstract List<Object[]> doQuery(DynamicObject taskInfo,
                                               Map<String, Object> dynamicParams,
                                               List<String> selectors);

    @Override
    public List<Object[]> query(DynamicObject taskInfo,
                                Map<String, Object> dynamicParams,
                                List<String> selectors) {
        // Logs the full dynamicParams map on every call.
        log.info("[GlQuery] query start, dynamicParams={}", dynamicParams);
        return doQuery(taskInfo, dynamicParams, selectors);
    }



    /**
     * 从 taskInfo 的 booktype_src.number 属性获取 booktype 编码。
     *
     * @param taskInfo 任务 DynamicObject，可为 null
     * @return booktype 编码，无法获取时返回 null
     */
    protected String getBookTypeNumber(DynamicObject taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        DynamicObject booktypeSrc = taskInfo.getDynamicObject("booktype_src");
        return booktypeSrc != null ? booktypeSrc.getString("number") : null;
    }

    /**
     * 从 dynamicParams 中获取指定 key 的首个字符串值。
     *
     * @param params Map&lt;String, List&lt;String&gt;&gt;
     * @param key    参数名
     * @return 首个值，无则返回 null
     */
    protected String firstValue(Map<String, List<String>> params, String key) {
        if (params == null) {
            return null;
        }
        List<String> values = params.get(key);
        return (values != null && !values.isEmpty()) ? values.get(0) : null;
    }

    /**
     * 从 dynamicParams 中获取指定 key 的全部值列表。
     *
     * @param params Map&lt;String, List&lt;String&gt;&gt;
     * @param key    参数名
     * @return 值列表，无则返回空列表
     */
    protected List<String> allValues(Map<String, List<String>> params, String key) {
        if (params == null) {
            return Collections.emptyList();
        }
        List<String> values = params.get(key);
        return values != null ? values : Collections.emptyList();
    }

    /**
     * 根据 assgrpIdSet 一次批量获取所有 assgrpId → flexValueId 列表原始映射。
     * 从 gl_assist 表中查询 id 和 assvals 字段，解析 assvals JSON 获取字段和值的映射。
     * 分批（每批 500,000）查询，与 {@link #queryFlexValueInfos} 同一批次大小。
     *
     * @param assgrpIds 需查询的 assgrpId Set
     * @return Map&lt;assgrpId, Map&lt;flexField, flexValueId&gt;&gt;，assvals 为空或未查到的 assgrpId 不存入
     */
    protected Map<Long, Map<String, Object>> queryAssgrpIdToFlexValueId(Set<Long> assgrpIds) {
        // assgrpIds must not be null. An empty set returns an empty map without any query.
        Map<Long, Map<String, Object>> result = new HashMap<>(assgrpIds.size());
        if (assgrpIds.isEmpty()) {
            return result;
        }
        // 分批获取 assgrp 对应的 assvals
        List<Long> idList = new ArrayList<>(assgrpIds);
        int total = idList.size();
        // For example, 1,200,000 ids run as three queries: 0–499,999, 500,000–999,999 and
        // 1,000,000–1,199,999.
        for (int start = 0; start < total; start += ASSGRP_BATCH_SIZE) {
            // subList is a view, and the batch is copied into a HashSet for the filter.
            List<Long> batch = idList.subList(start, Math.min(start + ASSGRP_BATCH_SIZE, total));
            DynamicObjectCollection rows = QueryServiceHelper.query(
                GL_ASSIST,
                "id,assvals",
                new QFilter[]{new QFilter("id", "in", new HashSet<>(batch))});
            for (DynamicObject row : rows) {
                Long id = row.getLong("id");
                String assvals = row.getString("assvals");
                // Rows with empty assvals get no entry, so those assgrp ids are also missing from
                // selectAssgrpInfoMap's result.
                if (StringUtils.isNotEmpty(assvals)) {
                    // Keys are flex field names and values are value ids. Null values are dropped
                    // here so they never enter the id sets or filters.
                    JSONObject json = JSONObject.parseObject(assvals);
                    Map<String, Object> flexValueMap = new HashMap<>(json.size());
                    for (Map.Entry<String, Object> entry : json.entrySet()) {
                        if (entry.getValue() != null) {
                            flexValueMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                    result.put(id, flexValueMap);
                }
            }
        }
        return result;
    }

    /**
     * 从 assgrpId→flexValueId 映射中收集所有出现的辅助核算字段名。
     *
     * @param assgrpIdToFlexValueId {@link #queryAssgrpIdToFlexValueId} 返回的映射
     * @return 辅助核算字段名集合（去重）
     */
    protected Set<String> collectAllFlexFields(Map<Long, Map<String, Object>> assgrpIdToFlexValueId) {
        Set<String> flexFields = new HashSet<>();
        for (Map<String, Object> flexValueMap : assgrpIdToFlexValueId.values()) {
            flexFields.addAll(flexValueMap.keySet());
        }
        return flexFields;
    }

    /**
     * 根据辅助核算字段名，批量查询辅助核算类型信息（bd_asstacttype）。
     *
     * @param flexFields 辅助核算字段名集合
     * @return Map&lt;flexField, String[3]{number, valuetype, valuesource}&gt;，
     *         无匹配时不存入（不抛异常）
     */
    protected Map<String, String[]> queryFlexFieldInfo(Set<String> flexFields) {
        // Only rows with flexid 2 are matched. A flex field without a row stays absent and is
        // later skipped in selectAssgrpInfoMap. If rows repeat a flexfield, the last one wins.
        Map<String, String[]> result = new HashMap<>(flexFields.size());
        if (flexFields.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(
            BD_ASSTACTTYPE,
            "flexfield,number,valuetype,valuesource",
            new QFilter[]{
                new QFilter("flexfield", "in", flexFields),
                new QFilter("flexid", "=", 2L)
            });
        for (DynamicObject row : rows) {
            String flexField = row.getString("flexfield");
            // The index order number, valuetype, valuesource is read as info[1], info[2] in
            // queryFlexValueInfos and as typeInfo[0] in selectAssgrpInfoMap. Reordering it breaks
            // both.
            result.put(flexField, new String[]{
                    row.getString("number"),
                    row.getString("valuetype"),
                    row.getString("valuesource")
            });
        }
        return result;
    }

    /**
     * 批量查询辅助核算维度的真实信息（基础资料 id + number + name）。
     *
     * <p>流程分三阶段：
     * <ol>
     *   <li><b>收集</b>：从 {@code assgrpIdToFlexValueId} 中按 flexField 分组收集所有值 ID；</li>
     *   <li><b>按 valuesource 分组批量查询</b>：跳过 valuetype 为 3 或无 valuesource 的维度，
     *       同一 valuesource（如 bd_customer）的值 ID 合并后分批查询，结果作为共享分区；</li>
     *   <li><b>构建结果</b>：每个 flexField 对应一个分区（所有该 valuesource 的 flexField 共享同一分区对象）。</li>
     * </ol>
     *
     * @param flexFieldInfo         {@link #queryFlexFieldInfo} 返回的维度类型信息
     * @param assgrpIdToFlexValueId {@link #queryAssgrpIdToFlexValueId} 返回的 assgrpId→值ID 映射
     * @param flexFieldPropMap      可为 null；非 null 时写入 flexField → [idProp, numberProp, nameProp]
     * @return Map&lt;flexField, Map&lt;flexValueId, fieldMap&gt;&gt;，其中 fieldMap 含 number、name、id
     *         及各 valuesource 在 {@link #EXTRA_FIELDS_BY_VALUESOURCE} 中配置的额外字段。
     *         同一 valuesource 的多个 flexField 共享同一个分区对象，节约内存。
     */
    protected Map<String, Map<Object, Map<String, Object>>> queryFlexValueInfos(
            Map<String, String[]> flexFieldInfo,
            Map<Long, Map<String, Object>> assgrpIdToFlexValueId,
            Map<String, String[]> flexFieldPropMap) {

        // ---- Stage 1: 按 flexField 收集所有值 ID ----
        Map<String, Set<Object>> flexFieldToValueIds = new HashMap<>();
        // Ids keep the type they were parsed with from JSON. The lookup in selectAssgrpInfoMap
        // turns Integer into Long to match the ids returned by the query.
        for (Map<String, Object> flexValueMap : assgrpIdToFlexValueId.values()) {
            for (Map.Entry<String, Object> entry : flexValueMap.entrySet()) {
                flexFieldToValueIds.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).add(entry.getValue());
            }
        }

        Map<String, Map<Object, Map<String, Object>>> result = new HashMap<>(flexFieldInfo.size());

        // ---- Stage 2: 按 valuesource 分组，每组合并查询 ----
        Map<String, List<String>> sourceToFlexFields = new HashMap<>();
        Map<String, String[]> sourcePropMap = new HashMap<>();  // valuesource → [idProp, numberProp, nameProp]

        for (Map.Entry<String, String[]> entry : flexFieldInfo.entrySet()) {
            String flexField = entry.getKey();
            String[] info = entry.getValue();
            String valuetype = info[1];
            String valuesource = info[2];
            // Fields with valuetype "3" or no valuesource get no partition, so their value info
            // later resolves to null.
            if ("3".equals(valuetype) || StringUtils.isEmpty(valuesource)) {
                continue;
            }
            Set<Object> valueIds = flexFieldToValueIds.get(flexField);
            if (valueIds == null || valueIds.isEmpty()) {
                continue;
            }
            sourceToFlexFields.computeIfAbsent(valuesource, k -> new ArrayList<>()).add(flexField);
            // Metadata is resolved once per valuesource and reused for every flex field of that
            // source.
            if (!sourcePropMap.containsKey(valuesource)) {
                String numberProperty = "number";
                String nameProperty = "name";
                String idProperty = "id";
                try {
                    // A missing entity, or one that is not a BasedataEntityType, throws into the
                    // catch below, and the defaults id/number/name are kept.
                    BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valuesource);
                    if (entityType != null) {
                        if (StringUtils.isNotBlank(entityType.getNumberProperty())) {
                            numberProperty = entityType.getNumberProperty();
                        }
                        if (StringUtils.isNotBlank(entityType.getNameProperty())) {
                            nameProperty = entityType.getNameProperty();
                        }
                        if (entityType.getPrimaryKey() != null) {
                            idProperty = entityType.getPrimaryKey().getName();
                        }
                    }
                } catch (Exception ignore) {
                    // 取元数据失败时使用默认属性名 id/number/name
                }
                sourcePropMap.put(valuesource, new String[]{idProperty, numberProperty, nameProperty});
            }
        }

        for (Map.Entry<String, List<String>> srcEntry : sourceToFlexFields.entrySet()) {
            String valuesource = srcEntry.getKey();
            List<String> flexFields = srcEntry.getValue();
            // This is never null, because sourcePropMap is filled in the same loop that fills
            // sourceToFlexFields.
            String[] props = sourcePropMap.get(valuesource);
            String idProperty = props[0];
            String numberProperty = props[1];
            String nameProperty = props[2];

            // 汇总该 valuesource 下所有 flexField 的全部值 ID（去重）
            Set<Object> allValueIds = new HashSet<>();
            for (String ff : flexFields) {
                Set<Object> ids = flexFieldToValueIds.get(ff);
                if (ids != null) {
                    allValueIds.addAll(ids);
                }
            }

            // ---- 分批 QueryServiceHelper ----
            String selectFields = null;
            // When name and number are the same property, it is selected only once.
            if (nameProperty != null && nameProperty.equals(numberProperty)) {
                selectFields = idProperty + "," + numberProperty;
            } else {
                selectFields = idProperty + "," + numberProperty + "," + nameProperty;
            }
            List<String> extraFields = EXTRA_FIELDS_BY_VALUESOURCE.getOrDefault(valuesource, Collections.emptyList());
            if (!extraFields.isEmpty()) {
                selectFields = selectFields + "," + String.join(",", extraFields);
            }

            List<Object> valueIdList = new ArrayList<>(allValueIds);
            Map<Object, Map<String, Object>> sharedIdToInfo = new HashMap<>(allValueIds.size());
            for (int start = 0; start < valueIdList.size(); start += ASSGRP_BATCH_SIZE) {
                List<Object> batch = valueIdList.subList(start, Math.min(start + ASSGRP_BATCH_SIZE, valueIdList.size()));
                DynamicObjectCollection valRows = QueryServiceHelper.query(
                    valuesource, selectFields, new QFilter[]{ new QFilter(idProperty, "in", new HashSet<>(batch)) });
                for (DynamicObject valRow : valRows) {
                    Map<String, Object> fieldMap = new HashMap<>(8);
                    // fieldMap keys are the resolved property names, not the literals
                    // number/name/id. Callers read flexFieldPropMap to know which names apply.
                    // When name equals number, both puts share one key.
                    fieldMap.put(numberProperty, valRow.getString(numberProperty));
                    fieldMap.put(nameProperty, valRow.getString(nameProperty));
                    fieldMap.put(idProperty, valRow.get(idProperty));
                    for (String extraField : extraFields) {
                        fieldMap.put(extraField, valRow.get(extraField));
                    }
                    // Entries are keyed by the id object as the query returns it, so lookups must
                    // use the same type.
                    sharedIdToInfo.put(valRow.get(idProperty), fieldMap);
                }
            }

            // ---- 每个 flexField 共享同一个 Map ----
            for (String flexField : flexFields) {
                // Every flex field of one valuesource gets the same map instance. Changing it
                // through one field changes it for all of them.
                result.put(flexField, sharedIdToInfo);
                if (flexFieldPropMap != null) {
                    flexFieldPropMap.put(flexField, new String[]{idProperty, numberProperty, nameProperty});
                }
            }
        }

        return result;
    }

    /**
     * 根据一次批量返回的所有辅助核算类型和对应的辅助核算对象属性信息，构建 Map。
     *
     * <p>内层值为 {@link #queryFlexValueInfos} 输出结果中对应值 ID 的信息 Map，未查到时为 null。</p>
     *
     * @param assgrpIds 本次查询涉及的所有 assgrpId
     * @return Map&lt;assgrpId, Map&lt;辅助核算类型编码, Map(attrName -> attrValue)&gt;&gt;
     */
    protected Map<Long, Map<String, Map<String, Object>>> selectAssgrpInfoMap(Set<Long> assgrpIds) {
        Map<Long, Map<String, Map<String, Object>>> assgrpInfo = new HashMap<>(assgrpIds.size());
        if (assgrpIds.isEmpty()) {
            return assgrpInfo;
        }

        // Step 1: 批量查 assgrp → flexValueId（Map<String, Object>）
        Map<Long, Map<String, Object>> assgrpIdToFlexValueId = queryAssgrpIdToFlexValueId(assgrpIds);

        // Step 2: 收集所有出现的维度不重复 Set
        Set<String> allFlexFields = collectAllFlexFields(assgrpIdToFlexValueId);

        // Step 3: 批量获取维度类型（number/valuetype/valuesource）
        Map<String, String[]> flexFieldInfo = queryFlexFieldInfo(allFlexFields);

        // Step 4: 批量获取维度真实值（valuesource 分区 + 额外字段）
        Map<String, String[]> flexFieldPropMap = new HashMap<>();
        Map<String, Map<Object, Map<String, Object>>> flexFieldToIdInfoMap =
                queryFlexValueInfos(flexFieldInfo, assgrpIdToFlexValueId, flexFieldPropMap);

        // Step 5: 为每个 assgrp 构建 Map<String, Map<String, Object>> 返回结构
        for (Map.Entry<Long, Map<String, Object>> entry : assgrpIdToFlexValueId.entrySet()) {
            Long assgrpId = entry.getKey();
            Map<String, Object> flexValueMap = entry.getValue();

            Map<String, Map<String, Object>> dimMap = new HashMap<>(flexValueMap.size());  // 类型编码 → 值信息

            for (Map.Entry<String, Object> flexEntry : flexValueMap.entrySet()) {
                String flexField = flexEntry.getKey();
                Object valueId = flexEntry.getValue();
                // JSON 解析出的 Integer 统一转为 Long，与查询返回的 id 类型一致
                if (valueId instanceof Integer) {
                    valueId = ((Integer) valueId).longValue();
                }

                String[] typeInfo = flexFieldInfo.get(flexField);
                // Flex fields with no bd_asstacttype row are left out of dimMap.
                if (typeInfo == null) {
                    continue;
                }
                String typeNumber = typeInfo[0];
                Map<Object, Map<String, Object>> idToInfo = flexFieldToIdInfoMap.get(flexField);
                Map<String, Object> valInfo = idToInfo != null ? idToInfo.get(valueId) : null;

                // The key is the type number, so flex fields with equal type numbers overwrite
                // each other. The value is null when the field was skipped or the id was not
                // found.
                dimMap.put(typeNumber, valInfo);
            }
            // Every assgrp with non-empty assvals gets an entry, even when its dimMap ends up
            // empty.
            assgrpInfo.put(assgrpId, dimMap);
        }

        return assgrpInfo;
    }


}
