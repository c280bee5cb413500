/*
 * Fills the structure entry on an administrative organization's detail page. Each row is an
 * organization structure that the current user may see and in which the organization, given by the
 * boid custom parameter, has a record effective at the search date. A row holds the structure id,
 * the parent organization and the names along the path above the organization. These come from two
 * in-memory maps, one from structure project id to the organization's structure record and one
 * from structure number to administrative organization. When no row results, the structure panel
 * on the parent page is hidden.
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 行政组织详情：所在组织结构分录
 */
public class AdminorgDetailStructEntryPlugin extends HRDataBaseEdit {

    private static Log logger = LogFactory.getLog(AdminorgDetailStructEntryPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setStructProjectEntry();
    }

    /**
     * 根据选中的管理组织BoID，带入该管理组织所在组织结构；
     */
    private void setStructProjectEntry() {
        // 获取当前登录人和视图
        Long userId = RequestContext.get().getCurrUserId();
        Object boIdOb = this.getView().getFormShowParameter().getCustomParams().get("boid");
        // The boid must arrive as a String parameter; when it is missing, parseLong receives null
        // and throws.
        long boId = Long.parseLong((String)boIdOb);
        // 权限控制，取当前用户可见的组织结构
        AuthorizedStructResult permResult = (AuthorizedStructResult)HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSBizDataPermissionService", "getUserStructProjectsF7", new Object[] {userId, "homs",
                "haos_adminorgdetail", "47150e89000000ac", "boid", null});
        // The structures are the outer list for the rows, so the entry keeps the order in which
        // the repository returns them.
        DynamicObject[] structArr;
        // 有全部结构权限
        if (permResult.isHasAllStruct()) {
            // 查询所有组织结构
            structArr = StructProjectRepository.getInstance().queryAllStructArrBySyncorg();
        } else {
            // 有部分组织结构权限
            structArr = StructProjectRepository.getInstance().queryAllStructArrBySyncorg(permResult.getAuthorizedStructs(),
                "id,parentorg.id,parentorg.structnumber,parentorg.sourcevid");
        }

        if (structArr.length > 0) {
            Map<Long, DynamicObject> orgStructMap = Maps.newHashMapWithExpectedSize(16);
            Set<String> orgStructNumberSet = Sets.newHashSet();
            // 查找所有历史有效的组织结构的信息
            DynamicObject[] orgStructDyArr = AdminOrgStructRepository.getInstance().queryHisEffStructInfoByOrgId(
                "id,parentorg,structproject,structlongnumber", boId, getSearchDate());
            // Here the panel is hidden on this view; the loop below then finds no rows, so the
            // empty branch further down also hides it on the parent page.
            if(orgStructDyArr.length==0){
                //如果当前没有组织结构，则不显示该项信息，并且刷新一下视图解决，该项信息未隐藏的问题
                getView().setVisible(false,new String[] {"structproject_flex"});
                getView().sendFormAction(getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()));
            }
            for (DynamicObject orgStructDy : orgStructDyArr) {
                // Keyed by structure project id; if the organization has several records in one
                // structure, the last one returned wins.
                orgStructMap.put(orgStructDy.getLong("structproject.id"), orgStructDy);
                String structLongNumber = orgStructDy.getString("structlongnumber");
                if (HRStringUtils.isNotEmpty(structLongNumber)) {
                    // The long number joins the structure number of each level with '!', and every
                    // level is collected so one query fetches all ancestor names. Example:
                    // "01!0102!010203" adds 01, 0102 and 010203.
                    String[] structNumberArr = structLongNumber.split("!");
                    Arrays.asList(structNumberArr).stream().forEach(structNumber -> orgStructNumberSet.add(structNumber));
                }
            }
            // 查出对应的管理组织名称
            String selectField = "id, name, number, boid, enable, structnumber,isvirtualorg";
            DynamicObject[] adminOrgInfoArr =
                AdOrgRepository.getInstance().queryOriginalByStructNumber(selectField, orgStructNumberSet);
            // If two returned organizations share a structnumber, toMap throws
            // IllegalStateException.
            Map<String, DynamicObject> adminOrgDynMap = Arrays.stream(adminOrgInfoArr)
                .collect(Collectors.toMap(adminOrgInfo -> adminOrgInfo.getString("structnumber"), adminOrgInfo -> adminOrgInfo));
            // 给从表赋值；
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // The rows are gathered in a TableValueSetter and created in one batch between
            // beginInit and endInit; the entry is refreshed after endInit so the page shows them.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("struct_project", new Object[0]);
            vs.addField("struct_parent_org", new Object[0]);
            vs.addField("struct_long_name", new Object[0]);
            for (int i = 0; i < structArr.length; i++) {
                DynamicObject structDy = structArr[i];
                // Only structures that are both authorized and hold a record for this organization
                // produce a row.
                if (orgStructMap.containsKey(structDy.getLong("id"))) {
                    vs.addRow(new Object[] {structDy.getLong("id"), getParentIdByStruct(structDy.getLong("id"), orgStructMap),
                        getStructLongNameByStruct(structDy.getLong("id"), orgStructMap, adminOrgDynMap)});
                }
            }

            // endInit is still called when there are no rows, so the model leaves init mode; the
            // panel is then hidden on the parent page and the parent receives the update.
            if (vs.getCount() == 0) {
                model.endInit();
                this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()).setVisible(false, new String[] {"structproject_flex"});
                getView().sendFormAction(getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()));
            } else {
                model.batchCreateNewEntryRow("struct_project_entry", vs);
                model.endInit();
                this.getView().updateView("struct_project_entry");
            }

        } else {
          //如果当前没有组织结构，则不显示该项信息，并且刷新一下视图解决，该项信息未隐藏的问题
            this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()).setVisible(false, new String[] {"structproject_flex"});
            getView().sendFormAction(getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()));
        }
    }

    /**
     * 根据历史有效的组织信息，从对应的组织结构中取父组织
     */
    private Long getParentIdByStruct(Long structId, Map<Long, DynamicObject> orgStructMap) {
        // Returns the id of the parentorg reference on the organization's record in that
        // structure, or null when the structure has no record for it.
        if (orgStructMap.containsKey(structId)) {
            DynamicObject structInfoDy = orgStructMap.get(structId);
            return HRDyObjectPropUtil.getId(structInfoDy.getDynamicObject("parentorg"));
        }
        return null;
    }

    /**
     * 根据历史有效的组织信息，从对应的组织结构中取上级组织的全路径名称（不含组织自身）
     */
    private String getStructLongNameByStruct(Long structId, Map<Long, DynamicObject> orgStructMap,
        Map<String, DynamicObject> adminOrgDynMap) {
        if (orgStructMap.containsKey(structId)) {
            DynamicObject structInfoDy = orgStructMap.get(structId);
            String structLongNumber = structInfoDy.getString("structlongnumber");
            if (HRStringUtils.isEmpty(structLongNumber)) {
                return "";
            }
            // The last segment is the organization itself and is skipped. Example: A!B!C with
            // names Group and Dept for A and B and separator "/" builds "/Group/Dept", then the
            // leading separator is cut to give "Group/Dept"; a level with no matching organization
            // is left out.
            String[] structnumberArr = structLongNumber.split("!");
            StringBuilder structLongNameBuilder = new StringBuilder();
            String nameSeparator = HaosOrgUnitServiceHelper.getFullNameSep();
            for (int i = 0; i < structnumberArr.length - 1; i++) {
                String structnumber = structnumberArr[i];
                DynamicObject adminorgDy = adminOrgDynMap.get(structnumber);
                if (adminorgDy != null) {
                    structLongNameBuilder.append(nameSeparator).append(adminorgDy.getString("name"));
                }
            }
            if (HRStringUtils.isNotEmpty(structLongNameBuilder.toString())) {
                return structLongNameBuilder.substring(nameSeparator.length());
            }
        }
        return "";
    }

    private Date getSearchDate() {
        // 取父页面传入的查询日期，默认当前时间
        Object searchDateOb = this.getView().getFormShowParameter().getCustomParams().get("searchdate");
        Date searchDate = new Date();
        // A String value is parsed with HRDateTimeUtils.parseDate and any other value is cast to
        // Date; a parse failure is logged and the current moment is kept.
        if (null != searchDateOb) {
            try {
                if (searchDateOb instanceof String) {
                    searchDate = HRDateTimeUtils.parseDate((String)searchDateOb);
                } else {
                    searchDate = (Date)searchDateOb;
                }
            } catch (ParseException parseException) {
                logger.error(parseException);
            }
        }
        return searchDate;
    }
}
