// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The host is about to load the stored records the rows are matched with; plug-ins may add filters. */
public class BeforeLoadEntityEventArgs {
    private final List<QFilter> commonFilters = new ArrayList<>();

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }
}
