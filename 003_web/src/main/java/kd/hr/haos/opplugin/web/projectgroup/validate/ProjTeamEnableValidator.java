/*
 * Validates enabling project teams in two passes. The first pass flags each entity that is already
 * enabled. The second flags each entity whose parent chain would still be disabled. For the second
 * pass it builds one model per batch team, plus one per parent outside the batch read from
 * storage, and links them by bo and parent bo into a tree. It walks the tree level by level,
 * marking every direct child of an enabled node as enabled. Batch teams still marked "0" after the
 * walk are the ones whose parent stays disabled. curBatchBoSet is filled in initialize and is read
 * by both the parent query and the final filter.
 */
package kd.hr.haos.opplugin.web.projectgroup.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.util.tree.FindSubTree;
import kd.hr.haos.common.util.tree.Node;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 项目团队启用校验器
 */
public class ProjTeamEnableValidator extends HRDataBaseValidator implements ProjectGroupMDConstants {

    /**
     * 当前批次项目团队的bo set
     */
    Set<Long> curBatchBoSet;

    @Override
    public void initialize() {
        super.initialize();
        // Collects the boid of each batch entity; parents found in this set are taken from the
        // batch instead of storage.
        this.curBatchBoSet = Arrays.stream(getDataEntities()).map(ExtendedDataEntity::getDataEntity)
                .map(pjt -> pjt.getLong("boid")).collect(Collectors.toSet());
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the fields both checks read, so they are loaded on the batch entities.
        Set<String> strings = super.preparePropertys();
        strings.add("enable");
        strings.add("boid");
        strings.add("parentorg");
        return strings;
    }

    @Override
    public void validate() {
        // Both checks run for every entity and add errors independently of each other.
        checkSelfDisable();
        checkParentEnable();
    }

    /**
     * 校验上级是否为禁用状态
     */
    private void checkParentEnable() {
        List<ExtendedDataEntity> failList = checkFaildPjtExt();
        // %s:该数据的上级项目团队是已禁用状态，请先启用上级项目团队。
        String msg = ResManager.loadKDString("%s：该数据的上级项目团队是已禁用状态，请先启用上级项目团队。",
                "ProjTeamEnableValidator_1", "hrmp-haos-opplugin", new Object[0]);
        // The placeholder in the message is filled with the team number.
        failList.stream().forEach(pjtExt -> addErrorMessage(pjtExt,
                String.format(msg, pjtExt.getDataEntity().getString("number"))));
    }

    /**
     * 检查失败的项目团队集合
     *
     * @return 检查失败的项目团队集合
     */
    private List<ExtendedDataEntity> checkFaildPjtExt() {
        List<CheckParentEnableModel> checkParentEnableModelList = getCheckParentEnableModels();
        // Both maps are keyed by bo; Collectors.toMap throws IllegalStateException if two models
        // share a bo.
        Map<Long, Long> boVsParentBo =
                checkParentEnableModelList.stream().collect(Collectors.toMap(model -> model.bo, model -> model.parentBo));
        Map<Long, CheckParentEnableModel> boVsPtj = checkParentEnableModelList.stream()
                .collect(Collectors.toMap(model -> model.bo, model -> model));
        // 按层遍历，上级启用时将直接下级置为启用
        FindSubTree<CheckParentEnableModel> findSubTree = new FindSubTree<>(boVsParentBo, boVsPtj);
        // Parents are visited before their children, so enablement flows down the chain. Example:
        // stored parent P is "1", batch team A under P is "0", and batch team B under A is "0".
        // Visiting P sets A to "1", then visiting A sets B to "1", so neither fails. If P were
        // "0", both would stay "0" and be reported.
        findSubTree.levelTraverse(createNodeVisitor());
        // 过滤 禁用的项目团队
        return checkParentEnableModelList.stream()
                .filter(model -> curBatchBoSet.contains(model.bo))
                .filter(model -> "0".equals(model.enable))
                .map(model -> model.pjtExt).collect(Collectors.toList());
    }

    /**
     * 获取检查父项目团队启用需要的拓展实体
     *
     * @return 检查父项目团队启用需要的拓展实体
     */
    private List<CheckParentEnableModel> getCheckParentEnableModels() {
        // Only parents outside the batch are loaded; parents inside the batch are already modelled
        // from the entities themselves.
        Set<Long> parentNotInCurBatchBoSet = Arrays.stream(getDataEntities()).map(pjtExt -> pjtExt.getDataEntity().getLong("parentorg.id"))
                .filter(otBo -> !curBatchBoSet.contains(otBo))
                .collect(Collectors.toSet());
        DynamicObject[] dbPjtArr = queryOriginalOt("boid, parent.id, enable", parentNotInCurBatchBoSet);
        return packageCheckParentEnableModel(dbPjtArr);
    }

    /**
     * 查询原始项目团队对象
     *
     * @param selectFields 要查询的字段
     * @param parentBoSet  要查询的bo集合
     * @return 项目团队对象
     */
    private DynamicObject[] queryOriginalOt(String selectFields, Set<Long> parentBoSet) {
        // An empty set returns an empty array without querying, for example when every parent is
        // in the batch.
        if (parentBoSet.size() == 0) {
            return new DynamicObject[0];
        }
        return OTQueryRepository.getInstance().queryOriginalArrById(selectFields, parentBoSet);
    }

    /**
     * 包装启用项目团队需要的拓展实体
     *
     * @param dbPjtArr 项目团队对象
     * @return 启用项目团队需要的拓展实体
     */
    private List<CheckParentEnableModel> packageCheckParentEnableModel(DynamicObject[] dbPjtArr) {
        // Stored parent models carry no extended entity; the curBatchBoSet filter keeps them out
        // of the result anyway.
        List<CheckParentEnableModel> parentModel = Arrays.stream(dbPjtArr).map(ot -> {
            CheckParentEnableModel checkParentEnableModel = new CheckParentEnableModel();
            checkParentEnableModel.bo = ot.getLong("boid");
            checkParentEnableModel.parentBo = ot.getLong("parent.id");
            checkParentEnableModel.enable = ot.getString("enable");
            return checkParentEnableModel;
        }).collect(Collectors.toList());
        List<CheckParentEnableModel> curBatchModel = Arrays.stream(getDataEntities()).map(pjtExt -> {
            DynamicObject pjt = pjtExt.getDataEntity();
            CheckParentEnableModel checkParentEnableModel = new CheckParentEnableModel();
            checkParentEnableModel.bo = pjt.getLong("boid");
            // Batch models take the parent from parentorg.id, stored models from parent.id, so
            // both sides link by the same bo values in the tree.
            checkParentEnableModel.parentBo = pjt.getLong("parentorg.id");
            checkParentEnableModel.enable = pjt.getString("enable");
            // 此处保留拓展实体 用于最后找出失败的校验结果
            checkParentEnableModel.pjtExt = pjtExt;
            return checkParentEnableModel;
        }).collect(Collectors.toList());
        // Stored parents and batch teams go into one list, which feeds both tree maps.
        List<CheckParentEnableModel> result = new ArrayList<>();
        result.addAll(parentModel);
        result.addAll(curBatchModel);
        return result;
    }

    /**
     * 创建树遍历需要的节点访问者
     *
     * @return 树遍历需要的节点访问者
     */
    private Consumer<Node<CheckParentEnableModel>> createNodeVisitor() {
        return node -> {
            CheckParentEnableModel parent = node.getData();
            List<Node<CheckParentEnableModel>> directChildPjtList = node.getChildList();
            // Only an enabled node changes its children; a disabled node leaves them as they are,
            // so they stay "0" unless enabled elsewhere.
            if ("1".equals(parent.enable)) {
                directChildPjtList
                        .forEach(checkedDirectChildPjt -> checkedDirectChildPjt.getData().enable = "1");
            }
        };
    }

    /**
     * 判断是否已为启用状态
     */
    private void checkSelfDisable() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Arrays.stream(dataEntities)
                .forEach(pjtExt -> {
                    // 检查数据启用状态是否是已启用 如果是则报错
                    String enable = pjtExt.getDataEntity().getString("enable");
                    String msg = ResManager.loadKDString("数据已为已启用状态。",
                            "ProjTeamEnableValidator_0", "hrmp-haos-opplugin", new Object[0]);
                    // Entities whose enable value is already "1" get an error; any other value
                    // passes this check.
                    if ("1".equals(enable)) {
                        addErrorMessage(pjtExt, msg);
                    }
                });
    }

    /**
     * 检查父项目团队启用需要的拓展实体
     */
    static class CheckParentEnableModel {
        /**
         * 项目团队的BO
         */
        long bo;

        /**
         * 项目团队父级的BO
         */
        long parentBo;

        /**
         * 是否启用，1为启用，0为禁用
         */
        String enable;

        /**
         * 项目团队拓展实体
         */
        ExtendedDataEntity pjtExt;
    }

}
