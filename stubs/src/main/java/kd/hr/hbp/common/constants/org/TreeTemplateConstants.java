// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.constants.org;

import java.util.Collections;
import java.util.Set;

/** Constants of the org tree lists. */
public interface TreeTemplateConstants {

    /** The length a level adds to a struct long number: a struct number (12 characters) and the "!" before it. */
    int LONG_NUMBER_AND_SPLIT_LENGTH = 13;

    /** The system's own structure projects (the admin org structure 1010), whose disabled rows stay in the tree. */
    Set<Long> SYSTEM_STRUCT_PROJECT = Collections.singleton(1010L);
}
