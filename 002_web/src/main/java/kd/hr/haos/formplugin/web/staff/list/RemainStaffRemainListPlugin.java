/*
 * Backs a list of the organisations under one staff (编制) record, with each row's quota, remaining
 * and occupied counts. The staff id comes from the form's "staff" custom parameter. preOpenForm
 * loads that staff record into staffBO and builds the caption, and later calls reuse it through
 * getStaffBO. Before each page is packaged, the org long names and the occupancy counts for that
 * page's rows are each fetched in one batch and written onto the rows; packageData then reads the
 * names back from idVsLongName. Operations are cancelled while the staff record is not enabled.
 */
package kd.hr.haos.formplugin.web.staff.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.bean.OccupyStaffResult;
import kd.hr.haos.business.service.staff.bean.RemainStaffBO;
import kd.hr.haos.business.service.staff.bean.StaffCycle;
import kd.hr.haos.business.service.staff.bean.StaffCycleEnum;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @apiNote: 剩余编制中-组织维度-剩余编制预览列表
 */
public class RemainStaffRemainListPlugin extends HRDataBaseList {
    /**
     * Filled lazily by getStaffBO from the staff record: id, modify time, staff cycle, org, year
     * and name.
     */
    private RemainStaffBO staffBO;

    /**
     * 组织长名
     */
    private Map<Long, String> idVsLongName;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // setCaption always calls initStaffBO, so staffBO is set before any later list event uses
        // it.
        this.setCaption(e.getFormShowParameter());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The list rows come from a provider built around the staff BO rather than the default
        // provider.
        args.setListDataProvider(new RemainStaffRemainDataProvider(this.getStaffBO()));
    }

    @Override
    public void setFilter(SetFilterEvent e){
        // Only rows that belong to the current staff record are listed.
        e.getQFilters().add(new QFilter("staff", "=", this.getStaffBO().getStaffId()));

            // Rows whose control strategy is "4" are dropped, and only the effecting history
            // version of each row is kept.
            QFilter qFilter = new QFilter("controlstrategy", "!=", "4");
            QFilter qFilter2 = new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.EFFECTING.getStatus()});
            e.getQFilters().add(qFilter);
            e.getQFilters().add(qFilter2);

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        this.timeLogger.check("beforePackageData");
        // Collecting into a set removes duplicates, so an org that appears on several rows is
        // looked up once.
        Set<Long> orgIdSet = event.getPageData().stream().map(dy -> dy.getLong("adminorg.id"))
                .collect(Collectors.toSet());

        // Long names are taken as of the staff record's modify time. The map is replaced for every
        // page, so packageData only finds orgs from the current page.
        this.idVsLongName = OrgBatchBillHelper.getOrgLongNameByFid(orgIdSet, this.getStaffBO().getModifyTime(),null);
        this.timeLogger.check("getOrgLongNameByFid");
        setStaffCountValue(event.getPageData());
        this.timeLogger.check("queryUseStaffInfo");
    }


    private void setStaffCountValue(DynamicObjectCollection pageData) {
        // An empty page skips the occupancy service call.
        if (pageData.size() == 0) {
            return;
        }
        IStaffOccupyService iStaffOccupyService = new StaffOccupyServiceImpl();
        // One call per page returns two maps keyed by org boid, one for duty staffing and one for
        // use staffing.
        OccupyStaffResult occupyStaffResult = iStaffOccupyService.queryUseAndDutyStaffInfo(getStaffBO().getModifyTime(), getStaffBO().getStaffId(), getStaffBO().getYear());

        // The fallback map sets staffcount, remaincount and occupycount to 0 for rows whose org or
        // staff type has no data.
        Map<String,Object> defaultMap = new HashMap<>();
        defaultMap.put("staffNum",0);
        defaultMap.put("remainStaffNum",0);
        defaultMap.put("occupycount",0);
        /* 设置界面上的值 */
        for (DynamicObject pageDatum : pageData) {
            Map<String,Object> countMap = defaultMap;
            String orgBo = pageDatum.getString("adminorg.boid");
            // Staff type "1" reads the duty map and "2" reads the use map. Any other type keeps
            // the zero fallback.
            if (HRStringUtils.equals(pageDatum.getString("stafftype"), "1")) {
                countMap = occupyStaffResult.getDutyOrgMap().getOrDefault(orgBo,defaultMap);
            } else if (HRStringUtils.equals(pageDatum.getString("stafftype"), "2")) {
                countMap = occupyStaffResult.getUseOrgMap().getOrDefault(orgBo,defaultMap);
            }
            pageDatum.set("staffcount", countMap.get("staffNum"));
            pageDatum.set("remaincount", countMap.get("remainStaffNum"));
            // Occupied = held + in-transit held + in-transit released; for example 3 + 1 + 2 gives
            // 6. A missing key counts as 0, and each present value must be an Integer for the
            // casts.
            pageDatum.set("occupycount", (int)countMap.getOrDefault("holdStaff",0) + (int)countMap.getOrDefault("inTranHoldStaff",0) + (int)countMap.getOrDefault("inTranReleaseStaff",0));
            pageDatum.set("intranentrystaffcount", countMap.getOrDefault("entryInTransit",0));
            pageDatum.set("intraninstaffcount", countMap.getOrDefault("transferInTransit",0));
            pageDatum.set("intranoutstaffcount", countMap.getOrDefault("transferOutTransit",0));
            pageDatum.set("intrandepartstaffcount", countMap.getOrDefault("departInTransit",0));
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)event.getSource();
        // This column is filled from the row's adminorg.id through the map built in
        // beforePackageData. An id that is not in the map shows an empty string.
        if("parentorglongname".equals(columnDesc.getFieldKey())) {
            long parentOrgBo = event.getRowData().getLong("adminorg.id");
            event.setFormatValue(this.getParentOrgLongName(parentOrgBo));
        }

    }

    /**
     * staffBO is built on first use and reused afterwards.
     */
    private RemainStaffBO getStaffBO() {
        if (this.staffBO == null) {
            long staffId = this.getStaffId(this.getView().getFormShowParameter());
            this.initStaffBO(staffId);
        }

        return this.staffBO;
    }

    private long getStaffId(FormShowParameter formShowParameter) {
        // The "staff" custom parameter must be present and numeric. Otherwise toString or
        // parseLong throws.
        return Long.parseLong(formShowParameter.getCustomParam("staff").toString());
    }


    private void initStaffBO(long staffId) {
        DynamicObject staffDy = StaffRepository.getInstance().queryStaffById("id, modifytime, staffcycle.id, org.id, year, name", staffId);
        RemainStaffBO remainStaffBO = new RemainStaffBO();
        remainStaffBO.setStaffId(staffDy.getLong("id"));
        remainStaffBO.setModifyTime(staffDy.getDate("modifytime"));
        // 通过编制周期生成时间穿梭工具
        remainStaffBO.setStaffCycle(StaffCycle.createWithToday(StaffCycleEnum.getInstance(staffDy.getLong("staffcycle.id"))));
        remainStaffBO.setOrgId(staffDy.getLong("org.id"));
        remainStaffBO.setYear(staffDy.getDate("year"));
        remainStaffBO.setName(staffDy.getString("name"));
        this.staffBO = remainStaffBO;
    }



    private String getParentOrgLongName(long orgBo) {
        return this.idVsLongName.getOrDefault(orgBo, "");
    }


    private void setCaption(FormShowParameter formShowParameter) {
        long staffId = this.getStaffId(formShowParameter);
        this.initStaffBO(staffId);
        // The %s placeholder takes the staff name, giving a caption of the form "<name>-当前编制使用情况".
        String multiLangStr = ResManager.loadKDString("%s-当前编制使用情况", "RemainStaffRemainListPlugin_1", "hrmp-haos-formplugin", new Object[0]);
        formShowParameter.setCaption(String.format(multiLangStr, this.getStaffBO().getName()));
    }

    /**
     * Records timing checkpoints in beforePackageData.
     */
    private TimeLogger timeLogger = TimeLogger.create();


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The staff record is reloaded on every operation, so its current enable state is checked,
        // not the one cached in staffBO.
        DynamicObject staffDyn = StaffRepository.getInstance().loadDynamicObject(this.getStaffBO().getStaffId());
        // Any enable value other than "1" cancels every operation. Only refresh and exportlist
        // also show a tip.
        if (!HRStringUtils.equals(staffDyn.getString("enable"), "1")) {
            args.setCancel(true);
            String msg = "";
            if (HRStringUtils.equals("refresh", operateKey)) {
                msg = ResManager.loadKDString("未启用的编制信息不能查询使用情况", "RemainStaffRemainListPlugin_0", "hrmp-haos-formplugin", new Object[0]);
            }

            if (HRStringUtils.equals("exportlist", operateKey)) {
                msg = ResManager.loadKDString("未启用的编制信息不能引出数据", "RemainStaffRemainListPlugin_2", "hrmp-haos-formplugin", new Object[0]);
            }

            if (HRStringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
            }
        } else if ("refresh".equals(operateKey)) {
            this.getPageCache().getAll().clear();
        }
    }
}
