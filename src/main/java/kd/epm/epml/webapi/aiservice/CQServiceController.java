/*
 * Exposes one POST endpoint, cq/execute, that dispatches on an operation code. The only handled
 * code, dbQuery, turns a JSON description of a table, columns and filters into a parameterized
 * SELECT and returns the rows as JSON. execute checks both inputs, picks the handler and turns any
 * escaped exception into a "500" result. executeQuery parses the params, checks names against the
 * static patterns and the compare-type set, builds SQL with ? placeholders, runs it on the route
 * named by routeCode and serializes column names plus row arrays. Its own validation and query
 * errors come back as an {"error": ...} JSON string inside a success result.
 */
package kd.epm.epml.webapi.aiservice;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 苍穹服务统一入口
 *
 * 统一出口：/cq/execute
 */
@ApiController(value = "cq", desc = "苍穹服务统一接口")
@ApiMapping(value = "cq")
public class CQServiceController {

    private static final Log log = LogFactory.getLog(CQServiceController.class);

    /**
     * Column names: a letter or underscore, then word characters, with any number of dot-separated
     * parts, so "name", "t.name" and "a.b.c" match but "name;" or "1col" do not.
     */
    private static final Pattern SQL_IDENTIFIER_PATTERN = Pattern.compile("^[a-zA-Z_]\\w*(\\.\\w+)*$");
    /**
     * Table names allow at most one dot, so "schema.t_user" matches while "a.b.c" fails here even
     * though it passes the column pattern.
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("^[a-zA-Z_]\\w*(\\.\\w+)?$");
    /**
     * Filters are checked against this set after lower-casing, so "EQ" or "Like" are accepted, and
     * long and short spellings map to the same SQL operator.
     */
    private static final Set<String> ALLOWED_COMPARE_TYPES = Sets.newHashSet(
            "eq", "equals", "ne", "not_equals", "gt", "greater_than",
            "gte", "greater_equals", "lt", "less_than", "lte", "less_equals",
            "like", "in", "is_null", "is_not_null"
    );

    /**
     * 执行苍穹服务
     *
     * @param operation 操作编码
     * @param params    动态参数（JSON字符串）
     * @return 执行结果
     */
    @ApiPostMapping(value = "/execute", desc = "苍穹服务统一查询")
    public CustomApiResult<String> execute(
            @ApiParam(value = "操作编码", required = true) String operation,
            @ApiParam(value = "动态参数 JSON 字符串", required = false) String params) {

        log.info("CQServiceController.execute start, operation={}, params={}", operation, params);

        // 参数校验
        if (StringUtils.isBlank(operation)) {
            return CustomApiResult.fail("400", 
                    ResManager.loadKDString("operation 不能为空", "CQServiceController_1", "epm-epml-webapi", new Object[0]));
        }

        // params is required even though the annotation marks it optional, so a missing body is
        // rejected before any parsing.
        if (StringUtils.isBlank(params)) {
            return CustomApiResult.fail("400", 
                    ResManager.loadKDString("params 不能为空", "CQServiceController_2", "epm-epml-webapi", new Object[0]));
        }

        // Exceptions not caught inside executeQuery, such as a non-string routeCode or a non-list
        // "in" value failing its cast, land in the catch below and become a "500" result.
        try {
            // 根据 operation 分发处理
            switch (operation) {
                // executeQuery's string is returned as the success payload whether it holds rows
                // or an error object.
                case "dbQuery":
                    String resultJson = executeQuery(params);
                    return CustomApiResult.success(resultJson);
                    
                default:
                    return CustomApiResult.fail("400", 
                            String.format(ResManager.loadKDString("不支持的操作编码：%s", "CQServiceController_3", "epm-epml-webapi", new Object[0]), operation));
            }

        } catch (Exception e) {
            log.error("CQServiceController.execute error, operation={}", operation, e);
            return CustomApiResult.fail("500", 
                    String.format(ResManager.loadKDString("执行失败：%s", "CQServiceController_4", "epm-epml-webapi", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 执行SQL查询
     */
    @SuppressWarnings("unchecked")
    private String executeQuery(String params) {
        // Parses the whole params string into a map; routeCode, tableName, fields and filters are
        // read from it by key.
        Map<String, Object> paramsMap = SerializationUtils.fromJsonString(params, Map.class);
        if (paramsMap == null || paramsMap.isEmpty()) {
            return JSON.toJSONString(Collections.singletonMap("error",
                    ResManager.loadKDString("params 不能为空", "CQServiceController_5", "epm-epml-webapi", new Object[0])));
        }

        // 参数校验
        String routeCode = (String) paramsMap.get("routeCode");
        if (StringUtils.isBlank(routeCode)) {
            return JSON.toJSONString(Collections.singletonMap("error",
                    ResManager.loadKDString("routeCode 不能为空", "CQServiceController_6", "epm-epml-webapi", new Object[0])));
        }

        String tableName = (String) paramsMap.get("tableName");
        if (StringUtils.isBlank(tableName)) {
            return JSON.toJSONString(Collections.singletonMap("error",
                    ResManager.loadKDString("tableName 不能为空", "CQServiceController_7", "epm-epml-webapi", new Object[0])));
        }
        // Table name and column names are spliced directly into the SQL text, so they must pass
        // the patterns; only filter values travel as bind parameters.
        if (!TABLE_NAME_PATTERN.matcher(tableName).matches()) {
            log.warn("CQServiceController.executeQuery, 非法表名: {}", tableName);
            return JSON.toJSONString(Collections.singletonMap("error",
                    ResManager.loadKDString("tableName 包含非法字符", "CQServiceController_8", "epm-epml-webapi", new Object[0])));
        }

        // An absent or empty fields list means "*"; otherwise each entry must be "*" or a valid
        // identifier, and the first bad one stops the request.
        List<String> fields = (List<String>) paramsMap.get("fields");
        if (fields == null || fields.isEmpty()) {
            fields = Collections.singletonList("*");
        } else {
            for (String f : fields) {
                if (!"*".equals(f) && !SQL_IDENTIFIER_PATTERN.matcher(f).matches()) {
                    log.warn("CQServiceController.executeQuery, 非法字段名: {}", f);
                    return JSON.toJSONString(Collections.singletonMap("error",
                            String.format(ResManager.loadKDString("fields 包含非法字段名：%s", "CQServiceController_9", "epm-epml-webapi", new Object[0]), f)));
                }
            }
        }

        // filters may be absent, giving a SELECT with no WHERE clause.
        List<Map<String, Object>> filters = (List<Map<String, Object>>) paramsMap.get("filters");

        // 构建 SELECT 子句
        String selectClause = String.join(", ", fields);

        // 构建 SQL 语句
        StringBuilder sqlBuilder = new StringBuilder();
        // Example: fields ["id","name"] on table t_a gives "SELECT id, name FROM t_a" before any
        // conditions.
        sqlBuilder.append("SELECT ").append(selectClause).append(" FROM ").append(tableName);

        // 构建参数列表
        List<Object> sqlParams = new ArrayList<>();

        // 构建 WHERE 子句
        if (filters != null && !filters.isEmpty()) {
            // 已拼接的条件数，被跳过的过滤条件不拼接 WHERE/AND
            int conditionCount = 0;
            // Filters are appended in list order, so sqlParams must be filled in the same order as
            // the placeholders it matches.
            for (int i = 0; i < filters.size(); i++) {
                Map<String, Object> filter = filters.get(i);
                String field = (String) filter.get("field");
                String compareType = (String) filter.get("compareType");
                Object value = filter.get("value");

                // A filter without field or compareType is skipped silently rather than rejected,
                // and does not count toward conditionCount.
                if (StringUtils.isBlank(field) || StringUtils.isBlank(compareType)) {
                    continue;
                }

                // Unlike a blank entry, a malformed field or unknown compareType aborts the whole
                // request with an error object.
                if (!SQL_IDENTIFIER_PATTERN.matcher(field).matches()) {
                    log.warn("CQServiceController.executeQuery, 非法过滤字段名: {}", field);
                    return JSON.toJSONString(Collections.singletonMap("error",
                            String.format(ResManager.loadKDString("filter.field 包含非法字段名：%s", "CQServiceController_10", "epm-epml-webapi", new Object[0]), field)));
                }
                if (!ALLOWED_COMPARE_TYPES.contains(compareType.toLowerCase())) {
                    log.warn("CQServiceController.executeQuery, 非法比较类型: {}", compareType);
                    return JSON.toJSONString(Collections.singletonMap("error",
                            String.format(ResManager.loadKDString("不支持的 compareType：%s", "CQServiceController_11", "epm-epml-webapi", new Object[0]), compareType)));
                }

                // conditionCount instead of i decides the keyword, so skipped filters never leave
                // a dangling AND. Example: filters [blank, status eq 1, id in [1,2]] give " WHERE
                // status = ? AND id IN (?,?)" with params [1, 1, 2].
                sqlBuilder.append(conditionCount == 0 ? " WHERE " : " AND ");
                conditionCount++;

                // 根据比较类型构建条件表达式
                switch (compareType.toLowerCase()) {
                    case "eq":
                    case "equals":
                        // Each comparison case adds exactly one placeholder and one parameter,
                        // keeping the two lists aligned.
                        sqlBuilder.append(field).append(" = ?");
                        sqlParams.add(value);
                        break;
                    case "ne":
                    case "not_equals":
                        sqlBuilder.append(field).append(" != ?");
                        sqlParams.add(value);
                        break;
                    case "gt":
                    case "greater_than":
                        sqlBuilder.append(field).append(" > ?");
                        sqlParams.add(value);
                        break;
                    case "gte":
                    case "greater_equals":
                        sqlBuilder.append(field).append(" >= ?");
                        sqlParams.add(value);
                        break;
                    case "lt":
                    case "less_than":
                        sqlBuilder.append(field).append(" < ?");
                        sqlParams.add(value);
                        break;
                    case "lte":
                    case "less_equals":
                        sqlBuilder.append(field).append(" <= ?");
                        sqlParams.add(value);
                        break;
                    case "like":
                        sqlBuilder.append(field).append(" LIKE ?");
                        // like always matches a substring: value abc binds as %abc%, and any % or
                        // _ inside the value still acts as a wildcard.
                        sqlParams.add("%" + value + "%");
                        break;
                    case "in":
                        // 处理 IN 查询
                        List<?> inValues = (List<?>) value;
                        // One placeholder per list element, so a list of three yields "?,?,?" and
                        // all three elements are added to sqlParams.
                        String placeholders = String.join(",", Collections.nCopies(inValues.size(), "?"));
                        sqlBuilder.append(field).append(" IN (").append(placeholders).append(")");
                        sqlParams.addAll(inValues);
                        break;
                    case "is_null":
                        // The null checks take no parameter, so any value given with them is
                        // ignored.
                        sqlBuilder.append(field).append(" IS NULL");
                        break;
                    case "is_not_null":
                        sqlBuilder.append(field).append(" IS NOT NULL");
                        break;
                    default:
                        throw new IllegalArgumentException(
                                String.format(ResManager.loadKDString("不支持的 compareType：%s", "CQServiceController_12", "epm-epml-webapi", new Object[0]), compareType));
                }
            }
        }

        // 执行 SQL 查询
        String sql = sqlBuilder.toString();
        // The final SQL and bound parameters are logged at info level for every query.
        log.info("CQServiceController.executeQuery, routeCode={}, sql={}, params={}", routeCode, sql, sqlParams);

        // 获取字段名列表
        List<String> keys = fields.contains("*") ? new ArrayList<>() : new ArrayList<>(fields);

        // 执行查询并获取结果
        List<Object[]> dataList = new ArrayList<>();
        try {
            // DBRoute.of(routeCode) picks the database the query runs on, and try-with-resources
            // closes the DataSet even when iteration throws.
            try (DataSet dataSet = DB.queryDataSet("cq_executeQuery", DBRoute.of(routeCode), sql, sqlParams.toArray())) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // 如果使用 *，需要从结果中提取字段名
                    if (keys.isEmpty()) {
                        // With "*" the keys come from the result metadata on the first row only;
                        // once filled, the list is no longer empty and this loop is not repeated.
                        // A query returning no rows leaves keys empty.
                        for (Field f : dataSet.getRowMeta().getFields()) {
                            keys.add(f.getName());
                        }
                    }
                    // 构建数据行
                    Object[] rowData = new Object[keys.size()];
                    for (int i = 0; i < keys.size(); i++) {
                        // Values are read by name in keys order, so each row array lines up
                        // position for position with the keys list.
                        rowData[i] = row.get(keys.get(i));
                    }
                    dataList.add(rowData);
                }
            }
        } catch (Exception e) {
            log.error("CQServiceController.executeQuery error, routeCode={}, sql={}", routeCode, sql, e);
            // Database failures are reported as an error object here rather than propagating to
            // execute's 500 handler.
            return JSON.toJSONString(Collections.singletonMap("error",
                    String.format(ResManager.loadKDString("查询失败：%s", "CQServiceController_13", "epm-epml-webapi", new Object[0]), e.getMessage())));
        }

        // 构建返回结果
        Map<String, Object> result = new HashMap<>(2);
        // The response shape is {"keys": [...], "dataList": [[...], ...]}, columns named once and
        // rows as positional arrays.
        result.put("keys", keys);
        result.put("dataList", dataList);

        return JSON.toJSONString(result);
    }

}
