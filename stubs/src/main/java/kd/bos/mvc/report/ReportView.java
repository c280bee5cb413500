// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.Store;

/**
 * An open report form (metadata type=report). Its query (search, and each refresh) runs the data
 * plug-in its metadata names (reportdata=&lt;class&gt;) with the report's query parameter, after the form
 * plug-ins heard beforeQuery; the rows it gave are kept.
 */
public class ReportView extends FormView {
    private final ReportQueryParam queryParam = new ReportQueryParam();
    /** The rows of the last query, in order; empty before the first. */
    public final List<Row> rows = new ArrayList<>();

    public ReportView(FormShowParameter parameter) {
        super(parameter);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The user runs the report's query. */
    public void search() {
        fire(plugin -> {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(queryParam);
            }
        });
        rows.clear();
        String className = Store.metadata(parameter.getFormId()).getProperty("reportdata");
        if (className == null) {
            return;
        }
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(className.trim())
                    .getDeclaredConstructor().newInstance();
            try (DataSet dataSet = data.query(queryParam, null)) {
                dataSet.forEach(rows::add);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("report query failed: " + className, e);
        }
    }

    /** The report is shown again: its query runs again. */
    @Override
    public void refresh() {
        search();
    }
}
