/*
 * Runs the multi-currency aging query for a task by calling the aging open API once per
 * organization and account pair, with every requested currency in the same call, and reshapes the
 * returned rows into the caller's selector columns. buildReq builds each request from one shared
 * parameter map plus the loop's current org and account. The first non-empty response fixes a
 * per-column strategy (API field, organization, account, currency or book), and convertRow applies
 * it to every row of every later response. Basedata for organizations, accounts, the book type and
 * all currencies is loaded once up front, only for prefixes some selector asks for, and is then
 * looked up in memory for each row.
 */
package kd.epm.epdm.webapi.gl.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.webapi.gl.vo.AgingScheduleReq;

/**
 * <p>
 * 查询处理器：多币别账龄表
 * 调用 API: /v2/gl/getMultiCurrencyAging
 * </p>
 *
 * <h4>函数循环与动态维度逻辑</h4>
 * <ul>
 *   <li><b>循环维度1: org.number</b> - 每个组织调用一次API</li>
 *   <li><b>循环维度2: account.number</b> - 每个科目调用一次API</li>
 *   <li><b>api参数: currency.number</b> - 同一次API的币别参数传所有币别</li>
 *   <li><b>必录参数: bookedDate, expireDate, caculateRule</b></li>
 *   <li><b>可选参数: showByAmount, showAssgrpDetail, overDueRange, unDueRange, assgrp.{类型编码}.number</b></li>
 * </ul>
 */
public class AgingQueryHandler extends AbstractApiQueryHandler {

    // ========== API 常量 ==========

    private static final String API_URL = "/v2/gl/getMultiCurrencyAging";

    /** 组织字段前缀 */
    private static final String ORG_PREFIX = "org.";

    /** 科目字段前缀 */
    private static final String ACCOUNT_PREFIX = "account.";

    /** 币别字段前缀 */
    private static final String CURRENCY_PREFIX = "currency.";

    /** 账簿字段前缀 */
    private static final String BOOK_PREFIX = "book.";

    // ========== 核心执行逻辑 ==========

    @Override
    protected List<Object[]> doQuery(DynamicObject taskInfo, Map<String, Object> dynamicParams, List<String> selectors) {
        // Every later lookup reads from this one map of key to value list: loop dimensions, dates,
        // ranges and assgrp filters.
        Map<String, List<String>> params = extractApiParamsDirect(dynamicParams);

        // 提取循环维度参数
        List<String> orgNumbers = allValues(params, "org.number");
        // Both lists are loop dimensions, so 2 organizations and 3 accounts give six API calls.
        List<String> accountNumbers = allValues(params, "account.number");

        // These checks run before any basedata query or API call, so a missing loop dimension
        // fails without side effects.
        if (orgNumbers.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("必录参数缺失：org.number（组织编码）", "AgingQueryHandler_1", "epm-epml-webapi", new Object[0]));
        }
        if (accountNumbers.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("必录参数缺失：account.number（科目编码）", "AgingQueryHandler_2", "epm-epml-webapi", new Object[0]));
        }

        // 从任务实例获取账簿体系类型（必录）
        String bookTypeNumber = getBookTypeNumber(taskInfo);
        // The book type comes from the task rather than the parameters and is the same for every
        // call.
        requireNotEmpty(bookTypeNumber, ResManager.loadKDString("booktype_src（账簿类型）", "AgingQueryHandler_3", "epm-epml-webapi", new Object[0]));

        // 检测哪些 basedata 字段被请求（区分 sub-attribute）
        boolean needOrg = needsBasedataField(selectors, ORG_PREFIX);
        // A flag is true when any selector starts with its prefix, e.g. "account.name" sets
        // needAccount. With null or empty selectors all four stay false and no basedata is loaded.
        boolean needAccount = needsBasedataField(selectors, ACCOUNT_PREFIX);
        boolean needCurrency = needsBasedataField(selectors, CURRENCY_PREFIX);
        boolean needBook = needsBasedataField(selectors, BOOK_PREFIX);

        // org/account 按 number 批量查询，currency 查询所有币别
        Map<String, Object[]> orgInfoMap = needOrg
                ? queryBasedataByNumbers("bos_org", orgNumbers)
                : Collections.emptyMap();
        // Keyed by number so convertRow can look up the loop's current number. A number the entity
        // doesn't contain gets no entry and yields null columns.
        Map<String, Object[]> accountInfoMap = needAccount
                ? queryBasedataByNumbers("bd_accountview", accountNumbers)
                : Collections.emptyMap();
        // A single {id, number, name} array, or null when no book column is selected or the book
        // type isn't found.
        Object[] bookInfo = needBook
                ? queryBasedataByNumber("bd_accountbookstype", bookTypeNumber)
                : null;
        // Currencies are keyed by id, not number, because each API row identifies its currency
        // only through an id column.
        Map<Object, Object[]> currencyInfoMap = needCurrency
                ? queryAllCurrencies()
                : Collections.<Object, Object[]>emptyMap();

        // 调用 API 逐组织逐科目查询（一次API含所有币别）
        List<Object[]> result = new ArrayList<>(orgNumbers.size() * accountNumbers.size() * 64);

        // 首次循环时解析的映射数组（后续循环复用）
        Map<String, Integer> fieldIndexMap = null;
        // These stay null until the first non-empty response. If every response is empty they are
        // never set and the method returns an empty list.
        int[] strategy = null;
        int[] apiFieldIdx = null;
        int[] subAttr = null;
        List<String> outputFields = null;
        // A null index means neither currency id column exists, so every currency.* column comes
        // out null.
        Integer currencyIdIdx = null;
        int colCount = 0;

        // Rows are appended for all accounts of the first organization, then all accounts of the
        // next.
        for (String orgNumber : orgNumbers) {
            for (String accountNumber : accountNumbers) {
                // 构建请求对象
                AgingScheduleReq req = buildReq(taskInfo, params, bookTypeNumber, orgNumber, accountNumber);
                log.info("[GlQuery][MultiCurrencyAging] org={}, bookType={}, account={}, currencies={}",
                        orgNumber, bookTypeNumber, accountNumber, req.getCurrencyNumbers());
                // fastjson's JSONObject implements Map, so the converted request bean can be
                // passed straight to invoke as the body.
                Map<String, Object> requestData = (Map<String, Object>) JSONObject.toJSON(req);

                // 调用 API
                OpenApiResult apiResult = OpenApiSdkUtil.invoke(
                        API_URL, requestData, new HashMap<>());

                // Any failed call throws, and rows gathered from earlier pairs are discarded. The
                // whole query fails rather than returning partial data.
                if (apiResult == null || !apiResult.isStatus() || apiResult.getData() == null) {
                    String errMsg = apiResult != null ? apiResult.getMessage() : "null response";
                    log.error("[GlQuery][MultiCurrencyAging] org={}, account={} API call failed: {}",
                            orgNumber, accountNumber, errMsg);
                    throw new RuntimeException(String.format(ResManager.loadKDString("[GlQuery][MultiCurrencyAging] org=%1$s, account=%2$s API调用失败: %3$s", "AgingQueryHandler_4", "epm-epml-webapi", new Object[0]), orgNumber, accountNumber, errMsg));
                }

                // 解析响应数据：{data: {fieldList: [...], rowData: [[...], ...], ...}}
                // apiResult.getData() 可能是 JSON 字符串或对象，统一解析为 JSONObject
                JSONObject dataObj = parseDataObject(apiResult.getData());
                // The parsed payload nests a second data object, and only that inner object holds
                // fieldList and rowData.
                dataObj = dataObj.getJSONObject("data");
                JSONArray fieldListArr = null;
                JSONArray rowData = null;
                if (dataObj != null) {
                    fieldListArr = dataObj.getJSONArray("fieldList");
                    rowData = dataObj.getJSONArray("rowData");
                }
                // A pair with no fields or no rows contributes nothing and doesn't initialise the
                // column mapping, so a later pair can still do that.
                if (fieldListArr == null || rowData == null || fieldListArr.isEmpty()) {
                    continue;
                }

                // 首次循环解析字段映射（后续复用）
                if (fieldIndexMap == null) {
                    // Column positions taken from this first response are reused for all later
                    // responses, so each response must list its fields in the same order.
                    // LinkedHashMap keeps that order for the no-selector case.
                    fieldIndexMap = new LinkedHashMap<>(fieldListArr.size());
                    for (int i = 0; i < fieldListArr.size(); i++) {
                        fieldIndexMap.put(fieldListArr.getString(i), i);
                    }

                    // resolveOutputFields：返回 API 字段名
                    outputFields = resolveOutputFields(selectors, fieldIndexMap);

                    // 获取 currencyId 列位置（供 currency.xxx 取值）
                    // 优先查 currencyid，找不到时查 currencylocal
                    currencyIdIdx = fieldIndexMap.get("currencyid");
                    // Rows without a currencyid field fall back to currencylocal for the
                    // currency.* lookups.
                    if (currencyIdIdx == null) {
                        currencyIdIdx = fieldIndexMap.get("currencylocal");
                    }

                    // selectors 为空时，回退到 outputFields（API 返回字段名）
                    List<String> effectiveSelectors = (selectors == null || selectors.isEmpty())
                            ? outputFields : selectors;

                    // 初始化策略数组和索引映射：0=API 字段，1=组织，2=科目，3=币别，4=账簿
                    colCount = effectiveSelectors.size();
                    // Each output row has exactly colCount entries, in the order of the effective
                    // selectors.
                    strategy = new int[colCount];
                    apiFieldIdx = new int[colCount];
                    subAttr = new int[colCount];

                    for (int j = 0; j < colCount; j++) {
                        String sel = effectiveSelectors.get(j);
                        if (sel == null) {
                            // A null selector gives a column that is always null, since index -1
                            // never passes the bounds check in convertRow.
                            strategy[j] = 0;
                            apiFieldIdx[j] = -1;
                        } else if (sel.startsWith(ORG_PREFIX)) {
                            strategy[j] = 1;
                            // For example, "org.name" gives strategy 1 with subAttr 2, so the
                            // column holds the organization's name.
                            subAttr[j] = resolveSubAttr(sel.substring(ORG_PREFIX.length()));
                        } else if (sel.startsWith(ACCOUNT_PREFIX)) {
                            strategy[j] = 2;
                            subAttr[j] = resolveSubAttr(sel.substring(ACCOUNT_PREFIX.length()));
                        } else if (sel.startsWith(CURRENCY_PREFIX)) {
                            strategy[j] = 3;
                            subAttr[j] = resolveSubAttr(sel.substring(CURRENCY_PREFIX.length()));
                        } else if (sel.startsWith(BOOK_PREFIX)) {
                            strategy[j] = 4;
                            subAttr[j] = resolveSubAttr(sel.substring(BOOK_PREFIX.length()));
                        } else {
                            strategy[j] = 0;
                            // Example: selector "overdue" maps to "overdue0"; if fieldList has
                            // "overdue0" at position 5, apiFieldIdx is 5. A name missing from
                            // fieldList gives -1 and a null column.
                            String apiFieldName = mapSelectorToApiField(sel);
                            apiFieldIdx[j] = (apiFieldName != null)
                                    ? fieldIndexMap.getOrDefault(apiFieldName, -1)
                                    : -1;
                        }
                    }
                }

                // 转换数据行：select + inline basedata lookup
                for (int i = 0; i < rowData.size(); i++) {
                    // Each API row becomes one output row. The org and account columns come from
                    // the loop values, not from the row.
                    result.add(convertRow(
                            rowData.getJSONArray(i),
                            orgNumber, accountNumber,
                            strategy, apiFieldIdx, subAttr, colCount,
                            orgInfoMap, accountInfoMap, bookInfo,
                            currencyInfoMap, currencyIdIdx));
                }
            }
        }

        return result;
    }

    // ========== 字段解析与数据转换 ==========

    /**
     * 转换单行数据：按策略模式 select。
     * 将 inline basedata lookup 和原有 dataRow.get(idx) 统一处理。
     */
    private Object[] convertRow(JSONArray row,
                                 String orgNumber, String accountNumber,
                                 int[] strategy, int[] apiFieldIdx, int[] subAttr,
                                 int colCount,
                                 Map<String, Object[]> orgInfoMap,
                                 Map<String, Object[]> accountInfoMap,
                                 Object[] bookInfo,
                                 Map<Object, Object[]> currencyInfoMap,
                                 Integer currencyIdIdx) {
        // 获取 currencyId 用于 currency.xxx 查找
        Object cid = (currencyIdIdx != null && currencyIdIdx < row.size())
                ? row.get(currencyIdIdx) : null;

        // Columns whose basedata wasn't loaded read from an empty map and therefore come out null.
        Object[] out = new Object[colCount];
        for (int j = 0; j < colCount; j++) {
            switch (strategy[j]) {
                case 1:
                    // All rows from one call get the same organization values, because the key is
                    // the loop's org number.
                    out[j] = getBasedataAttr(orgInfoMap.get(orgNumber), subAttr[j]);
                    break;
                case 2:
                    out[j] = getBasedataAttr(accountInfoMap.get(accountNumber), subAttr[j]);
                    break;
                case 3:
                    // The key is the row's currency id, so rows of one call can carry different
                    // currencies. A null cid finds nothing in the HashMap and gives null.
                    out[j] = getBasedataAttr(currencyInfoMap.get(cid), subAttr[j]);
                    break;
                case 4:
                    out[j] = getBasedataAttr(bookInfo, subAttr[j]);
                    break;
                default:
                    // 从 API 返回 dataRow 取值，无对应字段时为 null
                    int idx = apiFieldIdx[j];
                    // The bounds check guards against rows shorter than fieldList.
                    out[j] = (idx >= 0 && idx < row.size()) ? row.get(idx) : null;
                    break;
            }
        }
        return out;
    }

    /** 将 sub-attribute 字符串转为 basedata 数组下标：id=0，number=1，name=2 */
    private int resolveSubAttr(String attr) {
        // Anything other than "id" or "name" maps to the number slot: "number", "code" and "" all
        // return 1.
        if ("id".equals(attr)) return 0;
        if ("name".equals(attr)) return 2;
        return 1;
    }

    /** 从 basedata 行中取出指定属性 */
    private Object getBasedataAttr(Object[] info, int attrIdx) {
        if (info == null) {
            return null;
        }
        // Indices past the end of the info array yield null instead of throwing.
        return attrIdx < info.length ? info[attrIdx] : null;
    }

    /**
     * 将前端 selector 映射为 API dataRow 中的字段名
     *
     * @param selector 前端传入的 selector
     * @return 映射后的字段名（用于查找 fieldIndexMap）；null 表示无对应 API 字段
     */
    private String mapSelectorToApiField(String selector) {
        if (selector == null) {
            return null;
        }

        // basedata.xxx.attr 格式的字段由 inline basedata lookup 处理，跳过 API 字段映射
        if (selector.startsWith(ORG_PREFIX) || selector.startsWith(ACCOUNT_PREFIX)
                || selector.startsWith(CURRENCY_PREFIX) || selector.startsWith(BOOK_PREFIX)) {
            // Basedata selectors are filled from the loaded maps, so they have no API column.
            return null;
        }

        // 处理辅助核算指标字段
        if (selector.startsWith("assgrp.")) {
            // e.g. "assgrp.1011.name" becomes "f1011_name".
            return mapAssgrpSelector(selector);
        }

        // 特殊字段映射，其余直接透传
        return switch (selector) {
            // Only these four names are renamed. Any other selector is looked up in fieldList
            // unchanged.
            case "overdue" -> "overdue0";
            case "undue" -> "undue0";
            case "overduelocal" -> "overdue0local";
            case "unduelocal" -> "undue0local";
            default -> selector;
        };
    }

    /**
     * 首次响应时解析输出字段名数组
     *
     * @param selectors 用户选择的字段
     * @param fieldIndexMap API fieldList 的字段索引映射
     * @return 输出字段名数组（注意：basedata 字段为 null，由 inline 方式填充）
     */
    private List<String> resolveOutputFields(List<String> selectors, Map<String, Integer> fieldIndexMap) {
        if (selectors == null || selectors.isEmpty()) {
            // With no selectors, every API field is output in fieldList order.
            return new ArrayList<>(fieldIndexMap.keySet());
        }

        List<String> outputFields = new ArrayList<>();
        for (String selector : selectors) {
            if (selector == null) {
                // Null selectors are skipped here, so this list can be shorter than selectors. The
                // column arrays in doQuery keep a slot for them instead.
                continue;
            }

            if (selector.startsWith(ORG_PREFIX) || selector.startsWith(ACCOUNT_PREFIX)
                    || selector.startsWith(CURRENCY_PREFIX) || selector.startsWith(BOOK_PREFIX)) {
                // basedata 字段，inline 处理，不属于 API 字段
                outputFields.add(null);
            } else {
                String mapped = mapSelectorToApiField(selector);
                // A mapped name that is absent from fieldList becomes null in this list.
                outputFields.add(mapped != null && fieldIndexMap.containsKey(mapped) ? mapped : null);
            }
        }
        return outputFields;
    }

    // ========== 辅助核算指标字段 ==========

    /**
     * 处理辅助核算指标字段
     * assgrp.{typeNumber}.id → f{typeNumber}，assgrp.{typeNumber}.{attr} → f{typeNumber}_{attr}
     */
    private String mapAssgrpSelector(String selector) {
        // 去掉前缀 "assgrp."
        String sub = selector.substring("assgrp.".length());

        // 按最后一个"."分割：typeNumber + attr
        int dotIdx = sub.lastIndexOf('.');
        // With no dot after the prefix, "assgrp.1011" returns "1011", without the f prefix.
        if (dotIdx < 0) {
            return sub;  // fallback
        }

        // The split is at the last dot, so "assgrp.a.b.name" gives "fa.b_name" and
        // "assgrp.1011.id" gives "f1011".
        String typeNumber = "f" + sub.substring(0, dotIdx);
        String attr = sub.substring(dotIdx + 1);

        if ("id".equals(attr)) {
            return typeNumber;
        }
        return typeNumber + "_" + attr;
    }

    // ========== 批量基础数据查询 ==========

    /** 检测是否有 basedata 字段被请求（区分 sub-attribute 级别） */
    private boolean needsBasedataField(List<String> selectors, String prefix) {
        // Null or empty selectors mean no basedata column is requested at all.
        if (selectors == null || selectors.isEmpty()) {
            return false;
        }
        for (String s : selectors) {
            if (s != null && s.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** 按编码查询单个 basedata 实体，返回 {id, number, name} */
    private Object[] queryBasedataByNumber(String entityName, String number) {
        // A blank number returns null without querying.
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(
                entityName, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        // If several rows share the number, only the first is used.
        DynamicObject row = rows.get(0);
        return new Object[]{row.getLong("id"), row.getString("number"), row.getString("name")};
    }

    /** 按编码批量查询 basedata 实体，返回 Map&lt;number → {id, number, name}&gt; */
    private Map<String, Object[]> queryBasedataByNumbers(String entityName, List<String> numbers) {
        // Returns an empty map without querying when no numbers are given.
        Map<String, Object[]> result = new HashMap<>(numbers.size());
        if (numbers.isEmpty()) {
            return result;
        }
        // One "in" query fetches all numbers rather than one query per number.
        DynamicObjectCollection rows = QueryServiceHelper.query(
                entityName, "id,number,name",
                new QFilter[]{new QFilter("number", "in", numbers)});
        for (DynamicObject row : rows) {
            String num = row.getString("number");
            // If two rows share a number, the later one overwrites the earlier.
            result.put(num, new Object[]{row.getLong("id"), num, row.getString("name")});
        }
        return result;
    }

    /** 查询所有币别，返回 Map&lt;id → {id, number, name}&gt;，支持 Long 和 int key */
    private Map<Object, Object[]> queryAllCurrencies() {
        Map<Object, Object[]> result = new HashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "bd_currency", "id,number,name", null);
        for (DynamicObject row : rows) {
            Long id = row.getLong("id");
            Object[] info = new Object[]{id, row.getString("number"), row.getString("name")};
            result.put(id, info);
            // fastjson reads small JSON integers as Integer and larger ones as Long. HashMap
            // compares keys with equals, where Integer 5 and Long 5 differ, so both keys are
            // stored for each currency.
            result.put(id.intValue(), info);
        }
        return result;
    }

    // ========== 请求构建 ==========

    /**
     * 构建 AgingScheduleReq 请求对象
     *
     * @param taskInfo 任务实例
     * @param params 从 dynamicParams 按动态维度提取的参数
     * @param bookTypeNumber 账簿类型编码
     * @param orgNumber 当前循环的组织编码
     * @param accountNumber 当前循环的科目编码
     * @return 配置完整的请求对象
     */
    private AgingScheduleReq buildReq(DynamicObject taskInfo, Map<String, List<String>> params,
                                        String bookTypeNumber, String orgNumber, String accountNumber) {
        // This runs once per org and account pair. Validation failures surface on the first pair,
        // before any API call is made.
        AgingScheduleReq req = new AgingScheduleReq();

        // 1. 必录参数
        req.setOrgNumber(orgNumber);
        req.setBookTypeNumber(bookTypeNumber);
        req.setAccountNumber(accountNumber);

        // 一次API含所有币别（币别是API查询参数，非循环维度）
        List<String> currencyNumbers = allValues(params, "currency.number");
        req.setCurrencyNumbers(currencyNumbers);

        // 日期参数：必录
        String bookedDate = firstValue(params, "bookedDate");
        requireNotEmpty(bookedDate, ResManager.loadKDString("bookedDate（记账日期）", "AgingQueryHandler_5", "epm-epml-webapi", new Object[0]));
        req.setBookedDate(bookedDate);

        String expireDate = firstValue(params, "expireDate");
        requireNotEmpty(expireDate, ResManager.loadKDString("expireDate（截止日期）", "AgingQueryHandler_6", "epm-epml-webapi", new Object[0]));
        req.setExpireDate(expireDate);

        // 2. caculateRule - 必录参数，须为整数
        String caculateRuleStr = firstValue(params, "caculateRule");
        requireNotEmpty(caculateRuleStr, ResManager.loadKDString("caculateRule（账龄规则）", "AgingQueryHandler_7", "epm-epml-webapi", new Object[0]));
        try {
            // The value must be a plain integer such as "2". Values like "2.0" or a string with
            // surrounding spaces fail parseInt and become an IllegalArgumentException.
            req.setCaculateRule(Integer.parseInt(caculateRuleStr));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("caculateRule 必须为整数，当前值：%s", "AgingQueryHandler_8", "epm-epml-webapi", new Object[0]), caculateRuleStr));
        }

        // 3. showByAmount - 字符串 "true"/"false" 转 boolean，缺省为 false
        String showByAmountStr = firstValue(params, "showByAmount");
        // parseBoolean ignores case and returns false for null or anything but "true", so "TRUE"
        // gives true and "yes" gives false.
        req.setShowByAmount(Boolean.parseBoolean(showByAmountStr));

        // 4. showAssgrpDetail - 字符串 "true"/"false" 转 boolean，缺省为 false
        req.setShowAssgrpDetail(Boolean.parseBoolean(firstValue(params, "showAssgrpDetail")));

        // 5. overDueRange - 可选参数，字符串 "30,60,90" 转 Integer List
        List<String> overDueRangeValues = allValues(params, "overDueRange");
        if (!overDueRangeValues.isEmpty()) {
            // e.g. values ["30,60", "90"] produce [30, 60, 90].
            req.setOverDueRange(parseIntList(overDueRangeValues, "overDueRange"));
        }

        // 6. unDueRange - 可选参数，字符串 "30,60,90" 转 Integer List
        List<String> unDueRangeValues = allValues(params, "unDueRange");
        if (!unDueRangeValues.isEmpty()) {
            req.setUnDueRange(parseIntList(unDueRangeValues, "unDueRange"));
        }

        // 7. assgrp - 核算维度（可选）
        Map<String, List<String>> assgrpMap = extractAssgrpParams(params);
        // An assgrp filter forces showAssgrpDetail to true, overriding the parameter set just
        // above.
        if (!assgrpMap.isEmpty()) {
            req.setAssgrp(assgrpMap);
            // 有核算维度过滤时，必须显示明细
            req.setShowAssgrpDetail(true);
        }

        return req;
    }

    // ========== 工具方法 ==========

    /**
     * 从 params 中提取核算维度参数（assgrp.xxx.number 格式）
     *
     * @param params 从 dynamicParams 提取的参数
     * @return 核算维度参数 Map，key 为维度类型编码（如 f1011），value 为维度值编码列表
     */
    private Map<String, List<String>> extractAssgrpParams(Map<String, List<String>> params) {
        Map<String, List<String>> assgrpMap = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            String key = entry.getKey();
            // Only keys shaped like "assgrp.X.number" are used. Other assgrp keys are ignored.
            if (key.startsWith("assgrp.") && key.endsWith(".number")) {
                // 提取维度类型编码：assgrp.f1011.number -> f1011
                String dimTypeNumber = key.substring("assgrp.".length(), key.length() - ".number".length());
                // Empty type codes and empty value lists are dropped, so no empty filter reaches
                // the request.
                if (StringUtils.isNotEmpty(dimTypeNumber) && !entry.getValue().isEmpty()) {
                    assgrpMap.put(dimTypeNumber, entry.getValue());
                }
            }
        }
        return assgrpMap;
    }

    /**
     * 将字符串列表解析为整数列表
     * 支持逗号分隔的字符串（如 "30,60,90"）和单个整数列表混合
     *
     * @param values 字符串列表
     * @param paramName 参数名称（用于错误提示）
     * @return 解析后的整数列表
     */
    private List<Integer> parseIntList(List<String> values, String paramName) {
        List<Integer> result = new ArrayList<>();
        for (String val : values) {
            // Blank list entries are skipped, but an empty part inside an entry, as in "30,,60",
            // fails parseInt and throws. Spaces around each part are trimmed.
            if (val == null || val.trim().isEmpty()) {
                continue;
            }
            // 逗号分隔的多个值
            for (String part : val.split(",")) {
                try {
                    result.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("%1$s 中包含非整数值：%2$s", "AgingQueryHandler_10", "epm-epml-webapi", new Object[0]), paramName, part));
                }
            }
        }
        return result;
    }

    /**
     * 解析API响应的data字段为JSONObject
     * 支持data为JSON字符串或已解析的对象
     *
     * @param data API响应的data字段
     * @return 解析后的JSONObject
     */
    private JSONObject parseDataObject(Object data) {
        // A string payload is parsed. Anything else is converted by toJSON and cast, which expects
        // an object-shaped value.
        if (data instanceof String) {
            return JSONObject.parseObject((String) data);
        }
        return (JSONObject) JSONObject.toJSON(data);
    }

    /**
     * 校验必填参数非空
     *
     * @param value 参数值
     * @param fieldDesc 字段描述（用于错误提示）
     */
    private void requireNotEmpty(String value, String fieldDesc) {
        // Throws with the given description appended to the missing-parameter message.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("必录参数缺失：%s", "AgingQueryHandler_11", "epm-epml-webapi", new Object[0]), fieldDesc));
        }
    }
}
