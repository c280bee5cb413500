// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.servicehelper.org.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.standin.Store;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;

/** Helpers of org trees; struct long numbers join the struct numbers from the root with "!". */
public final class OrgTreeUtils {
    private static final String SEPARATOR = "!";
    private static final int MAX_LEVELS = 100;

    private OrgTreeUtils() {
    }

    /** The node with the id (a text or a number) in the tree under root (root included), or null. */
    public static TreeNode getNode(TreeNode root, Object nodeId) {
        return root == null || nodeId == null ? null : root.getTreeNode(String.valueOf(nodeId));
    }

    /**
     * The struct numbers (last segments) of the long numbers one level below the parent's, in their
     * order, each once; with includeOwn the parent's own struct number first.
     */
    public static List<String> getSubStructNumbers(String parentLongNumber, List<String> longNumbers, boolean includeOwn) {
        List<String> structNumbers = new ArrayList<>();
        if (parentLongNumber == null) {
            return structNumbers;
        }
        if (includeOwn) {
            structNumbers.add(structNumberOf(parentLongNumber));
        }
        String prefix = parentLongNumber + SEPARATOR;
        for (String longNumber : longNumbers == null ? new ArrayList<String>() : longNumbers) {
            if (longNumber != null && longNumber.startsWith(prefix) && !longNumber.substring(prefix.length()).contains(SEPARATOR)) {
                String structNumber = structNumberOf(longNumber);
                if (!structNumbers.contains(structNumber)) {
                    structNumbers.add(structNumber);
                }
            }
        }
        return structNumbers;
    }

    /** True when the node is one of the parent's children (known to the tree under it). */
    public static boolean isChildNode(TreeNode parent, TreeNode node) {
        return parent != null && node != null && parent.getChildren() != null
                && parent.getChildren().stream().anyMatch(child -> child.getId() != null && child.getId().equals(node.getId()));
    }

    /** Orders the rows in place by the fields ("sortcode", "structlongnumber", "number desc"). */
    public static void sortDynColsOrderBys(DynamicObjectCollection rows, String orderBys) {
        if (rows != null && orderBys != null && !orderBys.trim().isEmpty()) {
            rows.sort(Store.comparator(orderBys));
        }
    }

    /** The struct numbers of the long numbers at any level below the parent's, each once; with includeOwn the parent's first. */
    public static List<String> getAllSubStructNumbers(String parentLongNumber, List<String> longNumbers, boolean includeOwn) {
        return getMultiLayerSubStructNumber(parentLongNumber, longNumbers, includeOwn, Integer.MAX_VALUE);
    }

    /**
     * The struct numbers of the long numbers from one to layers levels below the parent's, in their
     * order, each once; with includeOwn the parent's own first.
     */
    public static List<String> getMultiLayerSubStructNumber(String parentLongNumber, List<String> longNumbers,
            boolean includeOwn, int layers) {
        List<String> structNumbers = new ArrayList<>();
        if (parentLongNumber == null) {
            return structNumbers;
        }
        if (includeOwn) {
            structNumbers.add(structNumberOf(parentLongNumber));
        }
        String prefix = parentLongNumber + SEPARATOR;
        for (String longNumber : longNumbers == null ? new ArrayList<String>() : longNumbers) {
            if (longNumber != null && longNumber.startsWith(prefix)
                    && longNumber.substring(prefix.length()).split(SEPARATOR).length <= layers) {
                String structNumber = structNumberOf(longNumber);
                if (!structNumbers.contains(structNumber)) {
                    structNumbers.add(structNumber);
                }
            }
        }
        return structNumbers;
    }

    /**
     * Collects the ids of the node and of its ancestors in the searched tree, the node first, up to the
     * first that is missing or already expanded; the caller expands them from
     * the last (the outermost) down. Ids already seen (loopController) stop it, and so does a depth
     * beyond the tree levels a long number can hold.
     */
    public static void expandParentNode(OrgTreeSearchParam searchParam, String nodeId, Set<String> loopController,
            List<String> expendIds, int recursionCount) {
        if (nodeId == null || nodeId.isEmpty() || recursionCount > MAX_LEVELS || !loopController.add(nodeId)) {
            return;
        }
        TreeNode node = getNode(searchParam.getRootNode(), nodeId);
        if (node == null || node.isExpend()) {
            return;
        }
        expendIds.add(nodeId);
        expandParentNode(searchParam, node.getParentid(), loopController, expendIds, recursionCount + 1);
    }

    private static String structNumberOf(String longNumber) {
        return longNumber.substring(longNumber.lastIndexOf(SEPARATOR) + 1);
    }
}
