/*
 * Tests the voucher handler through the controller, with task GL_VOUCHER_DEMO's own filters and
 * keys, and directly through run, with filter rows written inline. The inline rows show how
 * filter_type sets the type of a fixed value and how brackets and links group conditions. They
 * also show that null checks need no value and that a fixed assist filter keeps only matching
 * entries. Through the controller, batch_start and batch_size choose a window of rows.
 */
package kd.epm.epdm.webapi.gl.handler;

import static kd.epm.epdm.webapi.gl.GlQueries.query;
import static kd.epm.epdm.webapi.gl.GlQueries.rows;
import static kd.epm.epdm.webapi.gl.GlQueries.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epdm.webapi.gl.GlQueryResult;

class VoucherQueryHandlerTest {

    /** Runs the handler with a task holding the given filter rows, on the stand-in's vouchers. */
    private static List<String> run(String filters, String params, String... selectors) {
        // The task is built from JSON that holds only the filters array; the selectors, in order,
        // become the columns of each output row.
        DynamicObject task = new DynamicObject(JSON.parseObject("{'filters': " + filters + "}"));
        return text(new VoucherQueryHandler().query(task, new HashMap<>(JSON.parseObject(params)), Arrays.asList(selectors)));
    }

    @Test
    void queriesVoucherEntriesWithVariableAndAssistFilters() {
        // The key org.number_in has getParamNumber's column_compare form, here for an in filter on
        // org.number.
        CustomApiResult<GlQueryResult> result = query("GL_VOUCHER_DEMO",
                "{'org.number_in': ['O100'], 'assgrp_customer_number': ['C001']}");
        // The keys come back with underscores, such as org_number, not in the dotted form used for
        // filter columns.
        assertEquals(List.of("billno", "bookeddate", "org_number", "entries_account_number", "entries_debitlocal",
                "entries_creditlocal", "entries_assgrp_customer_number", "entries_assgrp_customer_name"), result.getData().getKeys());
        // V0004 holds a C001 entry too, but the task's fixed filter keeps bookeddate >= 2026-01-01.
        assertEquals(List.of("[V0001, 2026-01-10, O100, 1122, 1000.00, 0.00, C001, Customer A]"), rows(result));
    }

    @Test
    void joinsABracketedGroupByTheLinkOfTheRowThatOpensIt() {
        // billno = V0003 OR (org.number = O100 AND bookeddate >= 2026-01-15)
        String filters = "[{'filter_column': 'billno', 'filter_compare': 'eq', 'filter_value_fixed': 'V0003'},"
                + " {'filter_column': 'org.number', 'filter_compare': 'eq', 'filter_value_fixed': 'O100', 'filter_left_bracket': '(', 'filter_link': 'or'},"
                + " {'filter_column': 'bookeddate', 'filter_compare': 'gte', 'filter_type': 'date', 'filter_value_fixed': '2026-01-15', 'filter_right_bracket': ')'}]";
        // V0003 passes the billno test, and V0002 passes the bracketed pair. V0001 is also O100
        // but was booked before the bracket's date, so it fails. So the or on the opening row
        // joins the whole group to the first condition.
        assertEquals(List.of("[V0002]", "[V0003]"), run(filters, "{}", "billno"));
    }

    @Test
    void typesFilterValuesByFilterType() {
        // Compared as a decimal, only V0001's 1000.00 debit reaches 600; V0002's 500.00 entry and
        // V0001's zero-debit entry fail.
        assertEquals(List.of("[V0001, 1000.00]"), run("[{'filter_column': 'entries.debitlocal', 'filter_compare': 'gte',"
                + " 'filter_type': 'decimal', 'filter_value_fixed': '600'}]", "{}", "billno", "entries.debitlocal"));
        // With only the header column billno each voucher appears once, so 4 means every voucher
        // passes the integer comparison.
        assertEquals(4, run("[{'filter_column': 'id', 'filter_compare': 'le', 'filter_type': 'integer', 'filter_value_fixed': '10'}]",
                "{}", "billno").size());
        // A one-digit month is still accepted; V0002 and V0003 fall on or after that day, and
        // V0001 and V0004 fall before it.
        assertEquals(List.of("[V0002]", "[V0003]"), run("[{'filter_column': 'bookeddate', 'filter_compare': 'gte',"
                + " 'filter_type': 'date', 'filter_value_fixed': '2026-1-15'}]", "{}", "billno"));
    }

    @Test
    void appliesFixedNullChecksWithoutAValue() {
        // Every voucher has a billno, so is_null keeps none and is_not_null keeps all four, though
        // neither row gives filter_value_fixed.
        assertEquals(List.of(), run("[{'filter_column': 'billno', 'filter_compare': 'is_null'}]", "{}", "billno"));
        assertEquals(4, run("[{'filter_column': 'billno', 'filter_compare': 'is_not_null'}]", "{}", "billno").size());
    }

    @Test
    void keepsOnlyEntriesMatchingAFixedAssistFilter() {
        // One comma-separated string holds both customer numbers, and the row gives no
        // filter_compare.
        String filters = "[{'filter_column': 'entries.assgrp.customer.number', 'filter_value_fixed': 'C001,C002'}]";
        // V0001's 1001 entry has no customer and is dropped, and V0003 has no C001 or C002 entry,
        // so it is missing entirely.
        assertEquals(List.of("[V0001, 1122]", "[V0002, 1122]", "[V0004, 1122]"), run(filters, "{}", "billno", "entries.account.number"));
        // Header columns alone give each matching voucher once.
        assertEquals(List.of("[V0001]", "[V0002]", "[V0004]"), run(filters, "{}", "billno"));
    }

    @Test
    void batchStartAndSizeSetTheWindow() {
        // A start of 1 skips one row, V0001's 1122 entry, and a size of 2 takes the next two:
        // V0001's 1001 entry and V0002's entry.
        CustomApiResult<GlQueryResult> result = query("GL_VOUCHER_DEMO",
                "{'org.number_in': ['O100'], 'batch_start': 1, 'batch_size': 2}");
        assertEquals(List.of("[V0001, 2026-01-10, O100, 1001, 0.00, 1000.00, null, null]",
                "[V0002, 2026-01-20, O100, 1122, 500.00, 0.00, C002, Customer B]"), rows(result));
    }
}
