/*
 * Covers the fixed-asset value change handler in two ways. Through the controller it checks the
 * rows and columns the task names. Called directly with no selectors, it checks the default set of
 * columns. Last it checks for a 400 answer when depreusenumber is unknown or the start period is
 * missing.
 */
package kd.epm.epdm.webapi.gl.handler;

import static kd.epm.epdm.webapi.gl.GlQueries.query;
import static kd.epm.epdm.webapi.gl.GlQueries.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FaAssetValueChangeQueryHandlerTest {

    /**
     * Keys take the column_compare form, and the values are single strings, not lists.
     */
    private static final String PARAMS = "{'depreusenumber_eq': 'DU01', 'startperiodnumber_eq': '2026001', 'endperiodnumber_eq': '2026002'}";

    @Test
    void queriesValueChangesOfTheTasksOrgsUseAndPeriods() {
        // Columns: org.number, depreuse.number, period.number, asset.number, asset.name,
        // source.number (sourcetypecode), changetype, originalvalchg, addupdepre
        assertEquals(List.of("[O100, DU01, 2026001, FA0001, Lathe, fa_revaluation, original, 1200.00, -100.00]",
                "[O200, DU01, 2026002, FA0002, Truck, fa_impairment, impairment, 800.00, 0.00]"),
                rows(query("FA_VALUECHANGE_DEMO", PARAMS)));
    }

    @Test
    void answersTheDefaultKeysWithoutResultFields() {
        // Loads the task by number with only its filters property selected, and the next line
        // calls the handler directly with an empty selector list, so it answers its default
        // columns.
        DynamicObject task = BusinessDataServiceHelper.loadSingle("epdm_etl_task", "filters",
                new QFilter("number", "=", "FA_VALUECHANGE_DEMO").toArray());
        List<Object[]> rows = new FaAssetValueChangeQueryHandler().query(task, JSON.parseObject(PARAMS), Collections.emptyList());
        assertEquals(2, rows.size());
        // Without selectors each row has 30 columns; the first holds the 1200.00 original value
        // change, and the last holds Revaluation where the controller run shows fa_revaluation.
        assertEquals(30, rows.get(0).length);
        assertEquals("1200.00", rows.get(0)[0].toString());
        assertEquals("Revaluation", rows.get(0)[29]);
    }

    @Test
    void answers400ForAnUnknownUseOrAMissingStartPeriod() {
        // Changing only the use number, from DU01 to DU09, gives 400 even though both periods are
        // still given.
        assertEquals("400", query("FA_VALUECHANGE_DEMO", PARAMS.replace("DU01", "DU09")).getErrorCode());
        assertEquals("400", query("FA_VALUECHANGE_DEMO", "{'depreusenumber_eq': 'DU01', 'endperiodnumber_eq': '2026002'}").getErrorCode());
    }
}
