// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The rows of a query, in memory. */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return new ArrayList<>(rows).iterator();
    }

    public List<Row> rows() {
        return rows;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    public void close() {
    }
}
