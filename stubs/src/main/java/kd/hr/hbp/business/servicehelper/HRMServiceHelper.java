// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.Method;

/**
 * Calls a service of another HR application. The stand-in answers with the class
 * kd.bos.standin.hrmp.&lt;app&gt;.&lt;service&gt;, whose static method of that name and arity computes the
 * answer from the store and the arguments.
 */
public class HRMServiceHelper {
    public static Object invokeHRMPService(String app, String service, String method, Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName("kd.bos.standin.hrmp." + app + "." + service);
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == params.length) {
                    return candidate.invoke(null, params);
                }
            }
            throw new IllegalStateException("no method " + method + " in " + app + "." + service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + app + "." + service, e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
