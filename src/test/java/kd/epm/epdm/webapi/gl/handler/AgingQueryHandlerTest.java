/*
 * Runs the aging task GL_AGING_DEMO through the query controller for one org and two accounts,
 * then checks for a 400 answer when bookedDate is missing or caculateRule is not an integer.
 */
package kd.epm.epdm.webapi.gl.handler;

import static kd.epm.epdm.webapi.gl.GlQueries.query;
import static kd.epm.epdm.webapi.gl.GlQueries.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AgingQueryHandlerTest {

    /**
     * Both tests share this, so the cases differ only in the date and rule entries.
     */
    private static final String ORG_ACCOUNTS = "'org.number': ['O100'], 'account.number': ['1122', '2202']";

    /**
     * In each expected row baltotal is undue plus overdue, for example 1500.00 = 1000.00 + 500.00
     * and 700.00 = 400.00 + 300.00.
     */
    @Test
    void queriesAgingPerAccountWithBasedataAndMappedColumns() {
        // Columns: org.number, account.number, account.name, currency.number, book.name, baltotal,
        // undue (undue0), overdue (overdue0), assgrp.customer.id (fcustomer)
        assertEquals(List.of(
                "[O100, 1122, Receivables, CNY, Main book, 1500.00, 1000.00, 500.00, 501]",
                "[O100, 1122, Receivables, USD, Main book, 200.00, 200.00, 0.00, 502]",
                "[O100, 2202, Payables, CNY, Main book, 700.00, 400.00, 300.00, 0]"),
                rows(query("GL_AGING_DEMO", "{" + ORG_ACCOUNTS
                        + ", 'bookedDate': ['2026-01-31'], 'expireDate': ['2026-01-31'], 'caculateRule': ['1']}")));
    }

    @Test
    void requiresBookedDateAndAnIntegerRule() {
        // Every other key is present, so only the missing bookedDate can cause this 400.
        assertEquals("400", query("GL_AGING_DEMO", "{" + ORG_ACCOUNTS
                + ", 'expireDate': ['2026-01-31'], 'caculateRule': ['1']}").getErrorCode());
        // This time caculateRule is text that cannot be read as an integer.
        assertEquals("400", query("GL_AGING_DEMO", "{" + ORG_ACCOUNTS
                + ", 'bookedDate': ['2026-01-31'], 'expireDate': ['2026-01-31'], 'caculateRule': ['first']}").getErrorCode());
    }
}
