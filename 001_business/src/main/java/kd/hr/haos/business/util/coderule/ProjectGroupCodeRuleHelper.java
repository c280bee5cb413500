/*
 * Wraps the platform code-rule service for project-group numbers: checking whether a rule exists
 * or allows edits, issuing numbers in batches, and returning numbers for reuse. Every call passes
 * the model's entity number, its org id and a data object that is either the model's own or a
 * newly generated empty one. Recycling picks candidate numbers first, drops any still held by
 * stored project-org records, and sends only the rest back to the service.
 */
package kd.hr.haos.business.util.coderule;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.common.model.coderule.HAOSCodeRuleModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * <p>
 * desc: 项目组编码规则帮助类
 */
public class ProjectGroupCodeRuleHelper {

    /**
     * 判断是否存在编码规则
     */
    public static boolean isExist(HAOSCodeRuleModel model) {
        return CodeRuleServiceHelper.isExist(model.getEntityNumber(), getEmptyDataInfo(model), model.getOrgId());
    }

    /**
     * 判断是否可以修改编码
     */
    public static boolean isModify(HAOSCodeRuleModel model) {
        return CodeRuleServiceHelper.isModifiable(model.getEntityNumber(), getEmptyDataInfo(model), model.getOrgId());
    }

    /**
     * 批量生成编码，编码规则服务异常时转为业务异常抛出
     */
    public static String[] getBatchNumber(HAOSCodeRuleModel model, int count) {
        String[] numbers;
        try {
            numbers = CodeRuleServiceHelper.getBatchNumber(model.getEntityNumber(), getEmptyDataInfo(model), model.getOrgId(), count);
        } catch (KDException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new KDBizException(e.getMessage());
        }
        return numbers;
    }

    /**
     * 回收编码
     * collectAll 为 true 时回收模型中的全部编码，否则只回收当前未使用的编码；已存在于数据中的编码不回收。
     */
    public static void recycleNumber(HAOSCodeRuleModel model, boolean collectAll) {
        String[] numbers = getNeed2RecycleNumbers(model, collectAll);
        //剔除存在的编码
        numbers = removeExist(numbers);
        if (numbers != null && numbers.length > 0) {
            //回收编码
            DynamicObject[] dynamicObjects = IntStream.range(0, numbers.length).mapToObj(value -> getEmptyDataInfo(model)).toArray(DynamicObject[]::new);
            CodeRuleServiceHelper.recycleBatchNumber(model.getEntityNumber(), dynamicObjects, model.getOrgId(), numbers);
        }
    }

    private static String[] removeExist(String[] numbers) {
        if (numbers == null || numbers.length == 0) {
            return numbers;
        }
        Set<String> numberSet = Arrays.stream(numbers).collect(Collectors.toSet());
        // Any number still found in a current-version record is taken out of the set, e.g.
        // candidates {A, B} with B stored leaves {A}. Duplicates collapse and order is not kept.
        DynamicObject[] projectRoles = PRJOrgRepository.getInstance().queryOriginalByNumberAndCurrentVersion("number", numberSet);
        Arrays.stream(projectRoles).forEach(dy -> numberSet.remove(dy.getString("number")));
        return numberSet.toArray(new String[0]);
    }

    private static String[] getNeed2RecycleNumbers(HAOSCodeRuleModel model, boolean recycleAll) {
        String[] numbers, currentNumbers;
        numbers = model.getNumbers();
        // Null or empty model numbers yield an empty array, so recycling does nothing.
        if (numbers == null || numbers.length <= 0) {
            return new String[0];
        }
        if (recycleAll) {
            return numbers;
        } else {
            currentNumbers = model.getCurrentNumbers();
            return getUnusedNumbers(currentNumbers, numbers);
        }
    }

    /**
     * 只回收未使用的编码
     */
    private static String[] getUnusedNumbers(String[] currentNumbers, String[] numbers) {
        // Without current numbers, every issued number counts as unused.
        if (currentNumbers == null || currentNumbers.length <= 0) {
            return numbers;
        }
        Set<String> numberSet = Arrays.stream(numbers).collect(Collectors.toSet());
        // For example, numbers {A, B, C} with current {B} leaves {A, C}.
        numberSet.removeAll(Arrays.asList(currentNumbers));
        return numberSet.toArray(new String[0]);
    }

    public static DynamicObject getEmptyDataInfo(HAOSCodeRuleModel model) {
        return model.getDy() != null ? model.getDy() : new HRBaseServiceHelper(model.getEntityNumber()).generateEmptyDynamicObject();
    }

}
