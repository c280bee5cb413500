/*
 * Form plugin for the project group change page. It narrows basedata pickers (F7 lists) using
 * other field values, and copies a parent project group's project and location into this record.
 * After data binds it fills default dates, org, change scene and change operation. On load it
 * takes an intent lock or a mutex lock. After a successful save or confirm it copies the change
 * bill's attachments to the base-info record and refreshes the tree on the parent list. The static
 * field lists drive listener registration and parent copying, and the branches in beforeF7Select
 * and parentOrgCasCode key on those same names.
 */
package kd.hr.haos.formplugin.web.projectgroup.form;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupBaseService;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description: 项目组基础变更维度页面
 */
public class ProjectGroupMDEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ProjectGroupMDConstants { // NOSONAR
    /**
     * Fields whose BasedataEdit controls get this plugin as a before-F7 listener; beforeF7Select
     * branches on the same names, so a name added here without a matching branch gets no filter.
     */
    private static final List<String> REGISTER_BEFORE_F7_LISTENER = new ArrayList<>();
    /**
     * Only city gets the after-F7 callback, which fills an empty country from the picked city.
     */
    private static final List<String> REGISTER_AFTER_F7_LISTENER = new ArrayList<>();

    /**
     * Fields copied from the chosen parent project group in parentOrgCasCode; each name is read
     * from haos_projteambaseinfo and written to this model under the same key, so it must exist on
     * both.
     */
    private static final List<String> NEED_GET_FROM_PAREN = new ArrayList<>();

    static {
        REGISTER_BEFORE_F7_LISTENER.add("coopreltype");
        REGISTER_BEFORE_F7_LISTENER.add("parentorg");
        REGISTER_BEFORE_F7_LISTENER.add("project");
        REGISTER_BEFORE_F7_LISTENER.add("city");
        REGISTER_BEFORE_F7_LISTENER.add("workplace");
        REGISTER_BEFORE_F7_LISTENER.add("cooporgteam");
        REGISTER_BEFORE_F7_LISTENER.add("changescene");
        REGISTER_BEFORE_F7_LISTENER.add("changereason");
        REGISTER_BEFORE_F7_LISTENER.add("parentprojectteam");// 上级项目组

        REGISTER_AFTER_F7_LISTENER.add("city");

        NEED_GET_FROM_PAREN.add("project");
        NEED_GET_FROM_PAREN.add("country");
        NEED_GET_FROM_PAREN.add("city");
        NEED_GET_FROM_PAREN.add("workplace");
    }

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        REGISTER_BEFORE_F7_LISTENER.forEach(propertyName -> {
            Control control = this.getView().getControl(propertyName);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit)control).addBeforeF7SelectListener(this);
            }
        });
        REGISTER_AFTER_F7_LISTENER.forEach(propertyName -> {
            Control control = this.getView().getControl(propertyName);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit)control).addAfterF7SelectListener(this);
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // The changed property's name, although held in a variable called operationKey, selects
        // which cascade runs.
        String operationKey = event.getProperty().getName();
        if (HRStringUtils.equals(operationKey, "parentorg")) {
            // 直属上级组织
            parentOrgCasCode(operationKey);
        } else if (HRStringUtils.equals("parentprojectteam", operationKey)) {
            // Copying the picked parent project team into parentorg raises propertyChanged again
            // for parentorg, so parentOrgCasCode also runs for it.
            this.getModel().setValue("parentorg", this
                .getModel().getValue("parentprojectteam"));
        } else if ("index".equals(operationKey)) {
            // 排序
            Integer newIdx = (Integer) event.getChangeSet()[0].getNewValue();
            // An out-of-range entry such as 0 or 100000 is replaced with IDX_MAX and the user is
            // warned; a cleared (null) index is left as it is.
            if (newIdx != null && (newIdx < 1 || newIdx > IDX_MAX)) {
                this.getModel().setValue("index", IDX_MAX);
                this.getView().showTipNotification(
                    ResManager.loadKDString("请输入1-99999的整数", "ProjectGroupAddEdit_0", "hrmp-haos-formplugin"));
            }
        } else if ("changescene".equals(operationKey)) {
            DynamicObject newValue = (DynamicObject) event.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                HRBaseServiceHelper projChangeScene = new HRBaseServiceHelper("haos_projchangescene");
                // The chosen scene's change operation is read from haos_projchangescene by the
                // scene id and written to the form, so the operation follows the scene.
                DynamicObject originalOne = projChangeScene.queryOriginalOne("changeoperate", newValue.get("id"));
                this.getModel().setValue("changeoperate", originalOne.get("changeoperate"));
                this.getView().setEnable(true, "changereason");
            } else {
                this.getModel().setValue("changescene", null);
                // With no scene chosen, the reason field is locked, because beforeF7Select draws
                // the allowed reasons from the scene.
                this.getView().setEnable(false, "changereason");
            }
            // The reason is cleared on every scene change, set or cleared, because reasons chosen
            // under the previous scene may not belong to the new one.
            this.getModel().setValue("changereason", null);
        }

    }

    /**
     * Cascades from the direct parent. A project group parent copies its project, country, city
     * and workplace and locks project. An organization parent clears project and unlocks it. Any
     * other classification, or a null parent, changes nothing.
     */
    private void parentOrgCasCode(String operationKey) {
        IDataModel model = this.getModel();
        DynamicObject parentOrg = (DynamicObject) model.getValue(operationKey);
        if (parentOrg == null) {
            return;
        }
        // The classification id is read through the parent reference; per the comments below, 1020
        // marks a project group and 1010 an organization.
        long otClassifyId = parentOrg.getLong("otclassify.id");
        // 项目组类型 1020
        if (otClassifyId == 1020L) {
            // 直属上级为项目组类型的时候，项目带出父组织的项目
            long parentOrgId = parentOrg.getLong("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
            // Loads the parent's full base-info record by id so that every field in
            // NEED_GET_FROM_PAREN can be read from it.
            DynamicObject parentProjectGroupDyn =
                    serviceHelper.loadDynamicObject(new QFilter[] {new QFilter("id", QCP.equals, parentOrgId)});
            NEED_GET_FROM_PAREN.forEach(field -> model.setValue(field, parentProjectGroupDyn.get(field)));
            // Project is locked because it is inherited from the parent project group;
            // afterBindData applies the same lock when the form opens.
            this.getView().setEnable(Boolean.FALSE, "project");
            // 组织类型 1010
        } else if (otClassifyId == 1010L) {
            // Under an organization parent the project is no longer inherited, so the old value is
            // dropped and the user picks one.
            model.setValue("project", null);
            this.getView().setEnable(Boolean.TRUE, "project");
        }
    }

    @Override
    public void afterBindData(final EventObject eventObject) {
        // Steps run in this order: parent and org for new records, project lock, panel visibility,
        // default dates and org, scene and operation defaults. Finally the form is marked
        // unchanged, so these defaults do not count as user edits.
        super.afterBindData(eventObject);

        // For addNew, the tree node the user had selected in the list becomes the parent. The next
        // line reads org from the object the model resolved for that id.
        if ("addNew".equals(getView().getFormShowParameter().getCustomParam("operate_type"))) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String currentNodeId = (String)formShowParameter.getCustomParam("currentNodeId");
            getModel().setValue("parentorg", currentNodeId);
            getModel().setValue("org", ((DynamicObject)getModel().getValue("parentorg")).getDynamicObject("org"));
        }
        // Without a parent there is nothing to inherit the project from, so it is cleared.
        if (Objects.isNull(this.getModel().getValue("parentorg"))) {
            this.getModel().setValue("project", null);
        } else {
            DynamicObject parentOrg = (DynamicObject)this.getModel().getValue("parentorg");
            long otClassifyId = parentOrg.getLong("otclassify.id");
            // Matches parentOrgCasCode: a project group parent keeps project locked, while an
            // organization parent leaves it editable.
            if (otClassifyId == 1020L) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"project"});
            }
        }
        // The right-hand panel stays visible only when the bill opens in audit status.
        if (!((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus()
            .equals(BillOperationStatus.AUDIT)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelrightcontainer");
        }

        if (this.getModel().getValue("changescene") == null) {
            this.getView().setEnable(false, "changereason");
        }
        // Both dates are reset to the current time on every bind. Later, beforeDoOperation copies
        // startdate into bsed for most operations.
        this.getModel().setValue("bsed", new Date());//默认生效日期为当前日期
        this.getModel().setValue("startdate", new Date());//默认开始日期为当前日期
        Object orgObj = this.getModel().getValue("org");
        // With no org from the parent, the org of the current request context is used, so
        // setChangeScene below has an org to filter by.
        if (orgObj == null) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }

        // setChangeScene may set changescene, which fires propertyChanged and copies the scene's
        // operation. setChangeOperate runs afterwards, so a recognized operate_type overrides that
        // value.
        setChangeScene();
        setChangeOperate();
        this.getModel().setDataChanged(false);
    }

    /**
     * Locks the record only when the page entity is not haos_projectgroupchange itself. If locking
     * fails, the page drops to view status and shows the lock message.
     */
    public void afterLoadData(EventObject e) {
        if (!StringUtils.equals(this.getView().getEntityId(), "haos_projectgroupchange")) {
            BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();

            // 获取表单单据主键
            Object pkId = billShowParameter.getPkId();
            // 是否开启了意向锁
            if (MutexHelper.isOpenIntentLocks()) {
                StringBuilder errMsg = new StringBuilder();
                if (!requestIntentLock(pkId, errMsg)) {
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showTipNotification(errMsg.toString());
                }
            }
            // 未打开意向锁，申请锁
            else {
                // 锁出错时提示的错误信息
                StringBuilder errMsg = new StringBuilder();
                // User-reentrant pages turn strict mode off, so a repeat request by the same user
                // is not refused over a different session.
                boolean isStrict = true;
                // 是否严格锁，该值决定多次申请锁时是否判断会话（SessionID）
                if (billShowParameter.isEnableUserReentrant()) {
                    isStrict = false;
                }
                MainEntityType dataEntityType = this.getModel().getDataEntityType();
                // The cast assumes the main entity is a bill entity; the bill number is read from
                // its configured bill-number field.
                String billNo =
                        this.getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
                String billFormId = "haos_projectgroupchange";
                // The lock is registered against haos_projectgroupchange with the modify
                // operation, whatever entity the page shows. setPageCacheMutexInfo caches these
                // same keys.
                MutexLockInfo lockInfo =
                        new MutexLockInfo(String.valueOf(pkId), billNo, null, billFormId, "modify", isStrict, "default");
                boolean isSuccess = MutexHelper.require(lockInfo, errMsg);
                if (!isSuccess) {
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showTipNotification(errMsg.toString());
                } else {
                    // 操作成功，缓存相关信息
                    setPageCacheMutexInfo();
                }
            }
        }
    }

    /**
     * Returns true when MutexHelper hands back a non-blank intent key. A blank entity id or
     * primary key fails at once with a fixed message; otherwise MutexHelper fills errMsg.
     */
    private boolean requestIntentLock(Object pkId, StringBuilder errMsg) {
        boolean isSuccess = true;
        // 申请意向锁
        String entityId = this.getView().getEntityId();
        if (StringUtils.isNotBlank(entityId) && StringUtils.isNotBlank(pkId)) {
            final String intentKey = MutexHelper.requireIntent(this.getView(), entityId, String.valueOf(pkId), errMsg);
            isSuccess = StringUtils.isNotBlank(intentKey);
        } else {
            errMsg.append("apply for intent lock fail");
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Sets the scene only when none is set and org exists. It picks the one scene that is status
     * C, enabled, of the record's change type and visible to the org. Zero or several matches
     * leave the field for the user.
     */
    private void setChangeScene() {
        IDataModel model = this.getModel();
        if (model.getValue("org") == null) {
            return;
        }
        DynamicObject changeSence = model.getDataEntity().getDynamicObject("changescene");
        if (changeSence == null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_projchangescene");
            QFilter statusFilter = new QFilter("status", QCP.equals, "C");
            QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
            long changeTypeID = model.getDataEntity().getLong("changetype.id");
            QFilter changeTyeFilter = new QFilter("changetype", QCP.equals, changeTypeID);
            // The org id limits the scenes to those the base-data filter allows for that org.
            QFilter buFilter = BaseDataHelper.getBaseDataFilter("haos_projchangescene",
                    ((DynamicObject) model.getValue("org")).getLong("id"));
            DynamicObject[] changeSceneDyns = serviceHelper
                    .loadDynamicObjectArray(new QFilter[] {statusFilter, enableFilter, changeTyeFilter, buFilter});

            List<DynamicObject> changeLists =
                    Arrays.stream(changeSceneDyns).collect(Collectors.toList());
            // Exactly one match is needed, because with several scenes there is no way to choose
            // one automatically.
            if (changeLists != null && changeLists.size() == 1) {
                model.setValue("changescene", changeLists.get(0));
            }
        }
    }

    /**
     * Maps the operate_type page parameter to a change operation id; a type outside the five
     * listed leaves changeoperate unchanged.
     */
    public void setChangeOperate() {
        Object operateType = this.getView().getFormShowParameter().getCustomParam("operate_type");

        if ("coopreltype".equals(operateType.toString())) {
            getModel().setValue("changeoperate", 1050L);
        } else if ("changeparent".equals(operateType.toString())) {
            this.getModel().setValue("changeoperate", 1020L);
        } else if ("changeinfo".equals(operateType.toString())) {
            this.getModel().setValue("changeoperate", 1030L);
        } else if ("donothing_disable".equals(operateType.toString())) {
            getModel().setValue("changeoperate", 1040L);
        } else if ("addNew".equals(operateType.toString())) {
            getModel().setValue("changeoperate", 1010L);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Except for the listed operation keys, the effective date is set to the start date the
        // user entered, so the default from afterBindData does not persist.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        Set<String> exclude = Stream.of("donothing_save_rel", "donothing", "disable_donothing", "newentry", "deleteentry")
                .collect(Collectors.toSet());
        if (!exclude.contains(operateKey)) {
            this.getModel().setValue("bsed", this.getModel().getValue("startdate"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Acts only on a successful save, save-and-new or confirm of a parent or info change. The
        // parent tree is refreshed before attachments are synced.
        if (operationResult != null && operationResult.isSuccess() && ("donothing_save".equals(operateKey)
            || "donothing_saveandnew".equals(operateKey) || "donothing_confirmchangeparent".equals(operateKey)
            || "donothing_confirmchangeinfo".equals(operateKey))) {
            closeCurrentPageAfterSave(afterDoOperationEventArgs, operateKey);
            // getBoId picks the record whose attachments are written: the change bill itself for
            // saves, or its boid for confirms.
            saveAttachment(getBoId(operateKey));
        }
    }

    /**
     * Syncs base-info attachments to the change bill. The change bill's attachment numbers are
     * read before temporary uploads are saved, then both sets are loaded in full. Example: change
     * bill {A,B}, new upload C, base info {A,B,D}: C is created, A and B are updated, D is
     * deleted.
     */
    private void saveAttachment(Object pkId) {
        IPageCache cache = getView().getService(IPageCache.class);
        // The page cache holds the JSON of this page's temporary uploads under a key built from a
        // prefix and the page id.
        String cacheJsonString = cache.get("TampAttCache" + this.getView().getPageId());

        HRBaseServiceHelper attachmentHelper = new HRBaseServiceHelper("bos_attachment");
        DynamicObject[] oldAttachmentArr =
                getAttachmentByPkId(pkId, attachmentHelper, "haos_projectgroupchange", false);

        if (!StringUtils.isEmpty(cacheJsonString)) {
            String appId = this.getView().getFormShowParameter().getFormConfig().getAppId();
            Map<String, Object> attachmentInfo = (Map<String, Object>)SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            AttachmentServiceHelper.saveTempAttachments("haos_projectgroupchange", pkId, appId, attachmentInfo);
        }
        Set<String> oldAttachmentNUmber = Arrays.stream(oldAttachmentArr)
            .map(attachment -> attachment.getString("fnumber")).collect(Collectors.toSet());
        DynamicObject[] dynamicObjectBaseArr =
            getAttachmentByPkId(pkId, attachmentHelper, "haos_projectgroupchange", true);
        DynamicObject[] attachmentChangeArr =
            getAttachmentByPkId(pkId, attachmentHelper, "haos_projteambaseinfo", true);
        // Keyed by fnumber; Collectors.toMap throws IllegalStateException if two base-info
        // attachments share a number.
        Map<String, DynamicObject> attachmentChangeMap = Arrays.stream(attachmentChangeArr).collect(
            Collectors.toMap(attachment -> attachment.getString("fnumber"), attachment -> attachment));
        // 新附件保存
        newAndUpdateAttachment(pkId, attachmentHelper, oldAttachmentNUmber, dynamicObjectBaseArr, attachmentChangeMap);
        // 删除附件
        deleteAttachment(attachmentHelper, oldAttachmentNUmber, attachmentChangeMap);
    }

    /**
     * Save keys use the change bill's own primary key, and confirm keys use its boid field as a
     * long. Any other key throws, but afterDoOperation passes only these four.
     */
    private Object getBoId(String operateKey) {
        if ("donothing_save".equals(operateKey) || "donothing_saveandnew".equals(operateKey)) {
            return getModel().getDataEntity().getPkValue();
        } else if ("donothing_confirmchangeparent".equals(operateKey)
            || "donothing_confirmchangeinfo".equals(operateKey)) {
            return getModel().getDataEntity().getLong("boid");
        }
        throw new RuntimeException(String.format("operatekey no valid: %s", operateKey));
    }

    private void newAndUpdateAttachment(Object pkId, HRBaseServiceHelper attachmentHelper,
        Set<String> oldAttachmentNUmber, DynamicObject[] dynamicObjectBaseArr,
        Map<String, DynamicObject> attachmentChangeMap) {
        List<DynamicObject> newAttachmentList = Lists.newArrayListWithExpectedSize(dynamicObjectBaseArr.length);
        List<DynamicObject> updateAttachmentList = Lists.newArrayListWithExpectedSize(dynamicObjectBaseArr.length);

        // An id is reserved for every change-bill attachment, although only new ones use one;
        // index advances only when an attachment is created.
        long[] ids = ORM.create().genLongIds("bos_attachment", dynamicObjectBaseArr.length);
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjectBaseArr) {
            String number = dynamicObject.getString("fnumber");
            // 新附件 保存
            if (!oldAttachmentNUmber.contains(number)) {
                DynamicObject emptyDynamicObject = attachmentHelper.generateEmptyDynamicObject();
                // The copy takes all fields of the change-bill attachment, then gets a fresh id,
                // the target record, the base-info bill type and the current time as creation
                // time.
                HRDynamicObjectUtils.copy(dynamicObject, emptyDynamicObject);
                emptyDynamicObject.set("id", ids[index++]);
                emptyDynamicObject.set("finterid", pkId.toString());
                emptyDynamicObject.set("fbilltype", "haos_projteambaseinfo");
                emptyDynamicObject.set("fcreatetime", new Date());
                newAttachmentList.add(emptyDynamicObject);
            }
            // 新旧附件都有， 更新附件
            else {
                DynamicObject attachmentChange = attachmentChangeMap.get(number);
                // Only the keys from getAttachCopyKeys are copied, so the base row keeps its own
                // id, finterid and fbilltype.
                getAttachCopyKeys().forEach(propertyName -> attachmentChange.set(propertyName,
                    dynamicObject.get(propertyName)));
                updateAttachmentList.add(attachmentChange);
            }
        }
        if (!CollectionUtils.isEmpty(newAttachmentList)) {
            attachmentHelper.save(newAttachmentList.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(updateAttachmentList)) {
            attachmentHelper.update(updateAttachmentList.toArray(new DynamicObject[0]));
        }
    }

    private void deleteAttachment(HRBaseServiceHelper attachmentHelper, Set<String> oldAttachmentNUmber,
        Map<String, DynamicObject> attachmentChangeMap) {
        // A copy is taken because removeAll on the map's own key view would also remove map
        // entries.
        HashSet<String> attachmentKeySet = new HashSet<>(attachmentChangeMap.keySet());
        // What remains are base-info attachments whose numbers were not on the change bill before
        // the upload; these are deleted.
        attachmentKeySet.removeAll(oldAttachmentNUmber);
        if (!CollectionUtils.isEmpty(attachmentKeySet)) {
            Set<Long> deleteIds = Sets.newHashSetWithExpectedSize(attachmentKeySet.size());
            attachmentKeySet.forEach(number -> {
                DynamicObject deleteAttachment = attachmentChangeMap.get(number);
                if (deleteAttachment != null) {
                    deleteIds.add(deleteAttachment.getLong("id"));
                }
            });
            // The delete runs only when at least one number remains, so an empty in-filter is
            // never sent.
            QFilter filter = new QFilter("id", QCP.in, deleteIds);
            attachmentHelper.deleteByFilter(new QFilter[] {filter});
        }
    }

    /**
     * Finds attachments by bill type and record id, compared as a string. isLoad true returns full
     * objects for copying and updating; false queries only id and fnumber.
     */
    private DynamicObject[] getAttachmentByPkId(Object pkId, HRBaseServiceHelper attachmentHelper, String billType,
        boolean isLoad) {
        QFilter filter = new QFilter("fbilltype", QCP.equals, billType);
        filter.and("finterid", QCP.equals, pkId.toString());
        if (isLoad) {
            return attachmentHelper.loadDynamicObjectArray(new QFilter[] {filter});
        } else {
            return attachmentHelper.queryOriginalArray("id, fnumber", new QFilter[] {filter});
        }
    }

    /**
     * The seven attachment fields refreshed on an existing base-info attachment when its
     * change-bill counterpart is saved again.
     */
    private Set<String> getAttachCopyKeys() {
        Set<String> set = new HashSet<>(4);
        set.add("fattachmentname");
        set.add("fcreatetime");
        set.add("fmodifymen");
        set.add("faliasfilename");
        set.add("fmodifytime");
        set.add("fattachmentdes");
        set.add("fdescription");
        return set;
    }

    /**
     * Does not close the page: on success it marks the data unchanged, hides two panels and
     * refreshes the tree in the parent list view.
     */
    private void closeCurrentPageAfterSave(final AfterDoOperationEventArgs afterDoOperationEventArgs,
        final String operateKey) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            this.getModel().setDataChanged(false);
            getView().setVisible(false, "flexcooprelap", "operationcolumnap");
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                // 获取父视图树形列表
                ITreeListView treeListView = ((IListView)parentView).getTreeListView();
                ITreeModel treeModel = treeListView.getTreeModel();
                TreeView treeView = treeListView.getTreeView();
                String rootId = treeListView.getTreeModel().getRoot().getId();
                String currentNodeId = (String)treeModel.getCurrentNodeId();
                // Without a root or current node id there is no node to refresh, so it returns.
                if (HRStringUtils.isEmpty(rootId) || HRStringUtils.isEmpty(currentNodeId)) {
                    return;
                }
                // Depth limit passed to getTreeNode when searching from the root.
                int ORG_TREE_MAX_LEVEL = 20;
                TreeNode treeNode;
                // Plain saves refocus the node that was selected. Confirming a parent or info
                // change refocuses the root, since the edited node may have moved in the tree.
                if (!"donothing_confirmchangeparent".equals(operateKey)
                    && !"donothing_confirmchangeinfo".equals(operateKey)) {
                    treeModel.setCurrentNodeId(currentNodeId);
                    treeNode = treeListView.getTreeModel().getRoot().getTreeNode(currentNodeId, ORG_TREE_MAX_LEVEL);
                } else {
                    treeModel.setCurrentNodeId(rootId);
                    treeNode = treeListView.getTreeModel().getRoot().getTreeNode(rootId, ORG_TREE_MAX_LEVEL);
                }
                // getTreeNode returns null when the id is not found within the depth limit; then
                // nothing is updated or focused.
                if (treeNode != null) {
                    treeView.updateNode(treeNode);
                    treeView.focusNode(treeNode);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // 项目组协作关系类型
        if ("coopreltype".equals(propertyName)) {
            // 过滤掉对接部门类型
            QFilter filter = new QFilter("id", QCP.not_equals,1010L);
            DynamicObject adminOrgDyn = (DynamicObject) this.getModel().getValue("belongadminorg");
            QFilter qFilter = ProjectGroupBaseService.getInstance().getOrgTeamTypeFilter(adminOrgDyn, "haos_teamcoopreltype", "orgteamtype.fbasedataid", 1020L);
            filter.and(qFilter);
            listShowParameter.getListFilterParameter().setFilter(filter);
            // 直属上级
        } else if ("parentorg".equals(propertyName)) {
            // Parents are limited to the current version, team type 1010, and org type and
            // classification 1010 or 1020. These are the two classifications that parentOrgCasCode
            // handles.
            QFilter filter = new QFilter("iscurrentversion", "=", "1");
            filter.and("teamtype.id", "=", (long)1010);
            filter.and("orgtype.id", "in", new Long[] {(long)1010, (long)1020});
            filter.and("otclassify.id", "in", new Long[] {(long)1010, (long)1020});

            listShowParameter.getListFilterParameter().setFilter(filter);
            listShowParameter.setCaption(getPropertyDisplayName(propertyName));
            // 城市
        } else if ("city".equals(propertyName)) {
            // Cities are limited to the chosen country; with no country the list is unfiltered,
            // and afterF7Select then fills country from the picked city.
            DynamicObject country = (DynamicObject)this.getModel().getValue("country");
            if (country != null) {
                long countryId = country.getLong("id");
                QFilter listFilter = new QFilter("country", QCP.equals, countryId);
                listShowParameter.getListFilterParameter().setFilter(listFilter);
            }
            listShowParameter.setCaption(getPropertyDisplayName(propertyName));
            // 工作地点
        } else if ("workplace".equals(propertyName)) {
            // The city value from the model is used directly as the filter value for workplace.
            Object city = this.getModel().getValue("city");
            if (city != null) {
                QFilter filter = new QFilter("city", QCP.equals, city);
                listShowParameter.getListFilterParameter().setFilter(filter);
            }
            // 对接部门
        } else if ("cooporgteam".equals(propertyName)) {
            // Clears customHREntityNumber on this form's show parameter before opening. It then
            // switches the picker to haos_proteamcoopf7 with a permission item and a permission
            // filter built against parentorg.
            getView().getFormShowParameter().setCustomParam("customHREntityNumber", null);
            String coOpOrgTeam = ResManager.loadKDString("协作组织", "ProjectGroupMDEdit_1", "hrmp-haos-formplugin");
            listShowParameter.setCaption(coOpOrgTeam);
            listShowParameter.setFormId("haos_proteamcoopf7");
            listShowParameter.setPermissionItemId("47150e89000000ac");
            QFilter proTeamCoopOrgPermFilter = ProjectGroupBaseService.getInstance().getProTeamCoopOrgPermFilter("homs", "haos_projteambaseinfo", "parentorg");
            beforeF7SelectEvent.getCustomQFilters().add(proTeamCoopOrgPermFilter);
            // 变更场景
        } else if ("changescene".equals(propertyName)) {
            // Scenes are limited to the record's change type, the same rule setChangeScene uses.
            Long changeType = (Long)this.getModel().getDataEntity().getLong("changetype.id");
            QFilter filter = new QFilter("changetype", QCP.equals, changeType);
            listShowParameter.getListFilterParameter().setFilter(filter);
            // 变更原因
        } else if ("changereason".equals(propertyName)) {
            DynamicObject changeSceneDyn = (DynamicObject)this.getModel().getValue("changescene");
            if (Objects.nonNull(changeSceneDyn)) {
                // The allowed reasons are the entries of the chosen scene's changereason
                // collection, taken by their base-data ids.
                Set<Long> changeReasonSet =
                        changeSceneDyn.getDynamicObjectCollection("changereason").stream()
                                .map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
                QFilter changeReasonFilter = new QFilter("id", QCP.in, changeReasonSet);
                beforeF7SelectEvent.getCustomQFilters().add(changeReasonFilter);
            } else {
                // With no scene the same id-in filter is built with null in place of a set.
                QFilter changeReasonFilter = new QFilter("id", QCP.in, null);
                beforeF7SelectEvent.getCustomQFilters().add(changeReasonFilter);
            }
            // 上级项目组
        } else if ("parentprojectteam".equals(propertyName)) {
            // Excludes records sharing this record's boid, so a project group cannot pick itself
            // as its parent team.
            Long boId = (Long)this.getModel().getDataEntity().getLong("boid");
            QFilter filter = new QFilter("boid", QCP.not_equals, boId);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Object source = afterF7SelectEvent.getSource();
        IDataModel model = this.getModel();
        // 项目组类型 国家带出
        if (source instanceof BasedataEdit && "city".equals(((BasedataEdit)source).getFieldKey())
            && model.getValue("country") == null) {
            ListSelectedRow listSelectedRow = afterF7SelectEvent.getListSelectedRow();
            if (listSelectedRow != null) {
                // 获取国家
                Object cityId = listSelectedRow.getPrimaryKeyValue();
                HRBaseServiceHelper adminDivisionHelper = new HRBaseServiceHelper("bd_admindivision");
                QFilter idFilter = new QFilter("id", QCP.equals, cityId);
                // The picked city's primary key is looked up in bd_admindivision, and only its
                // country is read.
                DynamicObject cityInfo = adminDivisionHelper.queryOriginalOne("country", idFilter);
                model.setValue("country", cityInfo.get("country"));
            }
        }
    }

    private String getPropertyDisplayName(String propertyName) {
        // Returns the localized display name from the entity metadata; the cast assumes the
        // property exists on the entity.
        IDataEntityType dataEntityType = this.getModel().getDataEntity().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        return ((IDataEntityProperty) properties.get(propertyName)).getDisplayName().getLocaleValue();
    }

    private void setPageCacheMutexInfo() {
        // Records in the page cache the lock taken in afterLoadData: object id, entity
        // haos_projectgroupchange and operation modify. These match the values passed to
        // MutexLockInfo.
        getPageCache().put("MUTEX_TRANSFER_COMPLETE", "true");
        getPageCache().put("MUTEX_OBJ_ID", getModel().getDataEntity(true).getPkValue().toString());
        getPageCache().put("MUTEX_ENTITY_KEY", "haos_projectgroupchange");
        getPageCache().put("MUTEX_OPER_KEY", "modify");
    }
}
