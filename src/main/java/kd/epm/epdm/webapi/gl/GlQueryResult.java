package kd.epm.epdm.webapi.gl;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * 总账业务对象统一查询结果。
 *
 * <p>包含选择维度列表（keys）和数据列表（dataList），
 * 其中 keys 与 result_fields 中的 field_name 一一对应，顺序一致。
 */
public class GlQueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 选择维度列表，与 result_fields 的 field_name 对应，顺序一致 */
    private final List<String> keys;

    /** 数据行列表，每行为 Object[]，与 keys 列一一对应 */
    private final List<Object[]> dataList;

    public GlQueryResult(List<String> keys, List<Object[]> dataList) {
        // Null keys become an empty list. dataList is stored as given and may be null, so readers
        // must check it.
        this.keys = keys != null ? keys : Collections.<String>emptyList();
        this.dataList = dataList;
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<Object[]> getDataList() {
        return dataList;
    }

    /** 构造空结果 */
    public static GlQueryResult empty() {
        // Both lists are immutable, so callers must not add rows to an empty result.
        return new GlQueryResult(Collections.<String>emptyList(), Collections.<Object[]>emptyList());
    }
}
