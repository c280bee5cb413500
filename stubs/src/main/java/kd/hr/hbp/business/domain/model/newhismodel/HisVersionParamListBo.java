// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/** Several history-model requests run together. */
public class HisVersionParamListBo {
    private List<HisVersionParamBo> listHisVersionParamBo;

    public List<HisVersionParamBo> getListHisVersionParamBo() {
        return listHisVersionParamBo;
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> listHisVersionParamBo) {
        this.listHisVersionParamBo = listHisVersionParamBo;
    }
}
