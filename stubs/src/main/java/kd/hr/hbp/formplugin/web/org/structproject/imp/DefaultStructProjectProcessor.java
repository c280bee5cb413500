// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web.org.structproject.imp;

/**
 * The structure project processor that a page extends with its own projects (an org team tree list
 * overrides getStructProjectIdSet and getOtClassifyStructProjectFilter); what it does not override
 * works as in AdminOrgSpProcessor.
 */
public class DefaultStructProjectProcessor extends AdminOrgSpProcessor {
}
