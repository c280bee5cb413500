/*
 * Provides the chain machinery and the shared count check that each occupancy dimension builds on.
 * Subclasses fill staffOccupyResultMap and supply keys and messages; calc walks a request down the
 * chain and unwinds back up, which lets each link return its unit after a later rejection.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;

/**
 * 编制占用计算链的一环。
 * <p>
 * 各环在构造时按同一批请求加载本维度的编制明细（staffOccupyResultMap，键见 getOccupyKey），
 * 用 setNext 串成链后由链头的 occupy() 执行：每个请求依次经过每一环，已失败或属于特殊规则的请求不再校验；
 * occupyCalc 返回 true 表示该请求在本维度编制不足，请求随即标为失败，并记下原因和维度组合键。
 * 同一批中先通过校验的请求会占用本维度的剩余编制，后面的请求看到的剩余数相应减少；
 * 被后面的环拒绝的请求交还它在前面各环占用的编制。
 */
public abstract class AbstractStaffOccupyService {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Only the head's list is iterated in occupy; other links use theirs just for loading data.
     */
    protected final List<StaffQueryInParam> staffQueryInParams;

    /**
     * Built from the same requests, so it collects their years and ids before a subclass loads its
     * details.
     */
    protected final StaffOccupyQueryService staffOccupyService;

    /** 占用键 -> 编制明细，由子类构造时填充 */
    protected Map<String, StaffDetailBO> staffOccupyResultMap = new HashMap<>();

    /** 使用组织boId（或应编组织id） -> 名称 */
    protected Map<Long, String> useOrgBoIdOrDutyOrgIdVsBoNameMap = new HashMap<>();

    /** 占用键 -> 本批请求中已占用的人数 */
    private final Map<String, Integer> batchOccupyMap = new HashMap<>();

    /** 当前请求在本环占用的键，未占用时为 null */
    private String occupiedKey;

    private AbstractStaffOccupyService next;

    protected AbstractStaffOccupyService(List<StaffQueryInParam> staffQueryInParams) {
        this.staffQueryInParams = staffQueryInParams;
        this.staffOccupyService = new StaffOccupyQueryService(staffQueryInParams);
    }

    /**
     * 设置下一环
     *
     * @return 下一环，便于连续调用
     */
    public AbstractStaffOccupyService setNext(AbstractStaffOccupyService next) {
        // Returning the argument allows head.setNext(b).setNext(c).
        this.next = next;
        return next;
    }

    /**
     * 从本环开始执行整条链
     *
     * @return 每个请求的结果，顺序与构造时的请求列表一致
     */
    public List<StaffQueryOutParam> occupy() {
        List<StaffQueryOutParam> outParams = new ArrayList<>(staffQueryInParams.size());
        // Each request runs the whole chain before the next one starts, so its occupancy is
        // visible to later requests.
        for (StaffQueryInParam inParam : staffQueryInParams) {
            StaffQueryOutParam outParam = new StaffQueryOutParam();
            outParams.add(outParam);
            calc(inParam, outParam);
        }
        return outParams;
    }

    private void calc(StaffQueryInParam inParam, StaffQueryOutParam outParam) {
        // Reset per request on every link, since the field describes only the request currently
        // passing through.
        occupiedKey = null;
        // A request already failed upstream or marked special skips this link but is still passed
        // on.
        if (outParam.isPass() && !outParam.isSpecialRule() && occupyCalc(inParam, outParam)) {
            outParam.setPass(false);
            outParam.setDimensionCombKey(getDimensionCombKey(inParam));
        }
        if (next != null) {
            next.calc(inParam, outParam);
        }
        // Runs after the rest of the chain: if a later link rejected the request, the unit this
        // link took is given back for requests later in the batch.
        if (occupiedKey != null && !outParam.isPass()) {
            batchOccupyMap.merge(occupiedKey, -1, Integer::sum);
        }
    }

    /**
     * 校验一个请求
     *
     * @return true 表示本维度编制不足
     */
    protected abstract boolean occupyCalc(StaffQueryInParam staffQueryInParam, StaffQueryOutParam staffQueryOutParam);

    /**
     * 请求在 staffOccupyResultMap 中的键（含年份）
     */
    protected abstract String getOccupyKey(StaffQueryInParam staffQueryInParam);

    /**
     * 请求的维度组合（不含年份），编制不足时记入结果
     */
    protected abstract String getDimensionCombKey(StaffQueryInParam staffQueryInParam);

    /**
     * 提示信息中显示的维度名称
     */
    protected abstract String getKeyFieldName(StaffDetailBO staffDetailBO);

    /**
     * 编制不足的提示信息
     */
    protected abstract String buildReasonMessage(int remainStaffNum, String name);

    /**
     * 按生效日期所在周期的编制数校验：剩余编制 = 编制数 - 已占用数 - 本批已通过的人数。
     * 编制数未填写时不校验；剩余至少 1 人则占用 1 人并通过，否则写入原因。
     *
     * @return true 表示编制不足
     */
    protected boolean commonStaffNumValid(StaffQueryInParam staffQueryInParam, StaffQueryOutParam staffQueryOutParam,
        StaffDetailBO staffDetailBO) {
        Integer staffNum = staffDetailBO.getStaffNum(staffQueryInParam.getEffDate());
        // An unfilled figure means no control for this period, so the request passes without
        // occupying.
        if (staffNum == null) {
            return false;
        }
        String occupyKey = getOccupyKey(staffQueryInParam);
        int batchOccupy = batchOccupyMap.getOrDefault(occupyKey, 0);
        // Example: figure 10, 8 already occupied and 1 taken earlier in the batch leave 1, so this
        // request takes it and the batch count becomes 2; the next request on the key sees 0 and
        // fails.
        int remainStaffNum = staffNum - staffDetailBO.getOccupyStaffNum() - batchOccupy;
        if (remainStaffNum > 0) {
            batchOccupyMap.put(occupyKey, batchOccupy + 1);
            occupiedKey = occupyKey;
            return false;
        }
        // An over-occupied detail gives a negative remainder, shown as 0: 12 occupied of 10
        // reports 0.
        staffQueryOutParam.setReason(buildReasonMessage(Math.max(remainStaffNum, 0), getKeyFieldName(staffDetailBO)));
        return true;
    }
}
