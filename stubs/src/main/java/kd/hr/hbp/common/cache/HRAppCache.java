// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.Cache;

/** The cache of an application: its keys live in the shared cache under the application's number. */
public class HRAppCache {
    public static IHRAppCache get(String appId) {
        return new IHRAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                String text = Cache.get(appId + "." + key);
                return text == null ? null : type == String.class ? type.cast(text) : JSON.parseObject(text, type);
            }

            @Override
            public void put(String key, Object value) {
                Cache.put(appId + "." + key, value instanceof String ? (String) value : JSON.toJSONString(value));
            }

            @Override
            public void remove(String key) {
                Cache.remove(appId + "." + key);
            }
        };
    }
}
