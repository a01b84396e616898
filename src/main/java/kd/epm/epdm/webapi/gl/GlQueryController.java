/*
 * Answers a POST query by loading an ETL task by its number, reading its business-object type and
 * ordered result_fields, and handing both to one query handler picked by that type. The handler's
 * rows come back with a keys list built from the same selectors in the same order, so column i of
 * each row matches keys[i]. The request's params JSON is parsed into a map and passed to the
 * handler unchanged. A blank taskNumber, bad JSON, an unknown task, a missing or unsupported type,
 * or any IllegalArgumentException answers 400. Any other exception answers 500.
 */
package kd.epm.epdm.webapi.gl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.di.enums.BizObjectEnum;
import kd.epm.epdm.webapi.gl.handler.AgingQueryHandler;
import kd.epm.epdm.webapi.gl.handler.CashFlowQueryHandler;
import kd.epm.epdm.webapi.gl.handler.FaAssetValueChangeQueryHandler;
import kd.epm.epdm.webapi.gl.handler.SubjectBalanceQueryHandler;
import kd.epm.epdm.webapi.gl.handler.VoucherQueryHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * 总账业务对象统一查询 API Controller。
 *
 * <p>请求参数：
 * <ul>
 *   <li>taskNumber（必填）：采集任务编码（epdm_etl_task.number）</li>
 *   <li>params（可选）：动态参数值，key 为参数名（含比较方式后缀），value 为参数值列表</li>
 * </ul>
 *
 * <p>响应：
 * <ul>
 *   <li>{@code keys}：选择维度名称列表（与 result_fields 对应，顺序一致）</li>
 *   <li>{@code dataList}：数据行列表，每行为 Object[]，与 keys 列一一对应</li>
 * </ul>
 */
@ApiController(value = "gl", desc = "总账业务对象统一查询")
@ApiMapping("gl")
public class GlQueryController {

    private static final Log log = LogFactory.getLog(GlQueryController.class);

    private static final String ETL_TASK = "epdm_etl_task";

    /**
     * 总账业务对象统一查询接口。
     *
     * @param taskNumber 必填，采集任务编码（epdm_etl_task.number）
     * @param params     可选，动态参数值 JSON 字符串，格式：{"param_name":["v1","v2"], ...}
     * @return 单个 GlQueryResult 对象，含 keys 列表和 dataList 结果集
     */
    @ApiPostMapping(value = "/query", desc = "总账业务对象统一查询")
    public CustomApiResult<GlQueryResult> query(
            @ApiParam(value = "采集任务编码", required = true) String taskNumber,
            @ApiParam(value = "动态参数，key 为参数名（含比较方式后缀），value 为参数值列表", required = false) String params) {


        log.info("GlQueryController.query start, taskNumber={}", taskNumber);

        // This is checked before the params JSON is parsed or anything is loaded, so a blank
        // number never reaches the database.
        if (StringUtils.isBlank(taskNumber)) {
            return CustomApiResult.fail("400", ResManager.loadKDString("taskNumber 不能为空", "GlQueryController_1", "epm-epml-webapi", new Object[0]));
        }

        // 解析动态参数 JSON
        Map<String, Object> dynamicParams = new HashMap<>();
        // Params that are not a JSON object answer 400. Absent params, or JSON that parses to
        // null, leaves an empty map, so handlers never receive null.
        if (StringUtils.isNotBlank(params)) {
            Map<String, Object> parsed;
            try {
                parsed = SerializationUtils.fromJsonString(params, Map.class);
            } catch (RuntimeException e) {
                // The parser's own exception message becomes the 400 message.
                return CustomApiResult.fail("400", e.getMessage());
            }
            if (parsed != null) {
                dynamicParams.putAll(parsed);
            }
        }

        try {
            // 1. 根据 number 加载采集任务
            DynamicObject taskInfo = loadTaskByNumber(taskNumber);
            // loadSingle gives null when no task has this number, which is reported as 400 rather
            // than 500.
            if (taskInfo == null) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString("采集任务不存在：%s", "GlQueryController_2", "epm-epml-webapi", new Object[0]), taskNumber));
            }

            // 2. 获取业务对象类型
            String bizObject = taskInfo.getString("bizobject");
            if (StringUtils.isBlank(bizObject)) {
                return CustomApiResult.fail("400", String.format(ResManager.loadKDString("采集任务未配置业务对象类型：%s", "GlQueryController_3", "epm-epml-webapi", new Object[0]), taskNumber));
            }

            // 3. 构建选择维度列表（从 result_fields.field_name 取，与 keys 一一对应）
            List<String> selectors = buildSelectors(taskInfo);

            // 4. 根据业务对象类型选择对应处理器，执行查询
            IGlQueryHandler handler = getHandler(bizObject);
            // The handler gets the selectors as built, with blank names already dropped. It must
            // return each row in that column order, because the keys below are derived from the
            // same list.
            List<Object[]> dataList = handler.query(taskInfo, dynamicParams, selectors);

            // 5. 构建 keys：field_name 中 "." 替换为 "_"，例如 "acct_number" -> "acct_number", "amt.0" -> "amt_0"
            List<String> keys = new ArrayList<>(selectors.size());
            for (String sel : selectors) {
                // Dots become underscores one for one, so keys has exactly as many entries as
                // selectors and positions stay aligned; "amt.1" becomes "amt_1".
                keys.add(sel != null ? sel.replace('.', '_') : null);
            }
            GlQueryResult result = new GlQueryResult(keys, dataList);

            // The handler may return a null dataList, and GlQueryResult keeps it as null, so the
            // row count is guarded here.
            log.info("GlQueryController.query end, taskNumber={}, bizObject={}, rowCount={}",
                    taskNumber, bizObject, result.getDataList() == null ? 0 : result.getDataList().size());
            return CustomApiResult.success(result);

        } catch (IllegalArgumentException e) {
            // This catch must stay ahead of the Exception catch. It turns getHandler's
            // unsupported-type error, and any IllegalArgumentException from a handler, into a 400
            // that carries the raw message.
            log.warn("GlQueryController.query illegal argument, taskNumber={}, msg={}", taskNumber, e.getMessage());
            return CustomApiResult.fail("400", e.getMessage());
        } catch (Exception e) {
            // Everything else, including database failures during the task load, is logged with
            // its stack trace and answered as 500.
            log.error("GlQueryController.query error, taskNumber={}", taskNumber, e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("查询失败：%s", "GlQueryController_4", "epm-epml-webapi", new Object[0]), e.getMessage()));
        }
    }

    // ------------------------------------------------------------------ //
    //  私有辅助方法
    // ------------------------------------------------------------------ //

    /**
     * 根据 number 加载采集任务，含 bizobject、excludeprofit、booktype_src.number、result_fields.field_name 及 filters 字段。
     */
    private DynamicObject loadTaskByNumber(String taskNumber) {
        // The selected properties cover what the shown handler code reads from taskInfo: the
        // filters columns used by extractApiParams and booktype_src.number used by
        // getBookTypeNumber. A new taskInfo read needs its property added here.
        return BusinessDataServiceHelper.loadSingle(
                ETL_TASK,
                "id,number,bizobject,excludeprofit,booktype_src.number," +
                        "result_fields.field_name," +
                        "filters.isvar,filters.filter_column,filters." +
                        "filter_compare,filters.filter_type," +
                        "filters.filter_value_fixed,filters.filter_left_bracket,filters." +
                        "filter_right_bracket,filters.filter_link",
                new QFilter[]{ new QFilter("number", "=", taskNumber) });
    }


    /**
     * 构建选择维度列表，与 result_fields 的 field_name 一一对应，跳过空的 field_name。
     * 格式：field_name 直接取数据库值，例如 "acct_number", "amt.0", "amt.1"。
     */
    private List<String> buildSelectors(DynamicObject taskInfo) {
        DynamicObjectCollection resultFields = taskInfo.getDynamicObjectCollection("result_fields");
        // A task with no result_fields yields empty selectors and empty keys, but the handler is
        // still called.
        if (resultFields == null || resultFields.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> selectors = new ArrayList<>(resultFields.size());
        for (DynamicObject field : resultFields) {
            String fieldName = field.getString("field_name");
            // Null and empty names are skipped, so positions follow the non-empty names only. For
            // example, result_fields ["acct_number", "", "amt.0"] gives selectors ["acct_number",
            // "amt.0"].
            if (fieldName != null && !fieldName.isEmpty()) {
                selectors.add(fieldName);
            }
        }
        return selectors;
    }

    /**
     * 根据业务对象类型值选择查询处理器，不支持的类型抛出 IllegalArgumentException。
     */
    private IGlQueryHandler getHandler(String bizObject) {
        // Matching is an exact string comparison against each enum value, tried in this order. A
        // new handler instance is created per request, so no handler state is shared between
        // calls.
        if (BizObjectEnum.GENERAL_VOUCHER.getValue().equals(bizObject)) {
            return new VoucherQueryHandler();
        }
        if (BizObjectEnum.SUBJECT_BALANCE.getValue().equals(bizObject)) {
            return new SubjectBalanceQueryHandler();
        }
        if (BizObjectEnum.CASH_FLOW.getValue().equals(bizObject)) {
            return new CashFlowQueryHandler();
        }
        if (BizObjectEnum.GENERAL_AGING.getValue().equals(bizObject)) {
            return new AgingQueryHandler();
        }
        if (BizObjectEnum.FA_ASSET_VALUE_CHANGE.getValue().equals(bizObject)) {
            return new FaAssetValueChangeQueryHandler();
        }
        // This is caught by the IllegalArgumentException branch in query and returned as 400.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的业务对象类型：%s", "GlQueryController_5", "epm-epml-webapi", new Object[0]), bizObject));
    }

}
