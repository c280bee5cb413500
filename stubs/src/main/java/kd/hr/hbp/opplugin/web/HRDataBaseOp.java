// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/** The HR layer's base of operation plug-ins. */
public abstract class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
