/*
 * Drives the organization detail form of a structure project and also handles its import events.
 * The parent-organization picker is limited to the project in the custom parameter structproject,
 * and it excludes the current organization's subordinates. Choosing a parent fills
 * parent_struct_name with that organization's long name. The modify and save operations toggle
 * controls and pass parent ids to the parent page through its page cache; after a save, the parent
 * page runs searchnode. During import, duplicate virtual-org numbers within the template are
 * cancelled per row, fields left empty in the source are cleared, and the NULL number marker is
 * reset.
 */
package kd.hr.haos.formplugin.web.structproject;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.servicehelper.VirtualOrgHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 组织详情插件
 */
public class StructOrgDetailPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String MODIFYBTN = "modifybtn";
    private static final String SAVEBTN = "savebtn";
    /**
     * Holds every number accepted so far by initImportData and is never cleared. A repeat anywhere
     * in the same source list, for the life of this plugin instance, is therefore flagged.
     */
    private Set<String> virtualOrgNumberSet = Sets.newHashSetWithExpectedSize(16);

    @Override
    public void registerListener(EventObject event) {
        // Assumes the struct_parent_org control is a BasedataEdit; this plugin then receives its
        // beforeF7Select events.
        BasedataEdit parentEdit = (BasedataEdit) this.getView().getControl("struct_parent_org");
        parentEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "boid");
        this.getView().cacheFormShowParameter();
        // The save button and parent_struct_name stay hidden until a successful modify shows them.
        this.getView().setVisible(Boolean.FALSE, SAVEBTN, "parent_struct_name");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (fieldKey.equals("struct_parent_org")) {
            // Only the first change-set entry is read. Clearing the parent also clears the
            // displayed long name.
            DynamicObject parentDy = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // 选择完父节点后更新名称为组织全路径
            if (parentDy == null) {
                this.getModel().setValue("parent_struct_name", null);
                return;
            }
            String structProjectIdStr = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
            // The long name is resolved as of the current moment within the given structure
            // project.
            String orgLongName = OrgBatchBillHelper.getOrgLongName(parentDy.getLong("id"),
                    new Date(), String.valueOf(structProjectIdStr));
            this.getModel().setValue("parent_struct_name", orgLongName);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, SAVEBTN)) {
            OperateOption op = operate.getOption();
            // The project id from the show parameters is passed to the save operation as the JSON
            // option variable struct_project_ids.
            op.setVariableValue("struct_project_ids",
                    SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("structproject")));
        } else if (HRStringUtils.equals(operateKey, MODIFYBTN)) {
            // Records the parent's boid as it was before editing, or an empty string if there is
            // none, in the parent page's cache.
            this.getView().getParentView().getPageCache().put("oldModifyParentId", getParentIdStr());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        // A failed operation leaves the form state untouched.
        if (!eventArgs.getOperationResult().isSuccess()) {
            return;
        }
        if (operateKey.equals(MODIFYBTN)) {
            // 点击编辑组织按钮后切换为编辑状态
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, SAVEBTN, "parent_struct_name");
            this.getView().setVisible(Boolean.FALSE, MODIFYBTN, "struct_name");
        } else if (HRStringUtils.equals(operateKey, SAVEBTN)) {
            this.getModel().setDataChanged(false);
            // 保存成功后通知父页面定位到上级节点并刷新
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            // The parent page receives the new parent's boid as searchnode and this entity's id as
            // modifyNodeId. Its searchnode operation is then invoked, and sendFormAction passes
            // the parent's resulting actions along.
            pageCache.put("searchnode", this.getParentIdStr());
            pageCache.put("modifyNodeId",
                    this.getModel().getDataEntity().getString("id"));
            this.getView().getParentView().invokeOperation("searchnode");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 获取上级id字符串
     *
     * @return boid字符串
     */
    private String getParentIdStr() {
        DynamicObject parentDy = this.getModel().getDataEntity().getDynamicObject("struct_parent_org");
        if (parentDy == null) {
            // Returning an empty string rather than null means the page-cache entries always get a
            // string.
            return "";
        }
        return parentDy.getString("boid");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if ("struct_parent_org".equals(fieldKey)) {
            String structProjectIdStr = (String) this.getView().getFormShowParameter()
                    .getCustomParam("structproject");
            // The structproject parameter must be a numeric string, or Long.valueOf throws here.
            Long structProjectId = Long.valueOf(structProjectIdStr);
            event.getFormShowParameter().setCaption(ResManager.loadKDString("上级组织", "VirtualOrgDetailPlugin_0",
                    "hrmp-haos-formplugin", new Object[0]));
            event.getFormShowParameter().setCustomParam("struct_project_ids",
                    SerializationUtils.toJsonString(Collections.singletonList(structProjectIdStr)));
            event.getFormShowParameter().setCustomParam("struct_project_visible", String.valueOf(Boolean.FALSE));
            // Subordinates of the current organization, as of today, are filtered out so none of
            // them can be chosen as its parent.
            event.getCustomQFilters().add(new QFilter("id",
                    "not in", this.getSubOrgSet(structProjectId)));
            // Only for lookup-list searches: results are also limited to the project's
            // organizations that match the search text, and the permission filter is added.
            if ("getLookUpList".equals(event.getSourceMethod())) {
                Set<Long> orgSet = VirtualOrgHelper.getStructOrgSet(structProjectId,
                        ((BasedataEdit) event.getSource()).getSearchFilter());
                event.getCustomQFilters().add(new QFilter("id", "in", orgSet));
                VirtualOrgHelper.setPermFilter(event.getCustomQFilters(), structProjectId);
            }
        }
    }

    /**
     * 获取下级组织集合
     *
     * @param structProjectId 结构方案id
     * @return 下级组织集合
     */
    private Set<Long> getSubOrgSet(Long structProjectId) {
        // Subordinates are looked up by boid, the same property that getParentIdStr reads from the
        // parent.
        Long orgId = this.getModel().getDataEntity().getLong("boid");
        Date effectDate = HRDateTimeUtils.getNowDate();
        return VirtualOrgHelper.getSubOrgSet(orgId, structProjectId, effectDate);
    }

    /**
     * 导入前检验：虚拟组织编码在本模板内不可重复
     *
     * @param initImportDataEventArgs 初始化数据事件实例
     */
    public void initImportData(final InitImportDataEventArgs initImportDataEventArgs) {
        List<Map<String, Object>> sourceDataList = initImportDataEventArgs.getSourceDataList();
        for (int sourceDataIndex = 0; sourceDataIndex < sourceDataList.size(); sourceDataIndex++) {
            // 声明一个final变量，以运行下方Lambda表达式
            int index = sourceDataIndex;
            Map<String, Object> sourceData = sourceDataList.get(index);
            // Only a source value of exactly Boolean.TRUE counts as virtual. A missing number is
            // skipped.
            if (Objects.equals(sourceData.get("isvirtualorg"), Boolean.TRUE)) {
                Optional.ofNullable(sourceData.get("number")).map(Object::toString)
                        .ifPresent(number -> {
                            // 检验编码是否重复
                            if (!this.isSpecialNumber(number)) {
                                if (!this.virtualOrgNumberSet.add(number)) {
                                    String errorMsg = String.format(Locale.ROOT,
                                            ResManager.loadKDString("组织编码[%s]在本模板已存在，请修改", "StructOrgDetailPlugin_1",
                                            "hrmp-haos-formplugin", new Object[0]), number);
                                    // The cancel message is tied to this row's index in the source
                                    // list.
                                    initImportDataEventArgs.addCancelMessage(index, 0, 0, errorMsg);
                                }
                            }
                        });
            }
        }
    }

    // 源数据中未填的字段置空，特殊编码NULL也置空
    public void afterImportData(ImportDataEventArgs eventArgs) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> sourceData = eventArgs.getSourceData();
        // parentorg is always cleared when missing. bsed is cleared for non-virtual rows and org
        // for virtual ones.
        this.setNull(sourceData, dataEntity, "parentorg");
        if (!Objects.equals(sourceData.get("isvirtualorg"), Boolean.TRUE)) {
            this.setNull(sourceData, dataEntity, "bsed");
        } else {
            this.setNull(sourceData, dataEntity, "org");
        }
        // Turns the NULL marker set by the import plugin back into an empty number.
        if (this.isSpecialNumber(dataEntity.getString("number"))) {
            dataEntity.set("number", null);
        }
    }

    /**
     * 导入源数据中字段为空时，将数据包对应字段置空
     *
     * @param sourceData 导入源数据数据包
     * @param dataEntity 数据包
     * @param field      校验字段
     */
    private void setNull(Map<String, Object> sourceData, DynamicObject dataEntity, String field) {
        Object value = sourceData.get(field);
        // Only a truly absent or null source value clears the field. An empty string is left as
        // imported.
        if (Objects.isNull(value)) {
            dataEntity.set(field, null);
        }
    }

    /**
     * 是否是特殊编码
     *
     * @param number 编码
     * @return 是 or 否
     */
    private boolean isSpecialNumber(String number) {
        return HRStringUtils.equals("NULL", number);
    }
}
