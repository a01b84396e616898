/*
 * Builds table t_item once in the in-memory H2 database cqtest, then calls execute with the
 * dbQuery operation and JSON naming the route, a table, fields and filters. It reads the data back
 * as JSON with keys and dataList. The cases cover filtered selects, a star field list, rejected
 * table names and compare types, and operations answered with 400.
 */
package kd.epm.epml.webapi.aiservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CQServiceControllerTest {

    @BeforeAll
    static void makeTable() throws SQLException {
        // The route "cqtest" is an in-memory H2 database of that name (the stand-in DB's default).
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:cqtest;DB_CLOSE_DELAY=-1");
             Statement statement = connection.createStatement()) {
            // IF NOT EXISTS here and MERGE keyed on id let this setup run again without failing,
            // since DB_CLOSE_DELAY=-1 keeps the named database alive for the life of the JVM.
            statement.execute("CREATE TABLE IF NOT EXISTS t_item (id INT PRIMARY KEY, name VARCHAR(20), qty INT)");
            statement.execute("MERGE INTO t_item KEY (id) VALUES (1, 'apple', 5), (2, 'pineapple', 5), (3, 'apricot', 5), (4, 'grape', 7)");
        }
    }

    private static JSONObject dbQuery(String params) {
        return JSON.parseObject(new CQServiceController().execute("dbQuery", params).getData());
    }

    @Test
    void queriesTheRouteWithParameterisedFilters() {
        // like matches pineapple as well as apple, so the value need not start the name. The id
        // list takes ids 1, 2 and 4, and qty eq 5 drops grape, whose qty is 7, which leaves ids 1
        // and 2.
        JSONObject result = dbQuery("{'routeCode': 'cqtest', 'tableName': 't_item', 'fields': ['id', 'name'], 'filters': ["
                + "{'field': 'name', 'compareType': 'like', 'value': 'apple'}, {'field': 'id', 'compareType': 'in', 'value': [1, 2, 4]},"
                + " {'field': 'qty', 'compareType': 'eq', 'value': 5}]}");
        assertEquals("[\"id\",\"name\"]", result.getString("keys"));
        assertEquals("[[1,\"apple\"],[2,\"pineapple\"]]", result.getString("dataList"));
    }

    @Test
    void takesTheKeysFromTheResultForAStar() {
        JSONObject result = dbQuery("{'routeCode': 'cqtest', 'tableName': 't_item', 'fields': ['*'],"
                + " 'filters': [{'field': 'id', 'compareType': 'eq', 'value': 4}]}");
        // H2 reports unquoted column labels in upper case, so a star gives ID, NAME and QTY, while
        // fields named in the request keep the case they were given.
        assertEquals("[\"ID\",\"NAME\",\"QTY\"]", result.getString("keys"));
        assertEquals("[[4,\"grape\",7]]", result.getString("dataList"));
    }

    @Test
    void answersAnErrorForAnIllegalTableOrCompareType() {
        // These failures come back inside the data JSON under error, not through getErrorCode as
        // the operation checks below do.
        assertTrue(dbQuery("{'routeCode': 'cqtest', 'tableName': 't_item; DROP TABLE t_item'}").containsKey("error"));
        assertTrue(dbQuery("{'routeCode': 'cqtest', 'tableName': 't_item',"
                + " 'filters': [{'field': 'id', 'compareType': 'between', 'value': 1}]}").containsKey("error"));
    }

    @Test
    void answers400ForABlankOrUnknownOperation() {
        // Both an empty operation and an unknown one such as dbUpdate are refused with 400.
        assertEquals("400", new CQServiceController().execute("", "{'routeCode': 'cqtest'}").getErrorCode());
        assertEquals("400", new CQServiceController().execute("dbUpdate", "{'routeCode': 'cqtest'}").getErrorCode());
    }
}
