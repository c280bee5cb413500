/*
 * Plain request bean with no checks of its own: inputStr may be null or blank. requestNumber pairs
 * with the field of the same name in SearchVO.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

/**
 * 控件的搜索请求：输入的文本 inputStr 及请求码 requestNumber（应答带回同一请求码，控件据此丢弃过时的应答）
 */
public class SearchBO {

    private String inputStr;

    private String requestNumber;

    public String getInputStr() {
        return inputStr;
    }

    public void setInputStr(String inputStr) {
        this.inputStr = inputStr;
    }

    public String getRequestNumber() {
        return requestNumber;
    }

    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }
}
