// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

/** The HR layer's base of validators. */
public abstract class HRDataBaseValidator extends AbstractValidator {
}
