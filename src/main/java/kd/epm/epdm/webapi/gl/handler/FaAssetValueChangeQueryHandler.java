/*
 * Resolves the request's organization, depreciation-use, period-type and start/end period codes
 * into ids through base-data lookups, stopping with an error when a required code is missing or
 * unknown. It then calls a remote business service with those ids and turns the returned row maps
 * into positional arrays. doQuery drives the steps in order, and the period lookups need the
 * period-type id, so that step must come first. convertToResult chooses the columns either from
 * the caller's selectors, translated by mapKeyToColumn, or from the default ALL_RESULT_KEYS list,
 * and it caps the row count with getMaxRowCount.
 */
package kd.epm.epdm.webapi.gl.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <pre>
 * 固定资产价值变动数据查询Handler
 *
 * 调用 FaRptMediateQueryServiceImpl.getDataMap() 获取价值变动数据，
 * 返回 List&lt;Object[]&gt;，列顺序与 selectors 一致（未指定时按 ALL_RESULT_KEYS）。
 *
 * 数据源：appId=fi, cloud=fa, serviceName=FaRptMediateQueryServiceImpl, method=getDataMap
 *
 * 必传参数：核算组织编码、折旧用途编码、会计期间类型编码、起始期间编码、结束期间编码
 * </pre>
 */
public class FaAssetValueChangeQueryHandler extends AbstractApiQueryHandler {

    /**
     * Passed in this order as the first four arguments of invokeBizService in doQuery.
     */
    private static final String FA_APP = "fi";
    private static final String FA_CLOUD = "fa";
    private static final String FA_SERVICE = "FaRptMediateQueryServiceImpl";
    private static final String FA_METHOD = "getDataMap";

    /**
     * Entities searched by their number field to get an id; the period entity is also filtered by
     * period type.
     */
    private static final String ENTITY_ORG = "bos_org";
    private static final String ENTITY_DEPREUSE = "fa_depreuse";
    private static final String ENTITY_PERIOD_TYPE = "bd_period_type";
    private static final String ENTITY_PERIOD = "bd_period";

    /** 未指定 selectors 时默认输出的结果key列表 */
    private static final List<String> ALL_RESULT_KEYS;

    static {
        // The capacity matches the 30 keys added below, and their order is the default column
        // order of every result row.
        List<String> keys = new ArrayList<>(30);
        // 价值变动原值
        keys.add("originalvalchg");
        // 价值变动累计折旧
        keys.add("addupdepre");
        // 价值变动减值准备
        keys.add("decvalchg");
        // 变动类型
        keys.add("changetype");
        // org 对象
        keys.add("org");
        // These follow the parent plus "name"/"number" pattern that mapKeyToColumn's default
        // branch builds, so "org.name" selects orgname.
        keys.add("orgname");
        keys.add("orgnumber");
        // assetcat 对象
        keys.add("assetcat");
        keys.add("assetcatname");
        keys.add("assetcatnumber");
        // depreuse 对象
        keys.add("depreuse");
        keys.add("depreusenumber");
        keys.add("depreusename");
        // currency 对象
        keys.add("currency");
        keys.add("currencyname");
        keys.add("currencynumber");
        // source 对象（源数据）
        keys.add("sourceid");
        keys.add("sourcetype");
        keys.add("sourcetypecode");
        // period 对象
        keys.add("period");
        keys.add("periodyear");
        keys.add("periodnumber");
        // 卡片
        keys.add("realcard");
        // asset 对象
        keys.add("assetnumber");
        keys.add("assetname");
        // sourceflag 对象
        keys.add("sourceflag");
        keys.add("sourceflagcode");
        // changemode 对象
        keys.add("changemode");
        keys.add("changemodenumber");
        keys.add("changemodename");
        // Wrapped as unmodifiable because convertToResult hands this shared list out directly as
        // outputKeys.
        ALL_RESULT_KEYS = Collections.unmodifiableList(keys);
    }

    /**
     * Covers the cast of invokeBizService's Object result to a list of row maps.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<Object[]> doQuery(DynamicObject taskInfo,
                                     Map<String, Object> dynamicParams,
                                     List<String> selectors) {
        // Only orgnumber is read as a list, so several organizations can be queried at once; every
        // other code takes a single value through firstValue.
        Map<String, List<String>> params = extractApiParams(taskInfo, dynamicParams);

        // 1. 核算组织编码 → ID
        List<String> orgNumbers = allValues(params, "orgnumber");
        if (orgNumbers.isEmpty()) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("必录参数缺失：orgnumber（核算组织编码）", "FaAssetValueChangeQueryHandler_1", "epm-epml-webapi", new Object[0]));
        }
        // Codes matching no organization simply yield no id, so orgIds may be shorter than
        // orgNumbers, or even empty, without an error here.
        Long[] orgIds = queryOrgIdsByNumbers(orgNumbers);

        // 2. 折旧用途编码 → ID
        Long depreUseId = null;
        String depreUseNumber = firstValue(params, "depreusenumber");
        if (StringUtils.isNotEmpty(depreUseNumber)) {
            // A null id means no row had this number, which is reported as a nonexistent code.
            depreUseId = queryIdByNumber(ENTITY_DEPREUSE, depreUseNumber);
            if (depreUseId == null) {
                throw new IllegalArgumentException(String.format(
                        ResManager.loadKDString("折旧用途编码不存在：%s", "FaAssetValueChangeQueryHandler_2", "epm-epml-webapi", new Object[0]),
                        depreUseNumber));
            }
        } else {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("必录参数缺失：depreusenumber（折旧用途编码）", "FaAssetValueChangeQueryHandler_10", "epm-epml-webapi", new Object[0]));
        }

        // 3. 会计期间类型编码 → ID
        String periodTypeNumber = firstValue(params, "periodtypenumber");
        if (StringUtils.isEmpty(periodTypeNumber)) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("必录参数缺失：periodtypenumber（会计期间类型编码）", "FaAssetValueChangeQueryHandler_7", "epm-epml-webapi", new Object[0]));
        }
        // This id is only used to narrow the two period lookups below and for logging; it is not
        // put into serviceParam.
        Long periodTypeId = queryIdByNumber(ENTITY_PERIOD_TYPE, periodTypeNumber);
        if (periodTypeId == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("会计期间类型编码不存在：%s", "FaAssetValueChangeQueryHandler_8", "epm-epml-webapi", new Object[0]), periodTypeNumber));
        }

        // 4. 起始期间编码 + 期间类型 → ID
        String startPeriodNumber = firstValue(params, "startperiodnumber");
        if (StringUtils.isEmpty(startPeriodNumber)) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("必录参数缺失：startperiodnumber（起始期间编码）", "FaAssetValueChangeQueryHandler_3", "epm-epml-webapi", new Object[0]));
        }
        // The lookup filters on both number and period type, so a period code that exists under
        // several period types resolves to the one of the requested type.
        Long startPeriodId = queryPeriodIdByNumber(startPeriodNumber, periodTypeId);
        if (startPeriodId == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("起始期间编码不存在：%1$s（期间类型：%2$s）", "FaAssetValueChangeQueryHandler_4", "epm-epml-webapi", new Object[0]),
                    startPeriodNumber, periodTypeNumber));
        }

        // 5. 结束期间编码 + 期间类型 → ID
        String endPeriodNumber = firstValue(params, "endperiodnumber");
        if (StringUtils.isEmpty(endPeriodNumber)) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("必录参数缺失：endperiodnumber（结束期间编码）", "FaAssetValueChangeQueryHandler_5", "epm-epml-webapi", new Object[0]));
        }
        Long endPeriodId = queryPeriodIdByNumber(endPeriodNumber, periodTypeId);
        if (endPeriodId == null) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("结束期间编码不存在：%1$s（期间类型：%2$s）", "FaAssetValueChangeQueryHandler_6", "epm-epml-webapi", new Object[0]),
                    endPeriodNumber, periodTypeNumber));
        }

        // 6. 构建服务参数
        Map<String, Object> serviceParam = new HashMap<>(8);
        // The organization ids go to the service as a Long array, while the other three values are
        // single Long ids.
        serviceParam.put("orgIds", orgIds);
        serviceParam.put("depreUseId", depreUseId);
        serviceParam.put("startPeriodId", startPeriodId);
        serviceParam.put("endPeriodId", endPeriodId);
        log.info("[FaAssetValueChange] calling service, orgIds={}, depreUseId={}, periodTypeId={}, startPeriodId={}, endPeriodId={}",
                orgIds, depreUseId, periodTypeId, startPeriodId, endPeriodId);

        // 7. 调用服务
        List<Map<String, Object>> dataRows =
                (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                        FA_APP, FA_CLOUD, FA_SERVICE, FA_METHOD,
                        new Object[]{serviceParam});

        // A null or empty reply returns an immutable empty list without going through the
        // conversion or the row limit.
        if (dataRows == null || dataRows.isEmpty()) {
            log.info("[FaAssetValueChange] service returned empty result");
            return Collections.<Object[]>emptyList();
        }

        // 8. 转换为 List<Object[]>，按 selectors 顺序输出
        return convertToResult(dataRows, selectors);
    }

    /**
     * Row limit used by convertToResult; both of its checks use >=, so at most 999,999 rows are
     * ever returned.
     */
    protected int getMaxRowCount() {
        return 1000000;
    }

    /**
     * 将 getDataMap 返回的 List<Map> 转为 List<Object[]>。
     * 按照 selectors 或 ALL_RESULT_KEYS 顺序取值。
     */
    private List<Object[]> convertToResult(List<Map<String, Object>> dataRows, List<String> selectors) {
        // Each selector is translated into a map key, so "org.number" reads the row's "orgnumber"
        // entry; with no selectors, all 30 default columns are produced.
        List<String> outputKeys = (selectors != null && !selectors.isEmpty())
                ? selectors.stream().map(s -> mapKeyToColumn(s)).collect(Collectors.toList())
                : ALL_RESULT_KEYS;

        List<Object[]> result = new ArrayList<>(256);
        int maxRowCount = getMaxRowCount();

        // Rejects an oversized reply before any arrays are built, e.g. exactly 1,000,000 service
        // rows fails immediately.
        if (dataRows.size() >= maxRowCount) {
            throw new KDBizException(
                    ResManager.loadKDString("数据行数超出限制", "FaAssetValueChangeQueryHandler_9", "epm-epml-webapi", new Object[0]));
        }

        for (Map<String, Object> row : dataRows) {
            Object[] arr = new Object[outputKeys.size()];
            for (int i = 0; i < outputKeys.size(); i++) {
                // A key the row map lacks leaves null in that column, so a selector with no
                // matching key gives an all-null column rather than an error.
                arr[i] = row.get(outputKeys.get(i));
            }
            result.add(arr);
            if (result.size() >= maxRowCount) {
                throw new KDBizException(
                        ResManager.loadKDString("数据行数超出限制", "FaAssetValueChangeQueryHandler_9", "epm-epml-webapi", new Object[0]));
            }
        }
        log.info("[FaAssetValueChange] service returned {} rows", result.size());
        return result;
    }

    /**
     * 将 selectors 中的字段名映射到 getDataMap 返回的 Map key。
     * 例如 "org.number" → "orgnumber", "source.number" → "sourcetypecode"
     */
    private static String mapKeyToColumn(String apiKey) {
        // Names without a dot are returned as they are; a name is split only at its first dot, so
        // "a.b.c" has leaf "b.c", falls to a default case and becomes "abc" because every dot is
        // removed.
        if (apiKey.contains(".")) {
            String parent = apiKey.substring(0, apiKey.indexOf('.'));
            String leaf = apiKey.substring(apiKey.indexOf('.') + 1);
            switch (parent) {
                // These four parents have flat keys that break the generic pattern, e.g.
                // "period.id" must become "period" and "sourceflag.name" must become "sourceflag".
                case "source":
                    switch (leaf) {
                        case "id":    return "sourceid";
                        case "number": return "sourcetypecode";
                        case "name":  return "sourcetype";
                        default:      return apiKey.replace(".", "");
                    }
                case "period":
                    switch (leaf) {
                        case "id":     return "period";
                        case "year":   return "periodyear";
                        case "number": return "periodnumber";
                        default:       return apiKey.replace(".", "");
                    }
                case "asset":
                    switch (leaf) {
                        // There is no "id" case here, so "asset.id" falls to the default and
                        // becomes "assetid".
                        case "number": return "assetnumber";
                        case "name":   return "assetname";
                        default:       return apiKey.replace(".", "");
                    }
                case "sourceflag":
                    switch (leaf) {
                        case "number": return "sourceflagcode";
                        case "name":   return "sourceflag";
                        default:       return apiKey.replace(".", "");
                    }
                default:
                    // 通用对象：id → 对象本身，number/name → 对象名 + 属性
                    switch (leaf) {
                        // Generic parents: "currency.id" gives "currency", "currency.number" gives
                        // "currencynumber", "changemode.name" gives "changemodename".
                        case "id":     return parent;
                        case "number": return parent + "number";
                        case "name":   return parent + "name";
                        default:       return apiKey.replace(".", "");
                    }
            }
        }
        return apiKey;
    }

    // ===================== 基础数据查询 =====================

    /**
     * 组织编码列表 → 组织ID数组
     */
    private Long[] queryOrgIdsByNumbers(List<String> numbers) {
        // doQuery rejects an empty code list before calling this, so this branch is not reached
        // from there.
        if (numbers.isEmpty()) {
            return new Long[0];
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(
                ENTITY_ORG, "id,number", new QFilter[]{new QFilter("number", "in", numbers)});
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Ids are collected in query-result order, which need not match the order of the input
            // codes.
            ids.add(row.getLong("id"));
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * 基础资料编码 → ID（单值）
     */
    private Long queryIdByNumber(String entityName, String number) {
        // Callers check for an empty code before calling, so in practice null here means no row
        // matched.
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(
                entityName, "id,number", new QFilter[]{new QFilter("number", "=", number)});
        if (rows != null && !rows.isEmpty()) {
            // If several rows share the number, the first one returned is used; no sort order is
            // given to the query.
            return rows.get(0).getLong("id");
        }
        return null;
    }

    /**
     * 期间编码 + 期间类型ID → 期间ID
     */
    private Long queryPeriodIdByNumber(String periodNumber, Long periodTypeId) {
        // Both arguments are required; a null result is treated by doQuery as "period code does
        // not exist".
        if (StringUtils.isEmpty(periodNumber) || periodTypeId == null) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(
                ENTITY_PERIOD, "id,number",
                new QFilter[]{
                        new QFilter("number", "=", periodNumber),
                        new QFilter("periodtype", "=", periodTypeId)
                });
        if (rows != null && !rows.isEmpty()) {
            return rows.get(0).getLong("id");
        }
        return null;
    }
}
