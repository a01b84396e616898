// Stand-in for the host platform's service dispatch, serving the fixed-asset value-change service:
// the stand-in store's "services" rows under app.cloud.service.method whose org is in orgIds,
// depreuse equals depreUseId and period lies from startPeriodId to endPeriodId (the map in args[0]).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import stub.Store;

public class DispatchServiceHelper {

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... args) {
        Map<?, ?> param = (Map<?, ?>) args[0];
        QFilter filter = new QFilter("org", "in", param.get("orgIds"))
                .and(new QFilter("depreuse", "=", param.get("depreUseId")))
                .and(new QFilter("period", ">=", param.get("startPeriodId")))
                .and(new QFilter("period", "<=", param.get("endPeriodId")));
        List<Map<String, Object>> rows = Store.rows("services", appId + "." + cloudId + "." + serviceName + "." + methodName);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows == null ? Collections.<Map<String, Object>>emptyList() : rows) {
            if (filter.test(key -> Collections.singletonList(row.get(key)))) {
                result.add(row);
            }
        }
        return result;
    }
}
