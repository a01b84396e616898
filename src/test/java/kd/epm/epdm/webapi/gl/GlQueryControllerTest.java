/*
 * Covers the /gl/query controller's 400 answers: for a blank task number, for a number with no
 * task, and, using a store written for the test, for a task with no business object and for a task
 * whose object is not supported.
 */
package kd.epm.epdm.webapi.gl;

import static kd.epm.epdm.webapi.gl.GlQueries.query;
import static kd.epm.epdm.webapi.gl.GlQueries.withStore;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;

class GlQueryControllerTest {

    @Test
    void answers400ForABlankUnknownOrUnusableTask() {
        assertEquals("400", query(" ", null).getErrorCode());
        assertEquals("400", query("NO_SUCH_TASK", null).getErrorCode());
        String tasks = "{\"entities\": {\"epdm_etl_task\": [{\"id\": 1, \"number\": \"BARE\"},"
                + " {\"id\": 2, \"number\": \"AP\", \"bizobject\": \"ap_invoice\"}]}}";
        CustomApiResult<GlQueryResult> bare = withStore(tasks, () -> query("BARE", null));
        CustomApiResult<GlQueryResult> ap = withStore(tasks, () -> query("AP", null));
        assertEquals("400", bare.getErrorCode());
        assertEquals("400", ap.getErrorCode());
        // The message gives back the unsupported code as it was passed.
        assertEquals("不支持的业务对象类型：ap_invoice", ap.getMessage());
    }
}
