/*
 * Lists the preset position types with their fixed ids and a localisable name for each.
 */
package kd.hr.haos.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 任职类型（hbss_postype 的预置数据，id 即枚举的 id）
 */
public enum PosTypeEnum {

    /** 主任职 */
    PRIMARY(1010L, "主任职", "PosTypeEnum_0"),
    /** 兼职 */
    PART_TIME(1020L, "兼职", "PosTypeEnum_1"),
    /** 借调 */
    SECONDMENT(1030L, "借调", "PosTypeEnum_2"),
    /** 其他 */
    OTHER(1040L, "其他", "PosTypeEnum_3");

    private final long id;

    private final String name;

    private final String resourceId;

    PosTypeEnum(long id, String name, String resourceId) {
        this.id = id;
        this.name = name;
        this.resourceId = resourceId;
    }

    public long getId() {
        return id;
    }

    /**
     * 当前语言的名称
     */
    public String getLocaleName() {
        // name is the default text and resourceId the key in hrmp-haos-business; the resource wins
        // when a translation exists.
        return ResManager.loadKDString(name, resourceId, "hrmp-haos-business");
    }
}
