// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.service;

import kd.bos.inte.api.IInteService;
import kd.bos.standin.InteService;

/** Hands out the platform's services by their interface. */
public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        if (type == IInteService.class) {
            return type.cast(new InteService());
        }
        throw new IllegalStateException("no service " + type.getName());
    }
}
