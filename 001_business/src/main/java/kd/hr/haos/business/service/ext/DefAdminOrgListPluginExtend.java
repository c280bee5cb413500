/*
 * Default list extension whose hook does nothing, leaving packaged cells unchanged.
 */
package kd.hr.haos.business.service.ext;

import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * 行政组织树列表扩展的默认实现：不改写单元格
 */
public class DefAdminOrgListPluginExtend implements IAdminOrgListPluginExtend {

    @Override
    public void afterPackageData(PackageDataEvent event) {
        // 默认不做处理
    }
}
