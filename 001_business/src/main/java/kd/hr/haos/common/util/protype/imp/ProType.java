/*
 * Caches the first supplier's result behind a flag rather than a null check, so a null result is
 * also cached and later suppliers are ignored.
 */
package kd.hr.haos.common.util.protype.imp;

import java.util.function.Supplier;

import kd.hr.haos.common.util.protype.IProType;

/**
 * 延迟计算的属性
 */
public class ProType<T> implements IProType<T> {

    private boolean computed;

    private T value;

    @Override
    public T get(Supplier<T> supplier) {
        if (!computed) {
            value = supplier.get();
            computed = true;
        }
        return value;
    }
}
