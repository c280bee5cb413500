package kd.hr.haos.business.service.staff.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 编制使用情况：应编组织和使用组织各自的统计，键为组织boId（字符串）。
 * <p>
 * 每个组织的统计项：staffNum 编制数（未控编时为 null）、remainStaffNum 剩余编制数、holdStaff 在职占编、
 * inTranHoldStaff 在途占编、inTranReleaseStaff 在途释放、entryInTransit 入职在途、transferInTransit 调入在途、
 * transferOutTransit 调出在途、departInTransit 离职在途；人数均为 Integer。
 */
public class OccupyStaffResult {
    private final Map<String, Map<String, Object>> dutyOrgMap = new HashMap<>();
    private final Map<String, Map<String, Object>> useOrgMap = new HashMap<>();

    public Map<String, Map<String, Object>> getDutyOrgMap() {
        return dutyOrgMap;
    }

    public Map<String, Map<String, Object>> getUseOrgMap() {
        return useOrgMap;
    }
}
