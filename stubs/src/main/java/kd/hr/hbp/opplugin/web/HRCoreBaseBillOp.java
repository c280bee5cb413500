// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.opplugin.web;

/** The HR layer's base of operation plug-ins of versioned (history model) records. */
public abstract class HRCoreBaseBillOp extends HRDataBaseOp {
}
