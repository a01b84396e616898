/*
 * Runs the balance task GL_BALANCE_DEMO for two orgs in one period and checks the rows for each
 * org, with their signed amounts and customer assist columns. It also checks how a customer assist
 * filter narrows those rows. Last, it checks that a query failing on a store with only a one-field
 * task is answered with 500.
 */
package kd.epm.epdm.webapi.gl.handler;

import static kd.epm.epdm.webapi.gl.GlQueries.query;
import static kd.epm.epdm.webapi.gl.GlQueries.rows;
import static kd.epm.epdm.webapi.gl.GlQueries.withStore;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SubjectBalanceQueryHandlerTest {

    private static final String PERIOD = "'period.number': ['2026001']";

    /**
     * In every expected row beginyearlocal is endlocal less happeninglocal, for example 1200.00 -
     * 1000.00 = 200.00 for the debit row and 700.00 - 300.00 = 400.00 for credit account 2202.
     */
    @Test
    void queriesBalancesPerOrgWithCalculatedAccountAndAssistColumns() {
        // Columns: org.number, org.name, period.number, account.number, account.name, endlocal,
        // beginyearlocal, happeninglocal, yearaccumlocal, assgrp.customer.number, assgrp.customer.name
        assertEquals(List.of(
                "[O100, Head Office, 2026001, 1122, Receivables, 1200.00, 200.00, 1000.00, 1000.00, C001, Customer A]",
                "[O100, Head Office, 2026001, 1122, Receivables, 500.00, 0.00, 500.00, 500.00, C002, Customer B]",
                // 2202 is a credit account: beginyear = 700 - (100 - 400) * -1, happening = (0 - 300) * -1
                "[O100, Head Office, 2026001, 2202, Payables, 700.00, 400.00, 300.00, 300.00, null, null]",
                "[O200, Branch, 2026001, 1001, Cash, 350.00, 50.00, 300.00, 300.00, null, null]"),
                rows(query("GL_BALANCE_DEMO", "{'org.number': ['O100', 'O200'], " + PERIOD + "}")));
        // O200's only row has no assist, so the assist filter drops it as it drops O100's 2202 row.
        assertEquals(List.of("[O100, Head Office, 2026001, 1122, Receivables, 500.00, 0.00, 500.00, 500.00, C002, Customer B]"),
                rows(query("GL_BALANCE_DEMO", "{'org.number': ['O100', 'O200'], " + PERIOD + ", 'assgrp.customer.number': ['C002']}")));
    }

    @Test
    void aFailedBalanceAnswerIs500() {
        // The store holds only task B, whose one result field is endlocal, and no other data; this
        // failing balance query is answered with 500, not the 400 used for bad input.
        String store = "{'entities': {'epdm_etl_task': [{'id': 2, 'number': 'B', 'bizobject': 'gl_balance',"
                + " 'result_fields': [{'field_name': 'endlocal'}]}]}}";
        assertEquals("500", withStore(store, () -> query("B", "{'org.number': ['O100'], " + PERIOD + "}")).getErrorCode());
    }
}
