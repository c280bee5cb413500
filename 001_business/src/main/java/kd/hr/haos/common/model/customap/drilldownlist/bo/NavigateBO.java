/*
 * Request bean for a navigation click. orgId arrives as text while OrgModel ids are long values,
 * and init defaults to false.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

/**
 * 控件的导航请求：点击的组织 orgId；init 为 true 时回到初始的下钻列表
 */
public class NavigateBO {

    private String orgId;

    private boolean init;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }
}
