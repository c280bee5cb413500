// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The HR layer's base of dynamic form plug-ins. */
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
