// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.servicehelper.org;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * The HR layer's helpers of org tree lists. Struct long numbers join the struct numbers from the
 * root with "!"; a row of an org tree entity has structlongnumber.
 */
public final class TreeTemplateHelper {
    /** The page cache keys of a tree's cached root and struct long numbers. */
    private static final String[] ROOT_AND_LONG_NUMBER_KEYS = {"org_root_node", "all_struct_long_number",
        "all_struct_long_number_in_perm"};

    private TreeTemplateHelper() {
    }

    /**
     * The rows of the user's permitted orgs: an org granted with its subordinates gives the rows whose
     * structlongnumber starts with its long struct number, any other the rows whose prop (the org id
     * field, "boid", "adminorg.boid") is the org. Null with permission on every org; a filter that
     * no row passes when no org is permitted. The filter is one term: what is joined to it applies to all of it.
     */
    public static QFilter getPermStructLongNumberFilter(AuthorizedOrgResultWithSub permResult, String prop) {
        if (permResult == null || permResult.isHasAllOrgPerm()) {
            return null;
        }
        QFilter filter = new QFilter(prop, QCP.equals, -1L);
        for (OrgSubInfo info : permResult.getHasPermOrgsWithSub()) {
            if (info.isContainsSub() && info.getLongStructNumber() != null && !info.getLongStructNumber().isEmpty()) {
                filter.or(new QFilter("structlongnumber", QCP.like, info.getLongStructNumber() + "%"));
            } else {
                filter.or(new QFilter(prop, QCP.equals, info.getOrgId()));
            }
        }
        return new QFilter("1", QCP.equals, 1).and(filter);
    }

    /**
     * The struct long numbers of the rows of the entity that pass the filter and are the user's
     * permitted orgs (see getPermStructLongNumberFilter; prop is the rows' org id field).
     */
    public static List<String> getPermissionStructLongNumbersWithSub(AuthorizedOrgResultWithSub permResult,
            String entityName, QFilter filter, String prop, String orderBy) {
        QFilter permFilter = getPermStructLongNumberFilter(permResult, prop);
        return getAllPermissionStructLongNumbers(entityName, new QFilter[] {filter, permFilter}, orderBy);
    }

    /** The struct long numbers of the rows of the entity that pass the filters, in order. */
    public static List<String> getAllPermissionStructLongNumbers(String entityName, QFilter[] filters, String orderBy) {
        List<String> longNumbers = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper(entityName).queryOriginalArray("structlongnumber", filters, orderBy)) {
            longNumbers.add(row.getString("structlongnumber"));
        }
        return longNumbers;
    }

    /** Forgets the tree's cached root node and struct long numbers, so the tree is built anew. */
    public static void removeRootAndStructLongNumberCache(IPageCache pageCache) {
        for (String key : ROOT_AND_LONG_NUMBER_KEYS) {
            pageCache.remove(key);
        }
    }

    /**
     * The permitted orgs' rows and, for an org granted with its subordinates, the rows below it (as
     * getPermStructLongNumberFilter; prop is the rows' org id field).
     */
    public static QFilter getOrgAndSubInPermFilter(AuthorizedOrgResultWithSub permResult, String prop) {
        return getPermStructLongNumberFilter(permResult, prop);
    }

    /**
     * The common parent of the orgs: the longest struct long number whose "!" levels begin every row's
     * structlongnumber ("G" for "G!S" and "G!P", a row's own for one row); "" when they share none.
     */
    public static String getParentOrgStructLongNumberByOrgArray(DynamicObject[] orgs) {
        String[] common = null;
        int length = 0;
        for (DynamicObject org : orgs) {
            String[] levels = String.valueOf(org.getString("structlongnumber")).split("!");
            if (common == null) {
                common = levels;
                length = levels.length;
            }
            int same = 0;
            while (same < length && same < levels.length && common[same].equals(levels[same])) {
                same++;
            }
            length = same;
        }
        return common == null ? "" : String.join("!", java.util.Arrays.copyOf(common, length));
    }

    /**
     * The root row of the tree of the permitted rows of the entity: the row (with the selected fields)
     * of their common parent (getParentOrgStructLongNumberByOrgArray) that passes the tree's filters,
     * permitted or not; null when no row is permitted or the common parent has no row.
     */
    public static DynamicObject getCurTreeRootNodeDynamicObj(String entityName, String selectFields, QFilter permFilter,
            QFilter treeFilter, QFilter bizFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject[] permitted = helper.queryOriginalArray("structlongnumber", new QFilter[] {permFilter, treeFilter, bizFilter});
        String parent = getParentOrgStructLongNumberByOrgArray(permitted);
        if (parent.isEmpty()) {
            return null;
        }
        QFilter parentFilter = new QFilter("structlongnumber", QCP.equals, parent);
        return helper.queryOriginalOne(selectFields, new QFilter[] {parentFilter, treeFilter, bizFilter});
    }

    /**
     * Makes the node that of the root row: its id, name, structlongnumber and boid (the node's data),
     * opened; the tree model is not read in the stand-in.
     */
    public static void encapsulateRootOrgTeamNode(TreeNode rootNode, DynamicObject rootDyn, OrgTreeModel orgTreeModel) {
        rootNode.setId(rootDyn.getString("id"));
        rootNode.setText(rootDyn.getString("name"));
        rootNode.setLongNumber(rootDyn.getString("structlongnumber"));
        rootNode.setData(rootDyn.getString("boid"));
        rootNode.setIsOpened(true);
    }

    /**
     * The main entity's record (id, boid, name) of the version id vid that passes both filters; null
     * when none does.
     */
    public static DynamicObject getMainDynByVidAndCommonFilter(String mainEntityName, QFilter enableFilter,
            QFilter commonFilter, Long vid) {
        QFilter idFilter = new QFilter("id", QCP.equals, vid);
        return new HRBaseServiceHelper(mainEntityName).queryOriginalOne("id, boid, name",
            new QFilter[] {idFilter, enableFilter, commonFilter});
    }

    /**
     * Adds a search result node for each row of the tree entity that passes the filters (in the
     * order given, when given): its id ("id"), its parent's (parentKey), name, structlongnumber and,
     * as its data, its boid.
     */
    public static void assemblyCurTreeSearchNodes(List<TreeNode> treeNodes, String entityName, String selectFields,
            String parentKey, QFilter[] filters, String orderBys) {
        for (DynamicObject row : new HRBaseServiceHelper(entityName).queryOriginalArray(selectFields, filters, orderBys)) {
            TreeNode node = new TreeNode(row.getString(parentKey), row.getString("id"), row.getString("name"));
            node.setLongNumber(row.getString("structlongnumber"));
            node.setData(row.getString("boid"));
            treeNodes.add(node);
        }
    }

    /** The day of the date in the default time zone. */
    public static LocalDate date2LocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
