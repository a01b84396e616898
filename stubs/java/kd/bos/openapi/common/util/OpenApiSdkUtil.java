// Stand-in for the host platform's general-ledger open APIs, answered from the stand-in store's
// "openapi" rows for the path (stub.Store). A path the store holds no rows for answers status false.
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.openapi.common.result.OpenApiResult;
import stub.Store;

public class OpenApiSdkUtil {

    private static final String BALANCE = "/v2/gl/getBalanceApi";
    private static final String CASHFLOW = "/v2/gl/getCashflowApi";
    private static final String AGING = "/v2/gl/getMultiCurrencyAging";

    public static OpenApiResult invoke(String path, Map<String, Object> data, Map<String, String> headers) {
        List<Map<String, Object>> rows = Store.rows("openapi", path);
        if (rows == null || !Arrays.asList(BALANCE, CASHFLOW, AGING).contains(path)) {
            return new OpenApiResult(false, "no such api: " + path, null);
        }
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (matches(path, row, data)) {
                hits.add(row);
            }
        }
        if (BALANCE.equals(path)) {
            List<Map<String, Object>> answer = new ArrayList<>();
            for (Map<String, Object> hit : hits) {
                Map<String, Object> selected = new LinkedHashMap<>();
                for (Object selector : list(data.get("selectors"))) {
                    selected.put(selector.toString(), hit.get(selector.toString()));
                }
                answer.add(selected);
            }
            return new OpenApiResult(true, null, JSON.toJSONString(answer));
        }
        if (CASHFLOW.equals(path)) {
            return new OpenApiResult(true, null, JSON.toJSONString(hits));
        }
        List<String> fieldList = hits.isEmpty() ? Collections.emptyList() : new ArrayList<>(hits.get(0).keySet());
        List<List<Object>> rowData = new ArrayList<>();
        for (Map<String, Object> hit : hits) {
            List<Object> values = new ArrayList<>();
            for (String field : fieldList) {
                values.add(hit.get(field));
            }
            rowData.add(values);
        }
        Map<String, Object> table = new LinkedHashMap<>();
        table.put("fieldList", fieldList);
        table.put("rowData", rowData);
        return new OpenApiResult(true, null, JSON.toJSONString(Collections.singletonMap("data", table)));
    }

    private static boolean matches(String path, Map<String, Object> row, Map<String, Object> data) {
        boolean match = same(row, data, "orgNumber") && same(row, data, "bookTypeNumber");
        if (AGING.equals(path)) {
            List<?> currencies = list(data.get("currencyNumbers"));
            return match && same(row, data, "accountNumber")
                    && (currencies.isEmpty() || currencies.contains(row.get("currencyNumber")));
        }
        match = match && same(row, data, "periodNumber")
                && (!data.containsKey("currencyNumber") || same(row, data, "currencyNumber"));
        if (BALANCE.equals(path)) {
            Map<?, ?> accounts = (Map<?, ?>) data.get("accountAssgrp");
            return match && (accounts == null || accounts.containsKey(row.get("accountNumber")));
        }
        Map<?, ?> held = (Map<?, ?>) row.get("assgrps");
        Map<?, ?> wanted = (Map<?, ?>) data.get("assgrps");
        if (wanted != null) {
            for (Map.Entry<?, ?> assgrp : wanted.entrySet()) {
                match = match && held != null && Objects.equals(held.get(assgrp.getKey()), assgrp.getValue());
            }
        }
        return match && (!data.containsKey("cfitemNumbers") || list(data.get("cfitemNumbers")).contains(row.get("cfitem.number")));
    }

    private static boolean same(Map<String, Object> row, Map<String, Object> data, String key) {
        return Objects.equals(row.get(key), data.get(key));
    }

    private static List<?> list(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? Collections.emptyList() : new ArrayList<>((Collection<?>) value);
    }
}
