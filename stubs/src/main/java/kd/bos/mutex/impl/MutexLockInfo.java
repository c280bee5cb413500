// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.mutex.impl;

/** What a lock is asked for: the record (id and number) of an entity, the operation, strictness and group. */
public class MutexLockInfo {
    private final String dataObjId;
    private final String billNo;
    private final String holder;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String groupId;

    /**
     * @param holder the page that holds the lock, or null for the requesting user's session
     */
    public MutexLockInfo(String dataObjId, String billNo, String holder, String entityKey, String operationKey,
            boolean strict, String groupId) {
        this.dataObjId = dataObjId;
        this.billNo = billNo;
        this.holder = holder;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.groupId = groupId;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getHolder() {
        return holder;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public String getGroupId() {
        return groupId;
    }
}
