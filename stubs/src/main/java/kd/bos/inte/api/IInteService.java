// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.inte.api;

import java.util.List;

/** The platform's internationalization service. */
public interface IInteService {

    /** The languages enabled in the system. */
    List<EnabledLang> getEnabledLang();
}
