// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** Told to a list's plug-ins when its filter container is set up, with its common filter columns. */
public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
