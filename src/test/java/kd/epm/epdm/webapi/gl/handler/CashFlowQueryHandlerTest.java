/*
 * Runs the cash-flow task GL_CASHFLOW_DEMO for one org and one period and checks the item rows it
 * gives. It then checks how a cfitem.number filter or a supplier assist filter narrows those rows,
 * and that both org and period must be given.
 */
package kd.epm.epdm.webapi.gl.handler;

import static kd.epm.epdm.webapi.gl.GlQueries.query;
import static kd.epm.epdm.webapi.gl.GlQueries.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CashFlowQueryHandlerTest {

    private static final String ORG_PERIOD = "'org.number': ['O100'], 'period.number': ['2026001']";

    @Test
    void queriesEveryCashFlowItemWithAssistColumns() {
        // Columns: cfitem.number, amount, yearamount, assgrp.supplier.number, assgrp.supplier.name
        assertEquals(List.of("[CF01, 1500.00, 1500.00, S001, Supplier A]", "[CF01, 300.00, 300.00, S002, Supplier B]",
                "[CF02, -800.00, -800.00, null, null]"), rows(query("GL_CASHFLOW_DEMO", "{" + ORG_PERIOD + "}")));
        // Filtering on CF02 leaves only its row, and that row has no supplier, so its two assist
        // columns are null.
        assertEquals(List.of("[CF02, -800.00, -800.00, null, null]"),
                rows(query("GL_CASHFLOW_DEMO", "{" + ORG_PERIOD + ", 'cfitem.number': ['CF02']}")));
    }

    @Test
    void keepsOnlyRowsMatchingAnAssistFilterOfOneOrMoreNumbers() {
        // One supplier number keeps only the S001 row, and the CF02 row, which has no supplier,
        // drops out too.
        assertEquals(List.of("[CF01, 1500.00, 1500.00, S001, Supplier A]"),
                rows(query("GL_CASHFLOW_DEMO", "{" + ORG_PERIOD + ", 'assgrp.supplier.number': ['S001']}")));
        // With two numbers either supplier matches, so both CF01 rows stay, while CF02 still drops
        // out.
        assertEquals(List.of("[CF01, 1500.00, 1500.00, S001, Supplier A]", "[CF01, 300.00, 300.00, S002, Supplier B]"),
                rows(query("GL_CASHFLOW_DEMO", "{" + ORG_PERIOD + ", 'assgrp.supplier.number': ['S001', 'S002']}")));
    }

    @Test
    void requiresOrgAndPeriod() {
        // Each call leaves out one of org and period, and either gap alone gives 400.
        assertEquals("400", query("GL_CASHFLOW_DEMO", "{'period.number': ['2026001']}").getErrorCode());
        assertEquals("400", query("GL_CASHFLOW_DEMO", "{'org.number': ['O100']}").getErrorCode());
    }
}
