// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.plugin;

import java.util.Map;

/** A group of objects is about to be submitted: the operation to run per entity number, which a plug-in may change. */
public class BeforeCallOperationEventArgs {
    private final String groupName;
    private final Map<String, String> submitOPs;

    public BeforeCallOperationEventArgs(String groupName, Map<String, String> submitOPs) {
        this.groupName = groupName;
        this.submitOPs = submitOPs;
    }

    public String getGroupName() {
        return groupName;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }
}
