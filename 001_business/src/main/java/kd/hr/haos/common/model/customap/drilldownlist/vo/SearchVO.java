/*
 * Reply data for a search, wrapped by ResponseData. requestNumber is to be copied from the
 * SearchBO being answered, and the orgs go out under the key org.
 */
package kd.hr.haos.common.model.customap.drilldownlist.vo;

import java.util.List;

import kd.hr.haos.common.model.customap.AbstractCustomApVO;
import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;

/**
 * 搜索的应答：搜索到的组织及所应答请求的请求码
 */
public class SearchVO extends AbstractCustomApVO {

    private List<OrgModel> org;

    private String requestNumber;

    public List<OrgModel> getOrg() {
        return org;
    }

    public void setOrg(List<OrgModel> org) {
        this.org = org;
    }

    public String getRequestNumber() {
        return requestNumber;
    }

    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }
}
