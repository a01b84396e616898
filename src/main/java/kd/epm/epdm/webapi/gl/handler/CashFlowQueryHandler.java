/*
 * Queries cash flow balances from a ledger open API and returns one value array per result row,
 * with columns in the caller's selector order. doQuery checks the org, book type and period, then
 * splits the assgrp filters into two groups. Single-number filters go into the request; all others
 * are applied locally after the call. After the call, each row's numeric assgrp id is swapped in
 * place for its loaded dimension details. Each selector is then read from the row by a prebuilt
 * extractor.
 */
package kd.epm.epdm.webapi.gl.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.D;

/**
 * 现金流量余额 对接 /v2/gl/getCashflowApi 接口
 * <p>
 * 1. 核算组织(number) <br/>
 * 2. 币别(number) <br/>
 * 3. 期间(number) <br/>
 * 4. 账簿类型(number) <br/>
 * 5. 现金流量项目(number) <br/>
 * 6. 核算维度 assgrp.[typeNumber].number/name <br/>
 * </p>
 */
public class CashFlowQueryHandler extends AbstractApiQueryHandler {

    /**
     * Open API path passed to OpenApiSdkUtil.invoke for every query.
     */
    private static final String CASHFLOW_API_PATH = "/v2/gl/getCashflowApi";
    /**
     * Names both the row field that holds the assgrp id, later replaced by a dimension map, and
     * the prefix of assgrp.type.field selectors and parameters.
     */
    private static final String ASSGRP_KEY = "assgrp";

    /**
     * 当前行字段取值策略抽象
     */
    @FunctionalInterface
    private interface FieldExtractor {
        /**
         * Returns one column value for a row, or null when the row lacks it; convertToResult calls
         * it once per selector per row.
         */
        Object extract(Map<String, Object> row);
    }

    @Override
    protected List<Object[]> doQuery(DynamicObject taskInfo,
                                     Map<String, Object> dynamicParams,
                                     List<String> selectors) {
        // === 1. 解析参数 ===
        Map<String, List<String>> params = extractApiParamsDirect(dynamicParams);
        // With no selectors, the API still gets ["assgrp"] as selectors and group-bys, and each
        // result row is an empty array.
        List<String> selectorList = selectors != null ? selectors : new ArrayList<>();

        // === 2. 参数校验 ===
        String orgNumber = firstValue(params, "org.number");
        // These three values are read here only for validation; buildRequestData reads them again
        // to fill the request.
        String bookTypeNumber = getBookTypeNumber(taskInfo);
        String periodNumber = firstValue(params, "period.number");
        if (orgNumber == null || orgNumber.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("[GlQuery][CashFlow] 核算组织(org)不能为空", "CashFlowQueryHandler_1", "epm-epml-webapi"));
        }
        if (bookTypeNumber == null || bookTypeNumber.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("[GlQuery][CashFlow] 账簿类型(booktype)不能为空", "CashFlowQueryHandler_2", "epm-epml-webapi"));
        }
        if (periodNumber == null || periodNumber.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("[GlQuery][CashFlow] 期间(period)不能为空", "CashFlowQueryHandler_3", "epm-epml-webapi"));
        }

        // === 3. 拆分 assgrp 参数：单值下推 API，多值在本地过滤 ===
        Map<String, Map<String, Set<String>>> allAssgrpFilter = buildAssgrpFilterFromParams(params);
        Map<String, String> singleValueAssgrps = new LinkedHashMap<>();
        Map<String, Map<String, Set<String>>> multiValueFilter = new HashMap<>();
        for (Map.Entry<String, Map<String, Set<String>>> entry : allAssgrpFilter.entrySet()) {
            String typeNumber = entry.getKey();
            Map<String, Set<String>> subFieldFilters = entry.getValue();
            Set<String> numberValues = subFieldFilters.get("number");
            // A type is sent to the API only when its sole sub-field is number with exactly one
            // distinct value. For example, assgrp.bd_supplier.number=[00008] becomes assgrps
            // {bd_supplier: 00008}. Two numbers, or any name filter, keep the whole type in
            // multiValueFilter.
            if (subFieldFilters.size() == 1 && numberValues != null && numberValues.size() == 1) {
                // 单值 number：下推到 API 端
                singleValueAssgrps.put(typeNumber, numberValues.iterator().next());
            } else {
                // 多值 number 或其他复杂过滤条件：拿到结果后在本地应用
                multiValueFilter.put(typeNumber, subFieldFilters);
            }
        }

        // === 4. 构建请求数据 ===
        Map<String, Object> requestData = buildRequestData(taskInfo, params, selectorList, singleValueAssgrps);

        log.info("[GlQuery][CashFlow] orgNumber={}, bookTypeNumber={}, periodNumber={}, assgrps={}",
                requestData.get("orgNumber"),
                requestData.get("bookTypeNumber"),
                requestData.get("periodNumber"),
                requestData.get("assgrps"));

        // === 5. 调用 API ===
        OpenApiResult result = OpenApiSdkUtil.invoke(CASHFLOW_API_PATH, requestData, new HashMap<>());
        // A null result, a false status or null data all count as failure; when the result itself
        // is null, the message becomes "null response".
        if (result == null || !result.isStatus() || result.getData() == null) {
            String errMsg = result != null ? result.getMessage() : "null response";
            log.error("[GlQuery][CashFlow] api call failed: {}", errMsg);
            throw new RuntimeException(String.format(ResManager.loadKDString("[GlQuery][CashFlow] API调用失败: %s", "CashFlowQueryHandler_5", "epm-epml-webapi"), errMsg));
        }

        // === 6. 解析响应 ===
        List<Map<String, Object>> rawRows = parseResponse(result);
        if (rawRows == null || rawRows.isEmpty()) {
            // Returning early skips the assgrp loading and the extractor building when the API
            // gives nothing back.
            return Collections.emptyList();
        }

        // === 7. 批量加载 assgrp 详情，并应用多值过滤 ===
        Set<Long> assgrpIds = collectAssgrpIds(rawRows);
        assgrpIds.remove(0L);
        // Rows that fail the local filter are removed from rawRows here, so convertToResult sees
        // only the remaining rows, each with assgrp expanded.
        applyAssgrpFilterAndExpand(rawRows, multiValueFilter, assgrpIds);

        // === 8. 解析结果 ===
        return convertToResult(rawRows, selectorList);
    }

    /**
     * 构建 API 请求数据
     */
    private Map<String, Object> buildRequestData(DynamicObject taskInfo,
                                                 Map<String, List<String>> params,
                                                 List<String> selectorList,
                                                 Map<String, String> singleValueAssgrps) {
        // A LinkedHashMap keeps the request keys in insertion order, which is also the order they
        // are logged in.
        Map<String, Object> requestData = new LinkedHashMap<>();

        // 核算组织
        requestData.put("orgNumber", firstValue(params, "org.number"));

        // 账簿类型
        String bookTypeNumber = getBookTypeNumber(taskInfo);
        if (bookTypeNumber != null) {
            requestData.put("bookTypeNumber", bookTypeNumber);
        }

        // 期间
        String periodNumber = firstValue(params, "period.number");
        if (periodNumber != null) {
            requestData.put("periodNumber", periodNumber);
        }

        // 币别
        String currencyNumber = firstValue(params, "currency.number");
        // Without a currency number, the key is left out of the request entirely rather than sent
        // as null.
        if (currencyNumber != null) {  // 只有用户传了币别才下推，不传不下推
            requestData.put("currencyNumber", currencyNumber);
        }

        // cfitemNumbers：用户传了就用，没传时查全量
        List<String> cfitemNumbers = allValues(params, "cfitem.number");
        if (cfitemNumbers.isEmpty()) {
            // With no cfitem.number parameter, every cash flow item number is sent. If that lookup
            // also yields none, cfitemNumbers is left out of the request.
            cfitemNumbers = fetchAllCashflowItemNumbers();
        }
        if (!cfitemNumbers.isEmpty()) {
            requestData.put("cfitemNumbers", cfitemNumbers.toArray(new String[0]));
        }

        // assgrps（核算维度，只传单值：如 bd_supplier -> 00008）
        if (singleValueAssgrps != null && !singleValueAssgrps.isEmpty()) {
            // The single-value assgrp map is copied into a new map before it is placed in the
            // request.
            requestData.put("assgrps", new HashMap<>(singleValueAssgrps));
        }

        // selectors / groupBys
        List<String> apiSelectors = buildApiSelectors(selectorList);
        if (!apiSelectors.isEmpty()) {
            requestData.put("selectors", apiSelectors);
        }
        // Group-bys are derived from the API selectors, not the caller's. For example,
        // [cfitem.number, amount, assgrp.bd_supplier.number] gives selectors [cfitem.number,
        // amount, assgrp] and groupBys [cfitem.number, assgrp].
        List<String> groupBys = buildGroupBys(apiSelectors);
        if (!groupBys.isEmpty()) {
            requestData.put("groupBys", groupBys);
        }

        return requestData;
    }

    /**
     * 查询所有现金流量项目的 number
     */
    private List<String> fetchAllCashflowItemNumbers() {
        // An empty QFilter array applies no condition, so this reads the number of every
        // gl_cashflowitem record; blank numbers are dropped below.
        DynamicObjectCollection items = QueryServiceHelper.query("gl_cashflowitem", "number", new QFilter[0]);
        List<String> numbers = new ArrayList<>();
        for (DynamicObject item : items) {
            String number = item.getString("number");
            if (number != null && !number.isEmpty()) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    /**
     * 构建实际传给API的selectors：去掉 assgrp.xxx 形式的字段，并始终加入 assgrp
     */
    private List<String> buildApiSelectors(List<String> selectorList) {
        String assgrpPrefix = ASSGRP_KEY + ".";
        // The LinkedHashSet drops duplicate selectors but keeps the caller's order. The extra slot
        // of capacity leaves room for the assgrp key.
        Set<String> added = new LinkedHashSet<>(selectorList.size() + 1);

        // 用户选择的 selectors（assgrp.xxx 除外，其余原样传递给 API）
        for (String sel : selectorList) {
            // Dimension sub-field selectors stay out of the API request. They are answered locally
            // from the expanded assgrp map, which is why the bare assgrp key is added afterwards.
            if (sel != null && !sel.startsWith(assgrpPrefix)) {
                added.add(sel);
            }
        }

        // assgrp 总是要传，API 用来返回核算维度数据
        added.add(ASSGRP_KEY);

        return new ArrayList<>(added);
    }

    /**
     * 决定 groupBys：排除金额字段和 comassist 开头的字段。
     */
    private List<String> buildGroupBys(List<String> selectors) {
        List<String> groupBys = new ArrayList<>();
        for (String sel : selectors) {
            // Amount columns and comassist fields are the values being summed, so every other
            // selector becomes a grouping key; null entries are skipped.
            if ("amount".equals(sel)
                    || "yearamount".equals(sel)
                    || sel == null
                    || sel.startsWith("comassist")) {
                continue;
            }
            groupBys.add(sel);
        }
        return groupBys;
    }

    /**
     * 解析 API 响应数据，转换为 List<Map<String, Object>> 格式
     */
    private List<Map<String, Object>> parseResponse(OpenApiResult result) {
        // Data already in String form is parsed directly; any other object is first serialized to
        // JSON so that both shapes take one parsing path.
        String dataStr = (result.getData() instanceof String) ? (String) result.getData() : JSON.toJSONString(result.getData());
        Object parsed = JSON.parse(dataStr);

        if (parsed instanceof JSONArray) {
            JSONArray array = (JSONArray) parsed;
            List<Map<String, Object>> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj != null) {
                    // Each JSON object is copied into a new HashMap so that the assgrp field can
                    // later be replaced with the dimension map. Null array elements are skipped.
                    list.add(new HashMap<>(obj));
                }
            }
            return list;
        }
        if (parsed instanceof JSONObject) {
            Map<String, Object> row = new HashMap<>((JSONObject) parsed);
            // A single JSON object is treated as one row. Any other shape gives no rows, and the
            // query then returns an empty list. The list stays mutable, because the assgrp filter
            // removes rows from it.
            return new ArrayList<>(Collections.singletonList(row));
        }
        return Collections.emptyList();
    }

    /**
     * 收集所有唯一的 assgrp ID
     */
    private Set<Long> collectAssgrpIds(List<Map<String, Object>> rows) {
        Set<Long> ids = new HashSet<>();
        for (Map<String, Object> row : rows) {
            // Ids that are null or 0 are skipped, so they never reach the dimension lookup.
            Long id = D.l(row.get(ASSGRP_KEY));
            if (id != null && id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 应用 assgrp 多值过滤并展开 assgrp 字段为 Map 结构
     */
    private void applyAssgrpFilterAndExpand(List<Map<String, Object>> rowList,
                                            Map<String, Map<String, Set<String>>> assgrpFilter,
                                            Set<Long> uniqueAssgrpIds) {
        // The dimension lookup runs only when at least one nonzero id exists; otherwise every row
        // gets a null dimMap.
        Map<Long, Map<String, Map<String, Object>>> assgrpInfoMap = uniqueAssgrpIds.isEmpty()
                ? Collections.emptyMap()
                : selectAssgrpInfoMap(uniqueAssgrpIds);

        Iterator<Map<String, Object>> it = rowList.iterator();
        while (it.hasNext()) {
            Map<String, Object> row = it.next();
            Long assgrpId = D.l(row.get(ASSGRP_KEY));
            // Rows with no id, or whose id has no loaded details, get a null dimMap. When a local
            // filter exists, such rows are dropped, because a null value matches only a null in
            // the allowed set.
            Map<String, Map<String, Object>> dimMap = (assgrpId == null || assgrpId == 0L)
                    ? null
                    : assgrpInfoMap.get(assgrpId);

            // 多值过滤（本地处理）
            if (!assgrpFilter.isEmpty() && !matchesAssgrpFilter(dimMap, assgrpFilter)) {
                it.remove();
                continue;
            }

            // 原地替换 assgrp 字段
            if (dimMap != null) {
                // Rows without details keep their raw id, so their assgrp.type.field extractors
                // return null.
                row.put(ASSGRP_KEY, dimMap);
            }
        }
    }

    /**
     * 从请求参数中构建 assgrp 过滤条件
     *
     * @param params 请求参数，如 {"assgrp.bd_supplier.number": ["sup001","sup002"]}
     * @return {typeNumber : {subField : Set<allowedValues>}}
     */
    private Map<String, Map<String, Set<String>>> buildAssgrpFilterFromParams(
            Map<String, List<String>> params) {
        Map<String, Map<String, Set<String>>> filter = new HashMap<>();
        if (params == null) {
            return filter;
        }
        String assgrpPrefix = ASSGRP_KEY + ".";
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(assgrpPrefix)) {
                continue;
            }
            String withoutPrefix = key.substring(assgrpPrefix.length());
            int lastDot = withoutPrefix.lastIndexOf('.');
            // The key is split at its last dot, so a type number may itself contain dots. A key
            // with nothing before the last dot, such as assgrp.number, is ignored.
            if (lastDot <= 0) {
                continue;
            }
            String typeNumber = withoutPrefix.substring(0, lastDot);
            String subField = withoutPrefix.substring(lastDot + 1);
            // A key ending in a dot, such as assgrp.bd_supplier., has an empty sub-field and is
            // ignored.
            if (typeNumber.isEmpty() || subField.isEmpty()) {
                continue;
            }
            List<String> values = entry.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }
            // Repeated keys for the same type and sub-field merge into one set, and duplicate
            // values collapse. A list such as ["a","a"] therefore has size 1 and still qualifies
            // for pushdown.
            filter.computeIfAbsent(typeNumber, k -> new HashMap<>())
                    .computeIfAbsent(subField, k -> new HashSet<>())
                    .addAll(values);
        }
        return filter;
    }

    /**
     * 判断辅助核算是否满足过滤条件（用于多值过滤），所有类型都满足才返回true
     *
     * @param dimMap       assgrp展开后的数据，{typeNumber : {subField1 : value1, subField2 : value2}}
     * @param assgrpFilter 从请求参数中构建的过滤条件，{typeNumber : {subField : Set<allowedValues>}}
     */
    private boolean matchesAssgrpFilter(Map<String, Map<String, Object>> dimMap,
                                        Map<String, Map<String, Set<String>>> assgrpFilter) {
        // Every filter type, and every sub-field within it, must match; one miss rejects the row.
        // For example, the filter {bd_supplier:{number:{sup001,sup002}}} rejects a row whose
        // supplier number is sup003.
        for (Map.Entry<String, Map<String, Set<String>>> filterEntry : assgrpFilter.entrySet()) {
            String typeNumber = filterEntry.getKey();
            Map<String, Set<String>> subFieldFilters = filterEntry.getValue();

            Map<String, Object> memberInfo = (dimMap == null) ? null : dimMap.get(typeNumber);

            for (Map.Entry<String, Set<String>> subEntry : subFieldFilters.entrySet()) {
                String subField = subEntry.getKey();
                Set<String> allowedValues = subEntry.getValue();

                Object val = (memberInfo == null) ? null : memberInfo.get(subField);
                // The member value is compared through toString, so numeric values must match
                // their string form in the request parameters.
                if (!allowedValues.contains(val == null ? null : val.toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 构建字段提取器
     */
    private List<FieldExtractor> buildExtractors(List<String> selectorList) {
        String assgrpSelectorPrefix = ASSGRP_KEY + ".";
        List<FieldExtractor> extractors = new ArrayList<>(selectorList.size());
        // Extractors line up with selectorList by index, so column i of the result always belongs
        // to selector i, even when that slot holds no extractor.
        for (String selector : selectorList) {
            FieldExtractor extractor;
            if (selector == null) {
                extractor = null;
            } else if (selector.startsWith(assgrpSelectorPrefix)) {
                // assgrp.typeNumber.field
                String rest = selector.substring(assgrpSelectorPrefix.length());
                int lastDot = rest.lastIndexOf('.');
                // A selector such as assgrp.x has no sub-field and gets a null extractor, so its
                // column stays null in every row.
                if (lastDot <= 0) {
                    extractor = null;
                } else {
                    String typeNumber = rest.substring(0, lastDot);
                    String subField = rest.substring(lastDot + 1);
                    extractor = row -> {
                        Object val = row.get(ASSGRP_KEY);
                        // Before expansion, assgrp holds a raw id rather than a Map; this check
                        // makes such rows yield null.
                        if (!(val instanceof Map)) {
                            return null;
                        }
                        // The cast relies on applyAssgrpFilterAndExpand storing a map from type
                        // number to member details.
                        Map<String, Map<String, Object>> dimMap = (Map<String, Map<String, Object>>) val;
                        Map<String, Object> memberInfo = dimMap.get(typeNumber);
                        if (memberInfo == null) {
                            return null;
                        }
                        if ("number".equals(subField)) {
                            // Member details may name the property that holds the number, or the
                            // name, under __numberProp__ or __nameProp__. Without that entry, the
                            // plain number or name key is read.
                            Object prop = memberInfo.get("__numberProp__");
                            return memberInfo.get(prop != null ? prop.toString() : "number");
                        }
                        if ("name".equals(subField)) {
                            Object prop = memberInfo.get("__nameProp__");
                            return memberInfo.get(prop != null ? prop.toString() : "name");
                        }
                        return memberInfo.get(subField);
                    };
                }
            } else {
                // Plain selectors read the API field of the same name; a missing field gives null.
                extractor = row -> row.get(selector);
            }
            extractors.add(extractor);
        }
        return extractors;
    }

    /**
     * 将原始 API 数据列表转换为按 selectorList 约定的二维结构
     */
    private List<Object[]> convertToResult(List<Map<String, Object>> rowList,
                                           List<String> selectorList) {
        if (rowList == null || rowList.isEmpty()) {
            return Collections.emptyList();
        }
        List<FieldExtractor> extractors = buildExtractors(selectorList);
        List<Object[]> dataList = new ArrayList<>(rowList.size());
        for (Map<String, Object> row : rowList) {
            // The array size follows the caller's selector count, not the API selector list, so
            // assgrp.type.field columns keep their positions.
            Object[] out = new Object[extractors.size()];
            for (int i = 0; i < extractors.size(); i++) {
                FieldExtractor ex = extractors.get(i);
                if (ex != null) {
                    out[i] = ex.extract(row);
                }
            }
            dataList.add(out);
        }
        return dataList;
    }
}
