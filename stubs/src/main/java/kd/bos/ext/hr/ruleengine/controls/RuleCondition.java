// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.ext.hr.ruleengine.controls;

/** The condition editor of a rule: its value is the condition JSON. */
public class RuleCondition extends RuleControl {
}
