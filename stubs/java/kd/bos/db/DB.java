// Stand-in for the host platform's database access: hands on to JDBC. A route's URL is the system
// property db.url.<route>, by default an in-memory H2 database of that name.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DB {

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        String key = route.getRouteKey();
        String url = System.getProperty("db.url." + key, "jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1");
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                Field[] fields = new Field[meta.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(meta.getColumnLabel(i + 1));
                }
                List<Row> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (int i = 0; i < fields.length; i++) {
                        values.put(fields[i].getName(), rs.getObject(i + 1));
                    }
                    rows.add(new Row(values));
                }
                return new DataSet(new RowMeta(fields), rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
