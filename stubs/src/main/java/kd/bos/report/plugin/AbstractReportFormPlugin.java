// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;

/** A report form's plug-in: besides the form events, it hears each query of the report before it runs. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** The report is about to query: the plug-in may set the query's custom parameters. */
    public void beforeQuery(ReportQueryParam queryParam) {
    }

    /** The parameter the report's next query runs with. */
    public ReportQueryParam getQueryParam() {
        return ((ReportView) getView()).getQueryParam();
    }
}
