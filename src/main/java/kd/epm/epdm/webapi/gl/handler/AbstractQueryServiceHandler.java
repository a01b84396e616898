/*
 * Turns a task's configured filter rows into query conditions for a subclass's data query, and
 * converts query results into Object[] rows ordered by a selector list. buildQFilters parses each
 * row into a QFilter and folds them by their brackets and AND/OR links into a single root
 * condition. Rows on assgrp columns become no QFilter at all: their fixed values are written into
 * the dynamic parameter map instead. So buildQFilters should run before hasAssgrpFilter and
 * buildAssgrpFilter, which read that map; matchesAssgrpFilter then tests rows in memory. Selectors
 * are the shared column order: select fields, row paths and flat-row lookups all turn '_' into '.'
 * so each output column i matches selector i.
 */
package kd.epm.epdm.webapi.gl.handler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.CompareTypeEnum;

public abstract class AbstractQueryServiceHandler extends AbstractGlQueryHandler {

    /**
     * Matched only as a whole path segment "assgrp." by isAssgrpFilterColumn and
     * injectAssgrpFixedParam.
     */
    protected static final String ASSGRP_KEY = "assgrp";

    /**
     * Prefix of the parameter keys in the form assgrp_<type>_<subField>, written by
     * injectAssgrpFixedParam and parsed by buildAssgrpFilter.
     */
    protected static final String ASSGRP_PARAM_PREFIX = "assgrp_";

    protected static final int BATCH_IN_LIMIT = 100_000;

    /**
     * Returns an empty array, not null, when there are no filter rows or no usable entries, so
     * callers can pass the result straight to a query. This call may also add fixed assgrp values
     * to dynamicParams as a side effect.
     */
    protected QFilter[] buildQFilters(DynamicObject taskInfo, Map<String, Object> dynamicParams) {
        DynamicObjectCollection filters = taskInfo.getDynamicObjectCollection("filters");
        if (filters == null || filters.isEmpty()) {
            return new QFilter[0];
        }
        List<FilterEntry> entries = parseFilterEntries(filters, dynamicParams);
        if (entries.isEmpty()) {
            return new QFilter[0];
        }
        QFilter root = buildFromEntries(entries);
        if (root == null) {
            return new QFilter[0];
        }
        return new QFilter[]{root};
    }

    /**
     * Each kept row becomes one FilterEntry in row order. A link of "OR" in any case, after
     * trimming, means OR; null or any other text means AND.
     */
    private List<FilterEntry> parseFilterEntries(DynamicObjectCollection filters, Map<String, Object> dynamicParams) {
        List<FilterEntry> result = new ArrayList<>(filters.size());
        for (DynamicObject row : filters) {
            String fieldPath = row.getString("filter_column");
            String compare = row.getString("filter_compare");
            String filterType = row.getString("filter_type");
            boolean isVar = row.getBoolean("isvar");
            String fixedValue = row.getString("filter_value_fixed");
            String leftBracket = row.getString("filter_left_bracket");
            String rightBracket = row.getString("filter_right_bracket");
            String link = row.getString("filter_link");

            // Rows with no column are dropped before anything else, including their brackets,
            // which can leave the remaining brackets unbalanced.
            if (StringUtils.isEmpty(fieldPath)) {
                continue;
            }

            // assgrp字段不生成QFilter，固定值注入dynamicParams
            if (isAssgrpFilterColumn(fieldPath)) {
                if (!isVar && StringUtils.isNotEmpty(fixedValue) && dynamicParams != null) {
                    injectAssgrpFixedParam(fieldPath, fixedValue, dynamicParams);
                }
                continue;  // isVar=true的assgrp断言完全由遍历dynamicParams处理，无需这里干预
            }

            if (StringUtils.isEmpty(compare)) {
                continue;
            }
            List<String> values;
            if (isVar) {
                // The parameter key comes from the column and the comparison, so one column can
                // carry different runtime values per comparison.
                String paramKey = EPDMETLTaskHelper.getParamNumber(fieldPath, compare);
                Object raw = dynamicParams != null ? dynamicParams.get(paramKey) : null;
                values = toStringList(raw);
            } else {
                // Fixed values are split on commas without trimming, e.g. "A, B" gives ["A", "
                // B"].
                values = StringUtils.isEmpty(fixedValue)
                        ? Collections.<String>emptyList()
                        : Arrays.asList(fixedValue.split(","));
            }
            // Rows without a value are skipped, except fixed IS_NULL and IS_NOT_NULL rows, which
            // never read the value.
            boolean needsNoValue = !isVar && ("is_null".equals(compare) || "is_not_null".equals(compare));
            if (!needsNoValue && (values == null || values.isEmpty())) {
                continue;
            }
            // Each entry keeps its own bracket flags. Only exactly "(" or ")" counts, so a row
            // opens or closes at most one level.
            QFilter qf = buildSingleQFilter(fieldPath, compare, filterType, values);
            if (qf == null) {
                continue;
            }
            FilterEntry entry = new FilterEntry();
            entry.qfilter = qf;
            entry.leftBracket = "(".equals(leftBracket);
            entry.rightBracket = ")".equals(rightBracket);
            entry.isOr = "OR".equalsIgnoreCase(link != null ? link.trim() : "");
            result.add(entry);
        }
        return result;
    }

    /**
     * Every comparison except IN and NOT_IN reads only values.get(0); any further values are
     * ignored. The LIKE patterns are built from the raw string without type parsing, e.g. CONTAINS
     * "abc" gives "%abc%".
     */
    private QFilter buildSingleQFilter(String fieldPath, String compare, String filterType, List<String> values) {
        CompareTypeEnum compareType;
        try {
            // A comparison name the enum rejects by throwing is logged and treated as EQ, so a bad
            // row still filters instead of failing the task.
            compareType = CompareTypeEnum.get(compare);
        } catch (Exception e) {
            log.warn("[GlQuery] unknown filter_compare '{}', fall back to EQ for field '{}'", compare, fieldPath);
            compareType = CompareTypeEnum.EQ;
        }
        switch (compareType) {
            case EQ:
                return new QFilter(fieldPath, "=", parseValue(filterType, values.get(0)));
            case IN:
                return new QFilter(fieldPath, "in", parseValues(filterType, values));
            case NOT_IN:
                return new QFilter(fieldPath, "not in", parseValues(filterType, values));
            case CONTAINS:
                return new QFilter(fieldPath, "like", "%" + values.get(0) + "%");
            case STARTS_WITH:
                return new QFilter(fieldPath, "like", values.get(0) + "%");
            case ENDS_WITH:
                return new QFilter(fieldPath, "like", "%" + values.get(0));
            case GT:
                return new QFilter(fieldPath, ">", parseValue(filterType, values.get(0)));
            case GTE:
                return new QFilter(fieldPath, ">=", parseValue(filterType, values.get(0)));
            // LE maps to a strict "<" and LTE to "<=".
            case LE:
                return new QFilter(fieldPath, "<", parseValue(filterType, values.get(0)));
            case LTE:
                return new QFilter(fieldPath, "<=", parseValue(filterType, values.get(0)));
            case NEQ:
                return new QFilter(fieldPath, "!=", parseValue(filterType, values.get(0)));
            case IS_NULL:
                // Null and not-null checks never read the values list. For variable rows, though,
                // parseFilterEntries still needs a value before it reaches here.
                return new QFilter(fieldPath, "is null", null);
            case IS_NOT_NULL:
                return new QFilter(fieldPath, "is not null", null);
            default:
                log.warn("[GlQuery] unsupported filter_compare '{}', fall back to EQ for field '{}'", compare, fieldPath);
                return new QFilter(fieldPath, "=", parseValue(filterType, values.get(0)));
        }
    }

    /**
     * A type that getBy does not know, or a value that fails to parse, falls back to the raw
     * string, so the comparison then runs against text.
     */
    private Object parseValue(String filterType, String rawValue) {
        DataModelFieldDataTypeEnum typeEnum = DataModelFieldDataTypeEnum.getBy(filterType);
        if (typeEnum == null) {
            return rawValue;
        }
        try {
            return typeEnum.parseObject(rawValue);
        } catch (Exception e) {
            log.warn("[GlQuery] parseValue failed for type '{}', value='{}', use raw string", filterType, rawValue);
            return rawValue;
        }
    }

    /**
     * The LinkedHashSet drops duplicates and keeps their first order, e.g. ["1","2","1"] gives
     * {1,2} for IN.
     */
    private Set<Object> parseValues(String filterType, List<String> rawValues) {
        Set<Object> result = new LinkedHashSet<>(rawValues.size());
        for (String v : rawValues) {
            result.add(parseValue(filterType, v));
        }
        return result;
    }

    /**
     * Folds entries left to right, each joining the result so far by its own link; the first
     * entry's link, and the first link inside a group, has nothing to join. Example: A; "(" B with
     * AND; C with OR ")". B pushes A and AND, C makes B or C, and the close gives A and (B or C).
     */
    private QFilter buildFromEntries(List<FilterEntry> entries) {
        Deque<QFilter> stackFilter = new ArrayDeque<>();
        Deque<Boolean> stackNextIsOr = new ArrayDeque<>();
        QFilter current = null;

        for (int i = 0; i < entries.size(); i++) {
            FilterEntry entry = entries.get(i);
            if (entry.leftBracket) {
                stackFilter.push(current);
                // The group joins the filter before it by the link of the row that opens it. That
                // link is saved here, because current is null and the row only starts the group.
                stackNextIsOr.push(entry.isOr);
                current = null;
            }

            if (current == null) {
                current = entry.qfilter;
            } else {
                if (entry.isOr) {
                    current = current.or(entry.qfilter);
                } else {
                    current = current.and(entry.qfilter);
                }
            }

            if (entry.rightBracket) {
                // A closing bracket with no open group is ignored; its entry is already merged
                // into current.
                if (stackFilter.isEmpty()) {
                    continue;
                }
                QFilter grouped = current;
                current = stackFilter.pop();
                boolean outerNextIsOr = stackNextIsOr.pop();
                if (current == null) {
                    current = grouped;
                } else {
                    if (outerNextIsOr) {
                        current = current.or(grouped);
                    } else {
                        current = current.and(grouped);
                    }
                }
            }
        }

        // Groups left open at the end are closed here, innermost first, each joined to its outer
        // filter by the link saved when it opened.
        while (!stackFilter.isEmpty()) {
            QFilter upper = stackFilter.pop();
            boolean outerNextIsOr = stackNextIsOr.pop();
            // No outer filter to join: the group stands alone and its saved link is discarded.
            if (upper == null) {
                continue;
            }
            if (outerNextIsOr) {
                current = upper.or(current);
            } else {
                current = upper.and(current);
            }
        }
        return current;
    }

    /**
     * Null stays null, so callers treat it like an empty list. A List is returned as is, and any
     * other value becomes one string, e.g. 5 gives ["5"]. A comma string is not split here, unlike
     * fixed values.
     */
    protected List<String> toStringList(Object raw) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof List) {
            return (List<String>) raw;
        }
        return Collections.singletonList(raw.toString());
    }

    /**
     * One parsed filter row: its condition, whether it opens or closes a group, and whether it
     * joins the preceding condition by OR.
     */
    private static class FilterEntry {
        QFilter qfilter;
        boolean leftBracket;
        boolean rightBracket;
        boolean isOr;
    }

    /**
     * True for any key with the prefix, even when its value is null or empty and buildAssgrpFilter
     * would skip it.
     */
    protected boolean hasAssgrpFilter(Map<String, Object> params) {
        if (params == null) {
            return false;
        }
        for (String key : params.keySet()) {
            if (key != null && key.startsWith(ASSGRP_PARAM_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result maps type number to sub-field to the allowed values. Keys split at the last
     * underscore, so "assgrp_a_b_name" gives type "a_b" and sub-field "name". Values for the same
     * pair are merged into one set.
     */
    protected Map<String, Map<String, Set<String>>> buildAssgrpFilter(Map<String, Object> params) {
        Map<String, Map<String, Set<String>>> filter = new HashMap<>();
        if (params == null) {
            return filter;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(ASSGRP_PARAM_PREFIX)) {
                continue;
            }
            String withoutPrefix = key.substring(ASSGRP_PARAM_PREFIX.length());
            int lastUs = withoutPrefix.lastIndexOf('_');
            // Skips keys with no underscore after the prefix, or one at its very start.
            if (lastUs <= 0) {
                continue;
            }
            String typeNumber = withoutPrefix.substring(0, lastUs);
            String subField = withoutPrefix.substring(lastUs + 1);
            if (typeNumber.isEmpty() || subField.isEmpty()) {
                continue;
            }
            List<String> values = toStringList(entry.getValue());
            if (values == null || values.isEmpty()) {
                continue;
            }
            filter.computeIfAbsent(typeNumber, k -> new HashMap<>())
                    .computeIfAbsent(subField, k -> new HashSet<>())
                    .addAll(values);
        }
        return filter;
    }

    /**
     * Matches "assgrp.x.y" and "entry.assgrp.x.y", but not a column that only ends in "assgrp".
     */
    private boolean isAssgrpFilterColumn(String fieldPath) {
        return fieldPath.startsWith(ASSGRP_KEY + ".") || fieldPath.contains("." + ASSGRP_KEY + ".");
    }

    /**
     * Only the text after the first "assgrp." is used, split at its last dot:
     * "e.assgrp.0001.number" gives key "assgrp_0001_number". A type with dots keeps them, e.g.
     * "assgrp.a.b.name" gives type "a.b".
     */
    private void injectAssgrpFixedParam(String fieldPath, String fixedValue, Map<String, Object> dynamicParams) {
        int assgrpIdx = fieldPath.indexOf(ASSGRP_KEY + ".");
        if (assgrpIdx < 0) {
            return;
        }
        String afterAssgrp = fieldPath.substring(assgrpIdx + ASSGRP_KEY.length() + 1);
        int lastDot = afterAssgrp.lastIndexOf('.');
        if (lastDot <= 0) {
            return;
        }
        String typeNumber = afterAssgrp.substring(0, lastDot);
        String subField = afterAssgrp.substring(lastDot + 1);
        if (subField.isEmpty()) {
            return;
        }
        String paramKey = ASSGRP_PARAM_PREFIX + typeNumber + "_" + subField;
        // putIfAbsent keeps a runtime value already under the same key, so a passed-in parameter
        // wins over the configured fixed value.
        dynamicParams.putIfAbsent(paramKey, Arrays.asList(fixedValue.split(",")));
    }

    /**
     * All type/sub-field pairs must match (AND), while one pair matches if the row's value is any
     * of its allowed values (OR). An empty filter accepts every row. A missing type, member or
     * sub-field is looked up as null, and values are compared as strings.
     */
    protected boolean matchesAssgrpFilter(Map<String, Map<String, Object>> dimMap,
                                          Map<String, Map<String, Set<String>>> assgrpFilter) {
        for (Map.Entry<String, Map<String, Set<String>>> filterEntry : assgrpFilter.entrySet()) {
            String typeNumber = filterEntry.getKey();
            Map<String, Set<String>> subFieldFilters = filterEntry.getValue();
            Map<String, Object> memberInfo = dimMap != null ? dimMap.get(typeNumber) : null;
            for (Map.Entry<String, Set<String>> subEntry : subFieldFilters.entrySet()) {
                String subField = subEntry.getKey();
                Set<String> allowedValues = subEntry.getValue();
                Object val = memberInfo != null ? memberInfo.get(subField) : null;
                if (!allowedValues.contains(val != null ? val.toString() : null)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Base fields come first, then selectors in order, without duplicates. Every '_' becomes '.',
     * e.g. base ["id"] plus ["org_name","id"] gives "id,org.name".
     */
    protected String buildSelectFieldsFromSelectors(String[] baseFields, List<String> selectorList) {
        Set<String> fields = new LinkedHashSet<>();
        if (baseFields != null) {
            for (String f : baseFields) {
                if (f != null && !f.isEmpty()) {
                    fields.add(f);
                }
            }
        }
        if (selectorList != null) {
            for (String sel : selectorList) {
                if (sel == null) {
                    continue;
                }
                fields.add(sel.replace('_', '.'));
            }
        }
        return String.join(",", fields);
    }

    /**
     * Keys are the property names exactly as passed. A property the row cannot return is left out
     * of the map rather than stored as null.
     */
    protected List<Map<String, Object>> flattenDynamicRows(DynamicObjectCollection rows, String[] propNames) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> rowMap = new HashMap<>();
            for (String prop : propNames) {
                try {
                    rowMap.put(prop, row.get(prop));
                } catch (Exception ignored) {
                    // 字段不存在忽略
                }
            }
            result.add(rowMap);
        }
        return result;
    }

    /**
     * 将扁平 Row 集合按 selectorList 转换为 Object[]。
     * DynamicObject 值（引用字段）自动降级为 pkValue；其余值原样返回。
     */
    protected List<Object[]> convertFlatRowsToResult(List<Map<String, Object>> flatRows, List<String> selectorList) {
        // Each output array has one slot per selector, in selector order.
        if (flatRows == null || flatRows.isEmpty() || selectorList == null || selectorList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object[]> dataList = new ArrayList<>(flatRows.size());
        for (Map<String, Object> row : flatRows) {
            Object[] out = new Object[selectorList.size()];
            for (int i = 0; i < selectorList.size(); i++) {
                out[i] = extractFlatFieldValue(row, selectorList.get(i));
            }
            dataList.add(out);
        }
        return dataList;
    }

    /**
     * Looks up the dotted form first and the raw selector only when that is null, e.g. "org_name"
     * tries "org.name" then "org_name".
     */
    protected Object extractFlatFieldValue(Map<String, Object> row, String selector) {
        if (selector == null) {
            return null;
        }
        String rowKey = selector.replace('_', '.');
        Object val = row.get(rowKey);
        if (val == null) {
            val = row.get(selector);
        }
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).getPkValue();
        }
        return val;
    }

    /**
     * 预计算每个 selector 对应的 Row 取值字段名（以'.'分隔）
     */
    protected String[] buildRowPaths(List<String> selectorList) {
        // The paths use the same '_'-to-'.' rule as buildSelectFieldsFromSelectors, so they name
        // the columns the query selected. A null selector keeps a null path.
        String[] paths = new String[selectorList.size()];
        for (int i = 0; i < selectorList.size(); i++) {
            String sel = selectorList.get(i);
            paths[i] = sel != null ? sel.replace('_', '.') : null;
        }
        return paths;
    }

    /**
     * 按预计算的字段名从 Row 中取 Object[]
     */
    protected Object[] extractRowByPaths(Row row, String[] paths) {
        Object[] out = new Object[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // A null path yields a null column without calling row.get, keeping column positions
            // aligned.
            out[i] = paths[i] != null ? row.get(paths[i]) : null;
        }
        return out;
    }

    /**
     * 统一流式查询：queryDataSet + try-with-resources + Row → Object[]
     */
    protected List<Object[]> streamQuery(String entityName, String selectFields,
                                         QFilter[] qfilters, String[] rowPaths) {
        // Every row is collected in memory before returning.
        List<Object[]> dataList = new ArrayList<>();
        // The concrete subclass's name is passed as the query's key string. The DataSet is closed
        // by try-with-resources even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(),
                entityName, selectFields, qfilters, null)) {
            while (ds.hasNext()) {
                dataList.add(extractRowByPaths(ds.next(), rowPaths));
            }
        }
        return dataList;
    }
}
