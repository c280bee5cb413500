/*
 * Repository operations for custom roles and person-role relations. It builds filters scoped to
 * one structure project, fills the view entry grid, turns add-role templates into new role
 * objects, and copies header and entry fields into new relation objects. The set* methods write
 * into the object the caller passes and return it, so they can be chained. New versions are saved
 * through saveOrEditHisData and the history controller, while discardBoData marks all versions of
 * a business object as discarded with a direct update.
 */
package kd.hr.haos.business.domain.repository.custroleemp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 自定义角色（haos_customorole）与人员角色关系（haos_cusempposorgrel）仓储；调用方通过 getInstance 共用一个实例。
 * <p>
 * 人员角色关系表头为人员（datasource 为 true 时企业内员工 depemp，否则外部人员 outperson）与姓名 name，
 * 分录 entryentity 每行为一项任职：enorgteam、encustomorole、enischarge、enstartdate、ensysenddate、
 * endescription、enindex，保存时每行成为一条关系（orgteam、customorole、ischarge、startdate、sysenddate、
 * description、index）。两者都是历史模型数据，经 saveOrEditHisData 保存新版本，经 discardBoData 作废。
 */
public class CustRoleEmpRepository {

    /** 作废的数据状态（不是暂存 0、生效 1、失效 2 中的任何一个） */
    public static final String DISCARDED_DATA_STATUS = "-1";

    /** 查看界面的分录 */
    private static final String VIEW_ENTRY = "entryentity";

    /** 分录字段 -> 关系字段 */
    private static final String[][] ENTRY_FIELD_MAP = {
        {"enorgteam", "orgteam"},
        {"encustomorole", "customorole"},
        {"enischarge", "ischarge"},
        {"enstartdate", "startdate"},
        {"ensysenddate", "sysenddate"},
        {"endescription", "description"},
        {"enindex", "index"}
    };

    /**
     * Used only to read a project's org ids in getFilterByStructProject.
     */
    private final HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_customotstruct");

    /**
     * Used only to create empty role objects in getCustRoleTargetData.
     */
    private final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("haos_customorole");

    private static class Instance {
        private static final CustRoleEmpRepository INSTANCE = new CustRoleEmpRepository();
    }

    public static CustRoleEmpRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * 限定到架构方案下组织的条件：key（如 "id"、"orgteam.id"）在方案的组织架构（有效的当前版本）的组织中
     */
    public QFilter getFilterByStructProject(long structProjectId, String key) {
        // A two-step filter: the project's org ids are read from the struct table first, and then
        // an in-condition on key is built from them.
        QFilter filter = new QFilter("structproject", QCP.equals, structProjectId)
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        Set<Long> orgTeamIds = structHelper.queryOriginalCollection("orgteam.id", new QFilter[] {filter}).stream()
                .map(row -> row.getLong("orgteam.id")).collect(Collectors.toSet());
        // A project with no current valid structure rows gives an in-condition over an empty set.
        return new QFilter(key, QCP.in, orgTeamIds);
    }

    /**
     * 把数据逐条写成查看界面分录 entryentity 的行（先清空分录）
     *
     * @param dys      数据，可为 null
     * @param view     查看界面
     * @param fieldKey 数据字段 -> 分录字段
     */
    public void viewEntryRow(DynamicObject[] dys, IFormView view, Map<String, String> fieldKey) {
        IDataModel model = view.getModel();
        // The entry is cleared first, so old rows disappear even when dys is null or empty, and
        // the view is refreshed at the end in both cases.
        model.deleteEntryData(VIEW_ENTRY);
        if (dys != null && dys.length > 0) {
            // All row creation and setValue calls sit between beginInit and endInit.
            model.beginInit();
            // rows[i] is the index of the row created for dys[i], so data and grid rows stay
            // aligned by position.
            int[] rows = model.batchCreateNewEntryRow(VIEW_ENTRY, dys.length);
            for (int i = 0; i < dys.length; i++) {
                for (Map.Entry<String, String> entry : fieldKey.entrySet()) {
                    // Each map entry copies one data field (the key) into one entry field (the
                    // value). Entry fields not in fieldKey stay blank.
                    model.setValue(entry.getValue(), dys[i].get(entry.getKey()), rows[i]);
                }
            }
            model.endInit();
        }
        view.updateView(VIEW_ENTRY);
    }

    /**
     * 把“新增哪些组织拥有新角色”的数据（haos_addhasrole）逐条转为新的自定义角色：复制除 id、boid、
     * iscurrentversion 外的字段（含组织 orgteam），sourcetpl 指向原数据，bsed 为当前时间
     */
    public List<DynamicObject> getCustRoleTargetData(DynamicObject[] dys) {
        // dys must not be null, because dys.length is read first.
        List<DynamicObject> targets = new ArrayList<>(dys.length);
        // Leaving out id, boid and iscurrentversion means each target starts as a new business
        // object instead of taking the template's identity.
        Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "boid", "iscurrentversion"));
        for (DynamicObject dy : dys) {
            DynamicObject target = roleHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dy, target, ignoreKeys);
            // sourcetpl holds the template's primary key, linking each new role back to the row it
            // came from.
            target.set("sourcetpl", dy.getPkValue());
            // bsed is set to the moment of conversion, time of day included, and is the same for
            // no caller-chosen date.
            target.set("bsed", new Date());
            targets.add(target);
        }
        return targets;
    }

    /**
     * 经历史模型保存数据的新版本：有 boid（或已存 id）的数据变更该业务对象，否则新增
     */
    public void saveOrEditHisData(DynamicObject[] dys, String entityNumber) {
        // Null or empty input returns without calling the history controller.
        if (dys == null || dys.length == 0) {
            return;
        }
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        // Every row goes to the history controller in one SAVE_VERSION call for the given entity.
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setEntityNumber(entityNumber);
        hisVersionParamBo.setAtomicTrans(true);
        hisVersionParamBo.setHisDyns(dys);
        HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
    }

    /**
     * 作废数据所属业务对象（boid，没有时取 id）的全部版本：数据状态改为作废
     */
    public void discardBoData(DynamicObject[] dys, String entityNumber) {
        if (dys == null || dys.length == 0) {
            return;
        }
        // Each row maps to its business object id, with id used when boid is 0. For example, rows
        // {id 11, boid 10} and {id 10, boid 0} both give 10, and the set holds it once.
        Set<Long> boIds = Arrays.stream(dys)
                .map(dy -> dy.getLong("boid") != 0L ? dy.getLong("boid") : dy.getLong("id"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Matching either boid or id picks up every version of the object, including the row whose
        // own id is the boid.
        QFilter filter = new QFilter("boid", QCP.in, boIds).or(new QFilter("id", QCP.in, boIds));
        // Entity objects are loaded rather than flat rows, and these are passed to update below.
        // Finding no versions ends the method without an update.
        DynamicObject[] versions = helper.loadDynamicObjectArray(new QFilter[] {filter});
        if (versions == null || versions.length == 0) {
            return;
        }
        for (DynamicObject version : versions) {
            // Versions are kept and only their status changes to "-1", so the history stays in the
            // table.
            version.set("datastatus", DISCARDED_DATA_STATUS);
        }
        helper.update(versions);
    }

    /**
     * 新关系取原关系的表头字段（不含 id、boid、iscurrentversion 与分录）
     */
    public DynamicObject setCustRelDy(DynamicObject sourceDy, DynamicObject newDy) {
        // entryentity is ignored as well, so job rows reach a relation only through setCollDy,
        // which gives one relation per entry row.
        Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "boid", "iscurrentversion", "entryentity"));
        HRDynamicObjectUtils.copy(sourceDy, newDy, ignoreKeys);
        return newDy;
    }

    /**
     * 关系取编辑后数据的姓名 name，及其生效日期 bsed（有时）
     */
    public DynamicObject setCustRelDyName(DynamicObject sourceDy, DynamicObject newDy) {
        Object name = sourceDy.get("name");
        // A LocaleString name is passed through LocaleString.fromMap before it is set. Any other
        // value, null included, is set unchanged.
        newDy.set("name", name instanceof LocaleString ? LocaleString.fromMap((LocaleString) name) : name);
        // When bsed is empty, newDy keeps whatever bsed it already had.
        if (sourceDy.getDate("bsed") != null) {
            newDy.set("bsed", sourceDy.getDate("bsed"));
        }
        return newDy;
    }

    /**
     * 关系取分录行的任职字段（enorgteam -> orgteam 等）
     */
    public DynamicObject setCollDy(DynamicObject newDy, DynamicObject collDy) {
        for (String[] fields : ENTRY_FIELD_MAP) {
            // fields[0] is the entry field read from collDy and fields[1] is the relation field
            // written. For example, enischarge in the row becomes ischarge on newDy.
            newDy.set(fields[1], collDy.get(fields[0]));
        }
        return newDy;
    }
}
