// Stand-in for the host platform's data set: rows already read into memory.
package kd.bos.algo;

import java.util.List;

public class DataSet implements AutoCloseable {

    private final RowMeta rowMeta;
    private final List<Row> rows;
    private int next;

    public DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    /** The rows from start on, at most length of them. */
    public DataSet limit(int start, int length) {
        int from = Math.min(start, rows.size());
        return new DataSet(rowMeta, rows.subList(from, Math.min(from + length, rows.size())));
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public void close() {
    }
}
