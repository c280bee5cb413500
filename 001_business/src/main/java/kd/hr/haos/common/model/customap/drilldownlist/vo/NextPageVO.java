/*
 * Reply data for a paging request, wrapped by ResponseData. toMap() turns its list into the data
 * entry under the key org.
 */
package kd.hr.haos.common.model.customap.drilldownlist.vo;

import java.util.List;

import kd.hr.haos.common.model.customap.AbstractCustomApVO;
import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;

/**
 * 翻页的应答：下一页的组织
 */
public class NextPageVO extends AbstractCustomApVO {

    private List<OrgModel> org;

    public List<OrgModel> getOrg() {
        return org;
    }

    public void setOrg(List<OrgModel> org) {
        this.org = org;
    }
}
