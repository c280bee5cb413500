package kd.hr.haos.common.util.protype;

import java.util.function.Supplier;

/**
 * 延迟计算的属性：第一次取值时计算，之后返回同一个值
 */
public interface IProType<T> {

    /**
     * 取属性值；尚未计算时由 supplier 计算并记住
     */
    T get(Supplier<T> supplier);
}
