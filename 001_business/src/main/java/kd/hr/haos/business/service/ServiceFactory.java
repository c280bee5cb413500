/*
 * Maps a service interface's simple class name to an implementation class name and returns the
 * platform's shared singleton of that class from TypesContainer. Only one name is registered.
 */
package kd.hr.haos.business.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Keys are simple names, so lookups ignore the interface's package.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("ICustomOrgTeamService", "kd.hr.haos.business.domain.service.impl.orgteam.CustomOrgTeamServiceImpl");
    }

    /**
     * 获取服务实例
     * 通过Class类型获取对象
     */
    public static <T> T getService(Class<T> clazz){
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 获取服务实例
     * 通过服务简单类名获取单例服务实例。
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        // An unregistered name throws a RuntimeException with a localized message, so no null is
        // returned.
        if (className == null) {
            throw new RuntimeException(String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "hrmp-haos-business", new Object[0]), serviceName));
        }

        // Repeated calls for the same name return the instance registered the first time.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
