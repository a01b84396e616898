package kd.epm.epdm.webapi.gl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 总账业务对象查询处理器接口。
 *
 * <p>各业务对象类型对应一个实现类，实现类集中放置于 gl.handler 包。
 * keys 与 result_fields 一致，由 Controller 根据 taskInfo 构建并传入，非 handler 产出。
 */
public interface IGlQueryHandler {

    /**
     * 执行总账业务对象查询。
     *
     * @param taskInfo      采集任务 DynamicObject（含 bizobject、来源账簿等）
     * @param dynamicParams 动态参数，key 为参数名（含比较方式后缀），value 为参数值列表
     * @param selectors     选择维度列表（与 result_fields.field_name 对应，顺序一致，由 Controller 从 taskInfo 构建）
     * @return 查询结果数据列表，每行为 Object[]，与 selectors 列一一对应
     */
    List<Object[]> query(DynamicObject taskInfo,
                         Map<String, Object> dynamicParams,
                         List<String> selectors);
}

// 子类实现见 handler 包下各 *QueryHandler（VoucherQueryHandler、CashFlowQueryHandler、SubjectBalanceQueryHandler、AgingQueryHandler、FaAssetValueChangeQueryHandler）
