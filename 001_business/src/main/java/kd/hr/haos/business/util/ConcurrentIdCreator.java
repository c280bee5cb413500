/*
 * Gives each call a new long id from the platform ID generator; it holds no state, so one instance
 * can serve many threads.
 */
package kd.hr.haos.business.util;

import kd.bos.id.ID;

/**
 * 主键生成器，可由多个线程共用：每次取一个新的全局唯一 id（用于保存前预先分配主键）
 */
public class ConcurrentIdCreator {

    public long getId() {
        return ID.genLongId();
    }
}
