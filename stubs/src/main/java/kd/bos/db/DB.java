// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.db;

import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.standin.Sql;

/** Runs SQL with parameters on the stand-in's H2 database. */
public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Sql.query(sql, params).stream().map(Row::new).collect(Collectors.toList()));
    }
}
