package kd.hr.haos.business.service.ext;

import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * 行政组织树列表的列表扩展接口
 */
public interface IAdminOrgListPluginExtend {

    /**
     * 列表单元格打包完成后的挂载点，可改写单元格显示值
     *
     * @param event 单元格打包事件
     */
    void afterPackageData(PackageDataEvent event);
}
