// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** A report's data plug-in: the host runs its query with the report's query parameter and shows the rows. */
public abstract class AbstractReportListDataPlugin {

    /** The report's rows; selectedObj is the row the report was drilled from (null for a plain query). */
    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;
}
