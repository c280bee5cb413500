/*
 * Feeds the remaining-staff preview list by joining the two detail entities of one staff plan into
 * one dataset, handed out through IRemainStaffQueryService objects. The caller sets staffBO and
 * the order expression, then asks for a page service or a count service. Both services wrap a
 * supplier that reruns queryRows, so the fields are read when query or count runs, not when the
 * service is built. Each detail query renames its org columns to adminorg.*, so both halves share
 * one column layout that the list's filters and sort can address.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Arrays;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.service.staff.bean.RemainStaffBO;
import kd.hr.haos.business.service.staff.service.IRemainStaffQueryService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 剩余编制预览列表（组织维度）的查询：列表的行是编制的明细，应编组织明细（haos_dutyorgdetail，stafftype 1，
 * adminorg 为 dutyorg）在前，使用组织明细（haos_useorgdetail，stafftype 2，adminorg 为 useorg）在后。
 * 列表的过滤条件作用于两种明细（adminorg 的字段换成明细的组织字段），再按列表的排序排列。
 */
public class RemainStaffQueryFactory {

    private static final String ADMIN_ORG = "adminorg";

    /**
     * Org columns read from each detail's org field and exposed as adminorg.<column>.
     */
    private static final String[] ORG_COLUMNS = {"id", "boid", "name", "number", "adminorglayer.name",
        "adminorgtype.name"};

    /**
     * Must be set before any query runs; its staff id limits both detail queries.
     */
    private RemainStaffBO staffBO;

    /**
     * A comma-separated list of order fields; null or empty leaves the union unsorted.
     */
    private String realOrderByExp;

    public void setStaffBO(RemainStaffBO staffBO) {
        this.staffBO = staffBO;
    }

    public void setRealOrderByExp(String realOrderByExp) {
        this.realOrderByExp = realOrderByExp;
    }

    /**
     * 查询列表当前页（queryBuilder 的起始行和行数）的服务
     */
    public IRemainStaffQueryService buildQueryDataService(QueryBuilder queryBuilder) {
        // The start and limit from queryBuilder apply after the union and the sort, so one page
        // can hold both kinds of detail.
        return new RemainStaffQueryService(() -> queryRows(queryBuilder).range(queryBuilder.getStart(),
            queryBuilder.getLimit()));
    }

    /**
     * 统计列表全部行数的服务
     */
    public IRemainStaffQueryService buildCountService(QueryBuilder queryBuilder) {
        return new RemainStaffQueryService(() -> queryRows(queryBuilder));
    }

    private DataSet queryRows(QueryBuilder queryBuilder) {
        // stafftype is added as a constant string column so each row still shows which detail it
        // came from after the union; duty rows come before use rows in the union, before any sort.
        DataSet rows = queryDetails(queryBuilder, "haos_dutyorgdetail", "dutyorg").addField("'1'", "stafftype")
            .union(queryDetails(queryBuilder, "haos_useorgdetail", "useorg").addField("'2'", "stafftype"));
        // For example, "stafftype,adminorg.number" becomes two order fields.
        return HRStringUtils.isEmpty(realOrderByExp) ? rows : rows.orderBy(realOrderByExp.split(","));
    }

    /**
     * 本编制的明细：id 及组织的 adminorg.* 列
     */
    private DataSet queryDetails(QueryBuilder queryBuilder, String entity, String orgField) {
        StringBuilder selectFields = new StringBuilder("id");
        for (String column : ORG_COLUMNS) {
            // For orgField dutyorg this appends ", dutyorg.name as adminorg.name" and so on, after
            // the leading id.
            selectFields.append(", ").append(orgField).append('.').append(column).append(" as ").append(ADMIN_ORG)
                .append('.').append(column);
        }
        // A filter on adminorg.number becomes one on dutyorg.number or useorg.number; fields that
        // do not start with adminorg pass through unchanged.
        QFilter[] filters = Arrays.stream(queryBuilder.getFilters())
            .map(filter -> QFilterHelper.createConvertedFieldFilter(filter,
                property -> property.startsWith(ADMIN_ORG) ? orgField + property.substring(ADMIN_ORG.length())
                    : property))
            .toArray(QFilter[]::new);
        // Copied with one extra slot so the list's own filters stay unchanged and the staff
        // condition goes last.
        QFilter[] staffFilters = Arrays.copyOf(filters, filters.length + 1);
        staffFilters[filters.length] = new QFilter("staff", QCP.equals, staffBO.getStaffId());
        return QueryServiceHelper.queryDataSet(getClass().getName(), entity, selectFields.toString(), staffFilters,
            null);
    }

    /**
     * 每次调用都重新查询
     */
    private static class RemainStaffQueryService implements IRemainStaffQueryService {
        private final Supplier<DataSet> rows;

        RemainStaffQueryService(Supplier<DataSet> rows) {
            this.rows = rows;
        }

        @Override
        public DataSet query() {
            return rows.get();
        }

        @Override
        public int count() {
            // Walks every row of a fresh dataset and closes it in finally even if iteration fails;
            // query() instead hands the open dataset to the caller.
            int count = 0;
            DataSet dataSet = rows.get();
            try {
                for (Object row : dataSet) {
                    count++;
                }
            } finally {
                dataSet.close();
            }
            return count;
        }
    }
}
