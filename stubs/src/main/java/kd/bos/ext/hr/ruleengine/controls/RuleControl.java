// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

/** A control that edits a rule of a rule engine scene; its value is the rule's JSON. */
public class RuleControl extends Control {
    private String bizApp;
    private String scene;
    private String value;

    public String getBizApp() {
        return bizApp;
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getValue() {
        return value;
    }

    /** Sets the rule JSON (as the user edits it, or as a plug-in loads it). */
    public void setValue(String value) {
        this.value = value;
    }
}
