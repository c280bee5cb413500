/*
 * Instance wrapper over the platform ID.genLongId, returning a newly generated long id on each
 * call.
 */
package kd.hr.haos.business.util;

import kd.bos.id.ID;

/**
 * 主键生成器：每次取一个新的全局唯一 id
 */
public class IdCreator {

    public long getId() {
        return ID.genLongId();
    }
}
