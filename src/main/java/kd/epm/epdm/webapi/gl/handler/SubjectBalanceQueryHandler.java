/*
 * Queries account balances through the /v2/gl/getBalanceApi open API and turns the returned rows
 * into object arrays whose columns follow the requested selectors in order. doQuery widens the
 * selectors into API selectors, replacing each calculated field with the base fields it needs,
 * then calls the API once per org number. For each org it drops rows that fail the assgrp params,
 * swaps assgrp ids for dimension maps, and hands the rows to convertToResult. convertToResult
 * builds one FieldExtractor per selector and applies them to every row, loading account rows from
 * bd_accountview only when a selector needs them. Org, period, currency and account-table values
 * are resolved by number into id, number and name through the per-instance singleParamValues
 * cache, which is kept across calls on the same handler.
 */
package kd.epm.epdm.webapi.gl.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.D;

/**
 * 科目余额查询 Handler
 * 通过 OpenApiSdkUtil 调用 /v2/gl/getBalanceApi 接口。
 */
public class SubjectBalanceQueryHandler extends AbstractApiQueryHandler {

    /** assgrp filter param / selector prefix. */
    private static final String ASSGRP_PARAM_PREFIX = "assgrp.";
    /**
     * Row key that holds the assgrp id returned by the API; filterRowsByAssgrp overwrites it with
     * the looked-up dimension map, and the assgrp extractors only read it once it is a Map.
     */
    private static final String ASSGRP_KEY = "assgrp";
    /**
     * Selectors may carry this prefix. It is stripped before a selector is classified, so
     * "otherMeasures.endfor" and "endfor" are handled the same way and both read row["endfor"].
     */
    private static final String OTHER_MEASURE_PREFIX = "otherMeasures.";

    /** Calculated fields not returned by /v2/gl/getBalanceApi. */
    private static final Set<String> CALCULATED_FIELD_NAMES = new HashSet<>(Arrays.asList(
            "beginyearfor", "happeningfor", "yearaccumfor",
            "beginyearlocal", "happeninglocal", "yearaccumlocal"));

    /**
     * Base balance fields that must be requested when a calculated field is selected.
     * Key = calculated field name, Value = base fields the API needs to return.
     *
     * beginyearfor  = endfor - (yeardebitfor - yearcreditfor) * dc
     * happeningfor  = (debitfor - creditfor) * dc
     * yearaccumfor  = (yeardebitfor - yearcreditfor) * dc
     * (same pattern for Local)
     */
    private static final Map<String, List<String>> CALC_FIELD_DEPENDENCIES;

    static {
        // Each key is one of the six CALCULATED_FIELD_NAMES, so the dependency lookup in doQuery
        // finds an entry for every name that passes isCalculatedField.
        Map<String, List<String>> dep = new HashMap<>();
        dep.put("beginyearfor", Arrays.asList("endfor", "yeardebitfor", "yearcreditfor"));
        dep.put("happeningfor", Arrays.asList("debitfor", "creditfor"));
        dep.put("yearaccumfor", Arrays.asList("yeardebitfor", "yearcreditfor"));
        dep.put("beginyearlocal", Arrays.asList("endlocal", "yeardebitlocal", "yearcreditlocal"));
        dep.put("happeninglocal", Arrays.asList("debitlocal", "creditlocal"));
        dep.put("yearaccumlocal", Arrays.asList("yeardebitlocal", "yearcreditlocal"));
        CALC_FIELD_DEPENDENCIES = Collections.unmodifiableMap(dep);
    }

    /** Non-assgrp dimension entity map: paramKey → entityName */
    private static final Map<String, String> SINGLE_PARAM_ENTITY_MAP;

    /** paramKey → (paramNumber → {id, number, name}) — per-instance cache, not static */
    private final Map<String, Map<String, Object[]>> singleParamValues = new HashMap<>(8);

    static {
        // Insertion order is kept: doQuery fills singleVal in this order. The keys are also the
        // cache keys of singleParamValues, and the values are the entities searched by number in
        // getSingleParamValue.
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("org.number", "bos_org");
        map.put("period.number", "bd_period");
        map.put("currency.number", "bd_currency");
        map.put("accounttable.number", "bd_accounttable");
        SINGLE_PARAM_ENTITY_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Returns one Object[] per API row across all orgs, with columns aligned to selectors; a
     * failed call for any org throws and discards the rows already gathered for earlier orgs.
     */
    @Override
    protected List<Object[]> doQuery(DynamicObject taskInfo, Map<String, Object> dynamicParams, List<String> selectors) {
        Map<String, List<String>> apiParams = extractApiParamsDirect(dynamicParams);
        // A null selector list becomes empty; the API is still called for each org, but
        // convertToResult then builds no extractors and returns no rows.
        final List<String> selectorList = selectors != null ? selectors : new ArrayList<String>();
        // Collect all base balance fields needed by API selectors.
        // Calculated fields are not returned by the API — their dependencies must be requested instead.
        List<String> apiSelectors = new ArrayList<String>(Arrays.asList("assgrp", "account"));
        // Example: selectors [account.number, otherMeasures.happeningfor, endfor] give
        // apiSelectors [assgrp, account, debitfor, creditfor, endfor]; account.number is neither
        // calculated nor a balance field, so it adds nothing.
        for (String selector : selectorList) {
            String cleanSelector = stripOtherMeasurePrefix(selector);
            if (isCalculatedField(cleanSelector)) {
                List<String> deps = CALC_FIELD_DEPENDENCIES.get(cleanSelector);
                if (deps != null) {
                    for (String dep : deps) {
                        if (!apiSelectors.contains(dep)) {
                            apiSelectors.add(dep);
                        }
                    }
                }
            } else if (isBalanceField(cleanSelector)) {
                // Direct fields are appended without the contains check used for dependencies;
                // convertToResult reads them through a set, so a repeat here does not change the
                // output columns.
                apiSelectors.add(cleanSelector);
            }
        }

        // With no org.number param, one null entry makes the loop call the API once, with a null
        // orgNumber, and leaves org.number out of singleVal.
        List<String> orgNumbers = allValues(apiParams, "org.number");
        if (orgNumbers.isEmpty()) {
            orgNumbers = Collections.<String>singletonList(null);
        }

        List<Object[]> allResult = new ArrayList<Object[]>();
        for (String orgNumber : orgNumbers) {
            // The same apiSelectors list is sent for every org; only orgNumber changes between
            // requests.
            Map<String, Object> requestData = buildRequestData(taskInfo, apiParams, apiSelectors, orgNumber);
            log.info("[GlQuery][Balance] orgNumber={}, bookTypeNumber={}, periodNumber={}",
                    orgNumber, requestData.get("bookTypeNumber"), requestData.get("periodNumber"));
            // Invoked with an empty header map.
            OpenApiResult result = OpenApiSdkUtil.invoke("/v2/gl/getBalanceApi", requestData, new HashMap<String, String>());

            // A null result, a false status or null data ends the whole query with a localized
            // exception that carries the org and the message.
            if (result == null || !result.isStatus() || result.getData() == null) {
                String errorMsg = (null != result) ? result.getMessage() : "null response";
                log.error("[GlQuery][Balance] org={} api call failed: {}", orgNumber, errorMsg);
                throw new RuntimeException(ResManager.loadKDString(
                        "[GlQuery][Balance] org=%1$s API调用失败: %2$s",
                        "SubjectBalanceQueryHandler_1", "epm-epml-webapi", orgNumber, errorMsg));
            }

            // The data is cast to String and parsed as a JSON list of row maps.
            List<Map<String, Object>> rawRows = SerializationUtils.fromJsonString(
                    (String) result.getData(), List.class);
            // An org with no rows skips assgrp lookup, account lookup and conversion.
            if (rawRows == null || rawRows.isEmpty()) {
                continue;
            }

            // Ids are gathered per org so the assgrp and account lookups cover only the rows of
            // this response.
            Set<Long> assgrpIds = new HashSet<Long>(16);
            Set<Long> accountIds = new HashSet<Long>(16);
            for (Map<String, Object> row : rawRows) {
                assgrpIds.add(D.l(row.get(ASSGRP_KEY)));
                accountIds.add(D.l(row.get("account")));
            }
            // Zero ids are dropped so they are not looked up. Rows with assgrp 0 still fail any
            // assgrp param in filterRowsByAssgrp.
            assgrpIds.remove(0L);
            accountIds.remove(0L);

            // After this call every surviving row whose assgrp id was found holds the dimension
            // map in place of the id.
            rawRows = filterRowsByAssgrp(rawRows, apiParams, assgrpIds);

            // Built fresh for each org: org.number is the loop's org, the other keys take the
            // first param value, and keys with no value are left out, which gives those parameter
            // selectors a null column.
            Map<String, String> singleVal = new HashMap<String, String>(8);
            for (String key : SINGLE_PARAM_ENTITY_MAP.keySet()) {
                if ("org.number".equals(key)) {
                    if (orgNumber != null) {
                        singleVal.put(key, orgNumber);
                    }
                } else {
                    String v = firstValue(apiParams, key);
                    if (v != null) {
                        singleVal.put(key, v);
                    }
                }
            }
            allResult.addAll(convertToResult(rawRows, accountIds, apiSelectors, selectorList, singleVal));
        }
        return allResult;
    }

    /** Check if field is a numeric balance field. */
    private boolean isBalanceField(String fieldName) {
        // Classifies by suffix only: "endlocal" and "debitqty" pass, "account.number" does not.
        // The calculated names also end in "for" or "local", so doQuery tests isCalculatedField
        // first.
        if (fieldName == null) {
            return false;
        }

        return fieldName.endsWith("for") || fieldName.endsWith("local") || fieldName.endsWith("qty");
    }

    /** Check if any selector starts with "assgrp.". */
    private boolean hasAssgrpSelector(Collection<String> selectorList) {
        for (String s : selectorList) {
            if (s != null && s.startsWith(ASSGRP_PARAM_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    // ===== 构建请求参数 =====

    private Map<String, Object> buildRequestData(DynamicObject taskInfo, Map<String, List<String>> params,
                                                 List<String> selectors, String orgNumber) {
        // Assembles the JSON body for one API call; apart from orgNumber, the values come from
        // params, taskInfo and the selectors.
        Map<String, Object> requestData = new HashMap<String, Object>(8);

        // 单值参数
        requestData.put("orgNumber", orgNumber);
        // Resolved from taskInfo by the inherited helper; the key is left out when it gives null.
        String bookTypeNumber = getBookTypeNumber(taskInfo);
        if (null != bookTypeNumber) {
            requestData.put("bookTypeNumber", bookTypeNumber);
        }

        // periodNumber is put even when firstValue gives null, unlike currency and account table,
        // which are only put when present.
        requestData.put("periodNumber", firstValue(params, "period.number"));

        // selectors
        requestData.put("selectors", selectors);

        // 可选单值参数
        String currNo = firstValue(params, "currency.number");
        if (null != currNo) {
            requestData.put("currencyNumber", currNo);
        }

        // Each account number maps to an empty assgrp list, so no assgrp conditions go to the API;
        // assgrp filtering happens locally in filterRowsByAssgrp. With no account numbers,
        // isSpecialAccount false is sent instead.
        List<String> accountNumbers = allValues(params, "account.number");
        if (!accountNumbers.isEmpty()) {
            Map<String, List<Map<String, String>>> accountAssgrp = new HashMap<String, List<Map<String, String>>>(accountNumbers.size());
            for (String accountNumber : accountNumbers) {
                accountAssgrp.put(accountNumber, Collections.<Map<String, String>>emptyList());
            }

            requestData.put("accountAssgrp", accountAssgrp);
        } else {
            requestData.put("isSpecialAccount", false);
        }

        String tableNo = firstValue(params, "accounttable.number");
        if (null != tableNo) {
            requestData.put("accountTableNumber", tableNo);
        }

        // isSubstractPL is omitted, not defaulted, when taskInfo is null or has no excludeprofit
        // value.
        if (null != taskInfo && null != taskInfo.get("excludeprofit")) {
            // excludeprofit is read as a boolean only after the null check above.
            requestData.put("isSubstractPL", taskInfo.getBoolean("excludeprofit"));
        }

        return requestData;
    }

    /**
     * Turns params keyed "assgrp.<dim>.<field>" into dim → field → allowed values, splitting at
     * the last dot. Example: "assgrp.customer.number" = [A, B] gives {customer: {number: {A, B}}};
     * "assgrp.a.b.id" gives dimension "a.b".
     */
    private Map<String, Map<String, Set<String>>> buildAssgrpFilter(Map<String, List<String>> apiParams) {
        Map<String, Map<String, Set<String>>> filter = new HashMap<String, Map<String, Set<String>>>();
        if (null == apiParams) {
            return filter;
        }

        for (Map.Entry<String, List<String>> entry : apiParams.entrySet()) {
            String paramKey = entry.getKey();
            if (null == paramKey || !paramKey.startsWith(ASSGRP_PARAM_PREFIX)) {
                continue;
            }

            String suffix = paramKey.substring(ASSGRP_PARAM_PREFIX.length());
            int idx = suffix.lastIndexOf('.');
            // "assgrp.number" has no second dot (idx -1) and "assgrp..x" has idx 0; both are
            // skipped, as is a key ending in a dot, whose member field is empty.
            if (idx <= 0) {
                continue;
            }

            String dimTypeNumber = suffix.substring(0, idx);
            String memberField = suffix.substring(idx + 1);
            if (dimTypeNumber.isEmpty() || memberField.isEmpty()) {
                continue;
            }

            List<String> values = entry.getValue();
            if (null == values || values.isEmpty()) {
                continue;
            }

            // Repeated dimension and field pairs merge into one set, so their values are ORed
            // together.
            Map<String, Set<String>> dimFilter = filter.computeIfAbsent(dimTypeNumber,
                    k -> new HashMap<String, Set<String>>());
            Set<String> allowed = dimFilter.computeIfAbsent(memberField,
                    k -> new HashSet<String>());
            allowed.addAll(values);
        }

        return filter;
    }

    /**
     * A row passes only if every filtered field of every filtered dimension matches (AND); within
     * one field, any allowed value is enough (OR). Values are compared by toString, so a numeric
     * 123 matches the param "123".
     */
    private boolean matchesAssgrpFilter(Map<String, Map<String, Object>> assgrpMap,
                                        Map<String, Map<String, Set<String>>> assgrpFilter) {
        for (Map.Entry<String, Map<String, Set<String>>> dimFilterEntry : assgrpFilter.entrySet()) {
            String dimTypeNumber = dimFilterEntry.getKey();
            Map<String, Set<String>> memberFilters = dimFilterEntry.getValue();
            Map<String, Object> dimInfo = (null != assgrpMap) ? assgrpMap.get(dimTypeNumber) : null;

            for (Map.Entry<String, Set<String>> memberFilterEntry : memberFilters.entrySet()) {
                String memberField = memberFilterEntry.getKey();
                Set<String> allowedValues = memberFilterEntry.getValue();
                // A missing assgrp map or dimension reads as null, which passes only if null is
                // among the allowed values.
                Object fieldValObj = (null != dimInfo) ? dimInfo.get(memberField) : null;
                String fieldVal = (null != fieldValObj) ? fieldValObj.toString() : null;
                if (!allowedValues.contains(fieldVal)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ===== 查询科目信息并转换结果 =====

    private Map<Long, String[]> queryAccountInfoMap(Set<Long> accountIds) {
        // Each entry is [id, number, name, dc] as strings; the account extractors use indexes 0 to
        // 2 and calcFieldValue uses index 3.
        Map<Long, String[]> map = new HashMap<Long, String[]>(accountIds.size());

        if (accountIds.isEmpty()) {
            return map;
        }

        // One IN query covers every account id of the current org's rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountview",
                "id,number,name,dc",
                new QFilter[]{new QFilter("id", "in", accountIds)});

        for (DynamicObject row : rows) {
            Long id = row.getLong("id");
            map.put(id, new String[]{String.valueOf(id), row.getString("number"), row.getString("name"), row.getString("dc")});
        }

        return map;
    }

    // ===== 结果转换 =====

    /**
     * Filter API rows by assgrp criteria.
     * Modifies rowList in place: rows that failed assgrp params filtering are removed,
     * and assgrp field is replaced with the looked-up Map.
     */
    private List<Map<String, Object>> filterRowsByAssgrp(List<Map<String, Object>> rowList,
                                                           Map<String, List<String>> apiParams,
                                                           Set<Long> assgrpIds) {
        // With no rows, the list comes back unchanged. Rows without a nonzero assgrp id are still
        // tested against the assgrp params, where every field reads as null.
        if (rowList == null || rowList.isEmpty()) {
            return rowList;
        }

        // Dimension maps are keyed by assgrp id; each row's key comes from D.l on its assgrp
        // value, the same call used when collecting the ids.
        Map<Long, Map<String, Map<String, Object>>> assgrpMap = selectAssgrpInfoMap(assgrpIds);
        Map<String, Map<String, Set<String>>> assgrpFilter = buildAssgrpFilter(apiParams);
        Iterator<Map<String, Object>> it = rowList.iterator();
        while (it.hasNext()) {
            Map<String, Object> row = it.next();
            Long assgrpId = D.l(row.get(ASSGRP_KEY));
            Map<String, Map<String, Object>> dimMap = assgrpMap.get(assgrpId);

            // With no assgrp params every row is kept; otherwise a non-matching row is removed
            // from the list itself.
            if (!assgrpFilter.isEmpty() && !matchesAssgrpFilter(dimMap, assgrpFilter)) {
                it.remove();
                continue;
            }
            // Rows whose id was not found keep the raw value, so their assgrp extractors return
            // null.
            if (dimMap != null) {
                row.put(ASSGRP_KEY, dimMap);
            }
        }
        return rowList;
    }

    /**
     * 将 API 返回行转换为结果数组，每行的字段顺序与 selectorList 一一对应。
     *
     * @param rowList API 返回的行数据
     * @param accountIds 行数据中出现的科目 ID
     * @param apiSelectors 发送给 API 的 selectors（前两项为 assgrp、account，其余为余额字段）
     * @param selectorList 请求的字段列表
     * @param singleVal 单值参数键 → 参数编码
     * @return 结果行列表
     */
    private List<Object[]> convertToResult(List<Map<String, Object>> rowList,
                                           Set<Long> accountIds, List<String> apiSelectors,
                                           List<String> selectorList, Map<String, String> singleVal) {
        // Produces one Object[] per row, sized to selectorList, with null in columns whose
        // selector had no extractor.
        if (rowList == null || rowList.isEmpty()) {
            return Collections.emptyList();
        }

        // 仅当selectors需要account字段或计算字段时查询科目信息
        Map<Long, String[]> accountInfoMap = (hasAccountSelector(selectorList) || hasCalculatedField(selectorList))
                ? queryAccountInfoMap(accountIds) : Collections.emptyMap();

        // Skips the first two entries, assgrp and account, which doQuery always puts first; the
        // rest are the fields the API was asked for, dependencies included.
        Set<String> balanceFields = new HashSet<String>(apiSelectors.subList(2, apiSelectors.size()));
        List<FieldExtractor> extractors = buildExtractors(selectorList, balanceFields, singleVal);

        // buildExtractors adds one entry per selector, nulls included, so this is empty only when
        // selectorList is empty.
        if (extractors.isEmpty()) {
            return Collections.emptyList();
        }

        List<Object[]> dataList = new ArrayList<Object[]>(rowList.size());
        for (Map<String, Object> row : rowList) {
            Object[] out = new Object[extractors.size()];

            for (int i = 0; i < extractors.size(); i++) {
                FieldExtractor ext = extractors.get(i);
                if (ext != null) {
                    out[i] = ext.extract(row, accountInfoMap);
                }
            }

            dataList.add(out);
        }

        return dataList;
    }

    /** Check if selectors contain account fields. */
    private boolean hasAccountSelector(Collection<String> selectorList) {
        // Only selectors that start with "account." count here; an otherMeasures prefix is not
        // stripped first.
        for (String s : selectorList) {
            if (s != null && s.startsWith("account.")) {
                return true;
            }
        }
        return false;
    }

    /** Check if any selector is a calculated field name. */
    private boolean hasCalculatedField(Collection<String> selectorList) {
        for (String s : selectorList) {
            // The prefix is stripped first, so "otherMeasures.yearaccumlocal" counts as
            // calculated.
            if (isCalculatedField(stripOtherMeasurePrefix(s))) {
                return true;
            }
        }
        return false;
    }

    /** Check if field name is a calculated field. */
    private boolean isCalculatedField(String fieldName) {
        return fieldName != null && CALCULATED_FIELD_NAMES.contains(fieldName);
    }

    /** Strip "otherMeasures." prefix from a selector, returning the raw field name. */
    private String stripOtherMeasurePrefix(String selector) {
        // Example: "otherMeasures.debitfor" becomes "debitfor"; null and unprefixed selectors come
        // back unchanged.
        if (selector != null && selector.startsWith(OTHER_MEASURE_PREFIX)) {
            return selector.substring(OTHER_MEASURE_PREFIX.length());
        }
        return selector;
    }

    /** Compute a calculated field value from the raw API row. */
    private Object calcFieldValue(String calcField, Map<String, Object> row, Map<Long, String[]> accountInfoMap) {
        // 从 accountInfoMap 获取科目借贷方向 (dc) 用于负号调整
        Long accountId = D.l(row.get("account"));
        // The debit/credit direction comes from index 3 of the account info. A missing account or
        // a dc that is not an integer gives dc 0, which makes the happening and yearaccum fields 0
        // and makes beginyear equal the end balance.
        String[] accountInfo = (accountInfoMap != null) ? accountInfoMap.get(accountId) : null;
        String dcStr = (accountInfo != null && accountInfo.length > 3) ? accountInfo[3] : null;
        int dc = 0;
        if (dcStr != null) {
            try {
                dc = Integer.parseInt(dcStr);
            } catch (NumberFormatException ignored) {
                dc = 0;
            }
        }
        BigDecimal dcBd = BigDecimal.valueOf(dc);

        // Example with dc 1: endfor 500, yeardebitfor 200, yearcreditfor 50 give beginyearfor 500
        // - 150 = 350, and debitfor 100, creditfor 30 give happeningfor 70; with dc -1,
        // happeningfor is -70.
        switch (calcField) {
            case "beginyearfor":
                // beginyearfor = endfor - (yeardebitfor - yearcreditfor) * dc
                return D.n(row.get("endfor"))
                        .subtract(D.n(row.get("yeardebitfor")).subtract(D.n(row.get("yearcreditfor"))).multiply(dcBd));
            case "happeningfor":
                // happeningfor = (debitfor - creditfor) * dc
                return D.n(row.get("debitfor")).subtract(D.n(row.get("creditfor"))).multiply(dcBd);
            case "yearaccumfor":
                // yearaccumfor = (yeardebitfor - yearcreditfor) * dc
                return D.n(row.get("yeardebitfor")).subtract(D.n(row.get("yearcreditfor"))).multiply(dcBd);
            case "beginyearlocal":
                // beginyearlocal = endlocal - (yeardebitlocal - yearcreditlocal) * dc
                return D.n(row.get("endlocal"))
                        .subtract(D.n(row.get("yeardebitlocal")).subtract(D.n(row.get("yearcreditlocal"))).multiply(dcBd));
            case "happeninglocal":
                // happeninglocal = (debitlocal - creditlocal) * dc
                return D.n(row.get("debitlocal")).subtract(D.n(row.get("creditlocal"))).multiply(dcBd);
            case "yearaccumlocal":
                // yearaccumlocal = (yeardebitlocal - yearcreditlocal) * dc
                return D.n(row.get("yeardebitlocal")).subtract(D.n(row.get("yearcreditlocal"))).multiply(dcBd);
            default:
                return null;
        }
    }

    /**
     * valType selects the column: 0 id, 1 number, 2 name. Results are cached per paramKey and
     * number; a number with no matching entity is not cached, so each later call for it queries
     * again.
     */
    private Object getSingleParamValue(String paramKey, String paramNumber, int valType) {
        if (StringUtils.isEmpty(paramKey) || StringUtils.isEmpty(paramNumber)) {
            return null;
        }

        // The inner map is created before the entity check, so even a key with no entity leaves an
        // empty entry behind.
        Map<String, Object[]> cache = singleParamValues.computeIfAbsent(paramKey, k -> new HashMap<String, Object[]>(4));
        Object[] vals = cache.get(paramNumber);
        if (vals != null) {
            return valType < vals.length ? vals[valType] : null;
        }

        // Keys built in buildExtractors come from singleVal, whose keys are all in this map, so
        // this lookup only fails for other callers.
        String entityName = SINGLE_PARAM_ENTITY_MAP.get(paramKey);
        if (entityName == null) {
            return null;
        }

        DynamicObject row = QueryServiceHelper.queryOne(entityName,
                "id,number,name", new QFilter[]{new QFilter("number", "=", paramNumber)});
        if (row == null) {
            return null;
        }

        vals = new Object[]{row.getLong("id"), row.getString("number"), row.getString("name")};
        // This is the same inner map as cache, filled under paramNumber.
        singleParamValues.get(paramKey).put(paramNumber, vals);

        return valType < vals.length ? vals[valType] : null;
    }

    /**
     * 根据 selectors 构建字段提取器列表，与 selectorList 一一对应；无法识别的字段对应 null。
     *
     *   account.id / account.number / account.name   从 row["account"] 及 accountInfoMap 取值
     *   计算字段（beginyearfor 等）                    由 calcFieldValue 计算
     *   余额字段                                       直接取 row[字段名]
     *   assgrp.<dimTypeNumber>.<fieldName>            从 row["assgrp"] 的维度信息取值
     *   <param>.id / <param>.number / <param>.name    按单值参数编码查询对应实体
     *
     * @param selectorList 请求的字段列表
     * @param balanceFields 数值型余额字段集合
     * @param singleVal 单值参数键 → 参数编码
     */
    private List<FieldExtractor> buildExtractors(List<String> selectorList,
                                                  Set<String> balanceFields, Map<String, String> singleVal) {
        // The returned list is index-aligned with selectorList, so the position of an extractor is
        // its output column.
        List<FieldExtractor> extractors = new ArrayList<FieldExtractor>(selectorList.size());

        for (String selector : selectorList) {
            // Null stays in the list when no rule matches, which keeps the positions aligned.
            FieldExtractor extractor = null;

            String cleanSelector = stripOtherMeasurePrefix(selector);
            if (cleanSelector != null) {
                if ("account.id".equals(cleanSelector)) {
                    extractor = (row, accountInfoMap) -> {
                        Long accountId = D.l(row.get("account"));
                        String[] accountInfo = (accountInfoMap != null) ? accountInfoMap.get(accountId) : null;
                        // With no loaded account info, account.id falls back to String.valueOf of
                        // the row's account id.
                        return (accountInfo != null) ? accountInfo[0]
                                : (accountId != null) ? String.valueOf(accountId) : null;
                    };
                } else if ("account.number".equals(cleanSelector)) {
                    extractor = (row, accountInfoMap) -> {
                        String[] accountInfo = (accountInfoMap != null)
                                ? accountInfoMap.get(D.l(row.get("account"))) : null;
                        return (accountInfo != null) ? accountInfo[1] : null;
                    };
                } else if ("account.name".equals(cleanSelector)) {
                    extractor = (row, accountInfoMap) -> {
                        String[] accountInfo = (accountInfoMap != null)
                                ? accountInfoMap.get(D.l(row.get("account"))) : null;
                        return (accountInfo != null) ? accountInfo[2] : null;
                    };
                } else if (isCalculatedField(cleanSelector)) {
                    // Calculated fields are tested before balanceFields, so they are computed even
                    // though their base fields are in that set.
                    extractor = (row, accountInfoMap) -> calcFieldValue(cleanSelector, row, accountInfoMap);
                } else if (balanceFields.contains(cleanSelector)) {
                    // Only fields sent to the API past its first two selectors qualify; the name
                    // has been stripped of its prefix, so the value is read under the API's field
                    // name.
                    extractor = (row, accountInfoMap) -> row.get(cleanSelector);
                } else if (cleanSelector.startsWith(ASSGRP_PARAM_PREFIX)) {
                    // assgrp dimension field — Map structure: {dimTypeNumber: {fieldName: val}}
                    // selector format: assgrp.<dimTypeNumber>.<fieldName>
                    final int lastDot = cleanSelector.lastIndexOf('.');
                    // Requires a non-empty dimension between the prefix and the last dot:
                    // "assgrp.customer" (lastDot 6) gets no extractor, while
                    // "assgrp.customer.number" gives dimension "customer" and field "number".
                    if (lastDot > ASSGRP_PARAM_PREFIX.length()) {
                        final String dimTypeNumber = cleanSelector.substring(ASSGRP_PARAM_PREFIX.length(), lastDot);
                        final String field = cleanSelector.substring(lastDot + 1);

                        if ("id".equals(field) || "number".equals(field) || "name".equals(field)) {
                            extractor = (row, accountInfoMap) -> {
                                Object val = row.get(ASSGRP_KEY);
                                if (!(val instanceof Map)) {
                                    return null;
                                }

                                @SuppressWarnings("unchecked")
                                Map<String, Map<String, Object>> assgrpMap = (Map<String, Map<String, Object>>) val;
                                Map<String, Object> dimInfo = assgrpMap.get(dimTypeNumber);
                                if (dimInfo == null) {
                                    return null;
                                }

                                if ("id".equals(field)) {
                                    return dimInfo.get("id");
                                }

                                if ("number".equals(field)) {
                                    // A dimension map may name the property that holds its number
                                    // under "__numberProp__"; without it, "number" is read.
                                    Object numberPropObj = dimInfo.get("__numberProp__");
                                    String numberProp = (numberPropObj != null) ? numberPropObj.toString() : "number";
                                    return dimInfo.get(numberProp);
                                }

                                // The name is found the same way, through "__nameProp__",
                                // defaulting to "name".
                                Object namePropObj = dimInfo.get("__nameProp__");
                                String nameProp = (namePropObj != null) ? namePropObj.toString() : "name";

                                return dimInfo.get(nameProp);
                            };
                        } else {
                            // Any other field name is read straight from the dimension map.
                            extractor = (row, accountInfoMap) -> {
                                Object val = row.get(ASSGRP_KEY);
                                if (!(val instanceof Map)) {
                                    return null;
                                }

                                @SuppressWarnings("unchecked")
                                Map<String, Map<String, Object>> assgrpMap = (Map<String, Map<String, Object>>) val;
                                Map<String, Object> dimInfo = assgrpMap.get(dimTypeNumber);
                                return dimInfo != null ? dimInfo.get(field) : null;
                            };
                        }
                    }
                } else {
                    // singleVal is keyed by <param>.number (the SINGLE_PARAM_ENTITY_MAP keys), so
                    // <param>.id, .number and .name are all looked up through that key.
                    final int lastDot = cleanSelector.lastIndexOf('.');
                    // Example: "period.name" gives field "name" and key "period.number"; with a
                    // period in singleVal, valType is 2. "currency.code" gives -1 and "foo.number"
                    // has no singleVal entry, so both stay null.
                    if (lastDot > 0 && singleVal != null) {
                        final String field = cleanSelector.substring(lastDot + 1);
                        final String numberKey = cleanSelector.substring(0, lastDot) + ".number";
                        String paramNumber = singleVal.get(numberKey);
                        if (paramNumber != null) {
                            final int valType = "id".equals(field) ? 0 : "number".equals(field) ? 1 :
                                    "name".equals(field) ? 2 : -1;
                            if (valType >= 0) {
                                // The lookup runs on each row's extraction but hits the cache
                                // after the first success, so one parameter costs at most one
                                // query per handler while the entity is found.
                                extractor = (row, accountInfoMap) -> getSingleParamValue(numberKey, paramNumber, valType);
                            }
                        }
                    }
                }
            }

            extractors.add(extractor);
        }

        return extractors;
    }

    /**
     * 字段提取器接口。
     * 输入：
     *   row            — API 返回的单行数据
     *   accountInfoMap — 以 account ID 为键的科目基础信息映射
     * 输出：
     *   该字段的值，类型取决于具体提取规则（见 buildExtractors 注释）
     */
    @FunctionalInterface
    private interface FieldExtractor {
        /**
         * Called once per row and column by convertToResult, with the same accountInfoMap for
         * every row of one org.
         */
        Object extract(Map<String, Object> row, Map<Long, String[]> accountInfoMap);
    }

}
