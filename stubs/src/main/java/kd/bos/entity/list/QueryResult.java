// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** What a list's data provider read: the rows of the page and the counts of all rows. */
public class QueryResult {
    private long dataCount;
    private long billDataCount;
    private DynamicObjectCollection collection;

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public long getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(long billDataCount) {
        this.billDataCount = billDataCount;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }
}
