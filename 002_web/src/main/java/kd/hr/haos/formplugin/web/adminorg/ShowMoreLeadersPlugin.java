/*
 * Fills a pop-up entry grid with the leaders passed in as a JSON array in the moreap custom
 * parameter, one row per person, and lets the user reveal masked values row by row. On binding,
 * the array is parsed and rows for the same person are merged. The privacy center then masks name,
 * number, position type and position where configured, and the rows are written in reverse order.
 * The view control is hidden when nothing is masked. A click reparses moreap, merges again and
 * writes the unmasked values for the focused row, so the row-to-person mapping depends on both
 * passes producing the same list order.
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgQueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 多个负责人显示弹窗插件
 * */
public class ShowMoreLeadersPlugin extends HRDataBaseEdit {

    private static final String LEADER_LIST = "leaderlist";
    private static final String MORE_AP = "moreap";
    private static final String CLICK_VIEW = "click_view";
    private static final String HEAD_SCULPTURE = "headsculpture";
    private static final String PERSON_NAME = "personname";
    private static final String PERSON_NUMBER = "personnumber";
    private static final String POS_TYPE = "postype";
    private static final String POS_NAME = "posname";
    /**
     * POSTION is the key in the incoming maps, while POS_NAME is the grid field the position text
     * is written to.
     */
    private static final String POSTION = "position";
    private static final String DEPARTMENT = "department";
    private static final String ADMIN_ORG_NAME = "adminorg.name";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //找到人员负责人信息
        String moreap = (String) formShowParameter.getCustomParam(MORE_AP);
        //转换为集合
        List<Map> lists = JSON.parseArray(moreap, Map.class);
        //给负责人合并职务类别、职务
        List<Object> personList = mergePersonList(lists);
        //判断负责人信息是否脱敏
        boolean checkDesensitize = checkDesensitize(personList);
        // The view control is only useful when at least one field was masked, so it is hidden
        // otherwise.
        if (!checkDesensitize) {
            this.getView().setVisible(false, new String[]{CLICK_VIEW});
        }
        //设置列表信息
        setPersonToLeaderList(personList);
    }

    /**
     * 设置负责人列表信息
     */
    private void setPersonToLeaderList(List personList) {
        // Rows are collected in a TableValueSetter and created in one batch between beginInit and
        // endInit, then the grid is refreshed.
        TableValueSetter vs = new TableValueSetter(new String[]{});
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        //添加字段
        vs.addField(HEAD_SCULPTURE);
        vs.addField(PERSON_NAME);
        vs.addField(PERSON_NUMBER);
        vs.addField(DEPARTMENT);
        vs.addField(POS_NAME);
        vs.addField(POS_TYPE);
        // Walks the merged list backwards, so grid row i holds element size-1-i; clickRowView
        // relies on this same mapping. Name and number come from the map keys name and number, and
        // the department text comes from adminorg.name.
        for (int i = personList.size() - 1; i >= 0; i--) {
            Map<String, Object> map = (Map) personList.get(i);
            //添加行数据
            vs.addRow(new Object[]{map.get(HEAD_SCULPTURE), map.get("name"), map.get("number"), map.get(ADMIN_ORG_NAME), map.get(POSTION), map.get(POS_TYPE)});
        }
        model.batchCreateNewEntryRow(LEADER_LIST, vs);
        model.endInit();
        this.getView().updateView(LEADER_LIST);
    }

    /**
     * 同一个人的职务和任职类型合并
     */
    private List<Object> mergePersonList(List<Map> personList) {
        // Keyed by the person value as a string, so several appointments of one person collapse
        // into the first map seen, which is changed in place.
        Map<String, Object> perListMap = new HashMap<>();
        for (Map<String, Object> map : personList) {
            String personId = String.valueOf(map.get("person"));
            if (perListMap.containsKey(personId)) {
                Map<String, Object> mergeMap = (Map<String, Object>) perListMap.get(personId);
                String postype = (String) mergeMap.get(POS_TYPE);
                String postype1 = (String) map.get(POS_TYPE);
                // Differing position types for one person are blanked. Example: types A then B
                // give an empty type, and a later A still compares unequal to that empty value, so
                // it stays empty.
                if (!HRStringUtils.equals(postype1, postype)) {
                    mergeMap.put(POS_TYPE, "");
                }
                String position = (String) mergeMap.get(POSTION);
                String position1 = (String) map.get(POSTION);
                //合并职务
                if (HRStringUtils.isNotEmpty(position)) {
                    position = position + "、" + position1;
                } else {
                    position = position1;
                }
                mergeMap.put(POSTION, position);
            } else {
                perListMap.put(personId, map);
            }
        }
        // The result follows the HashMap's iteration order, not the order of the JSON array.
        return perListMap.values().stream().collect(Collectors.toList());
    }

    /**
     * 判断人员信息是否脱敏
     *
     * @param personList
     * @return
     */
    private boolean checkDesensitize(List personList) {
        boolean desensitizeStatus = false;
        // Each flag asks the privacy center whether a field is masked in list scenes for the
        // current language. If any one of them is set, the method returns true.
        boolean namePrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_person", "name", Lang.get().toString(), "LIST", null);
        boolean personnumberPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_person", "number", Lang.get().toString(), "LIST", null);
        boolean postypePrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_depemp", "postype", Lang.get().toString(), "LIST", null);
        boolean positionPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_depemp", "position", Lang.get().toString(), "LIST", null);
        if (namePrivacy || personnumberPrivacy || postypePrivacy || positionPrivacy) {
            desensitizeStatus = true;
        }
        // Masks values inside the merged maps themselves, so the grid shows masked text. The
        // originals are recovered only by parsing moreap again in clickRowView.
        for (int i = 0; i < personList.size(); i++) {
            Map<String, Object> map = (Map) personList.get(i);
            if (namePrivacy) {
                String personName = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_person", "name", Lang.get().toString(), "LIST", null, map.get("name"));
                map.put("name", personName);
            }
            if (personnumberPrivacy) {
                String personNumber = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_person", "number", Lang.get().toString(), "LIST", null, map.get("number"));
                map.put("number", personNumber);
            }
            if (postypePrivacy) {
                String posType = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_depemp", "postype", Lang.get().toString(), "LIST", null, map.get("postype"));
                map.put("postype", posType);
            }
            if (positionPrivacy) {
                String posName = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_depemp", "position", Lang.get().toString(), "LIST", null, map.get("position"));
                map.put("position", posName);
            }
        }
        return desensitizeStatus;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{CLICK_VIEW});
    }

    /**
     * Only the view control is registered as a click target, and the click acts on whichever grid
     * row has focus.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        EntryGrid strategyEntryGrid  = this.getView().getControl(LEADER_LIST);
        //为查看操作，所以获取当前行的索引，进行查看
        final int row = strategyEntryGrid.getEntryState().getFocusRow();
        clickRowView(row);
    }

    /**
     * 查看当前行的脱敏信息
     * @param clickRowIndex  行索引
     */
    private void clickRowView(int clickRowIndex) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取所有负责人信息
        String moreap = (String) formShowParameter.getCustomParam(MORE_AP);
        //人员信息转换为集合
        List<Map> lists = JSON.parseArray(moreap, Map.class);
        //给负责人合并职务类别、职务
        List<Object> personList = mergePersonList(lists);
        // A field is revealed only if checkClickView allows it; the other fields keep the masked
        // text already in the grid.
        boolean nameClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_person", "name");
        boolean personnumberClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_person", "number");
        boolean postypeClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_depemp", "postype");
        boolean positionClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_depemp", "position");
        //为查看操作，获取对应的行的内容
        Map<String, Object> map = (Map<String, Object>) personList.get(personList.size() - 1 - clickRowIndex);
        if (nameClickView) {
            this.getView().getModel().setValue(PERSON_NAME, map.get("name"), clickRowIndex);
        }
        if (personnumberClickView) {
            this.getView().getModel().setValue(PERSON_NUMBER, map.get("number"), clickRowIndex);
        }
        if (postypeClickView) {
            this.getView().getModel().setValue(POS_TYPE, map.get("postype"), clickRowIndex);
        }
        if (positionClickView) {
            this.getView().getModel().setValue(POS_NAME, map.get("position"), clickRowIndex);
        }
    }

}
