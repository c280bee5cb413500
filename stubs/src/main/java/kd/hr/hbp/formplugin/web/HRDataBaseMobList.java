// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractMobListPlugin;

/** The HR layer's base of mobile list plug-ins. */
public class HRDataBaseMobList extends AbstractMobListPlugin {
}
