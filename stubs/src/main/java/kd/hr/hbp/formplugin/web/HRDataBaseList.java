// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/** The HR layer's base of list plug-ins. */
public class HRDataBaseList extends AbstractListPlugin {
}
