// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The HR layer's base of form plug-ins that edit one record. */
public class HRDataBaseEdit extends AbstractFormPlugin {
}
