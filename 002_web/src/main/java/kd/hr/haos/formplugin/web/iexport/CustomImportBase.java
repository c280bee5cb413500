/*
 * Passes the custom structure project from the launching page into the import and limits loaded
 * entities to a fixed data status. When the start page loads, it reads the project id from the
 * page's show parameters. If that id is positive, it writes the id into the import's extended
 * parameters, and also the number prefix of the project's structure classification when the
 * project is found. The parameters are written back as a JSON string, which subclass hooks later
 * parse to get the prefix and project.
 */
package kd.hr.haos.formplugin.web.iexport;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.meta.StructClassHelper;
import kd.hr.haos.formplugin.web.iexport.util.CustomeImportUtil;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 组织职能公共插件
 */
public class CustomImportBase implements HRImportPlugin {

    private static Log LOGGER = LogFactory.getLog(CustomImportBase.class);

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        // The page id carried by the event locates the start page view; if no view is found, the
        // extended parameters are left unchanged.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        if (view != null) {
            long structprojectid = CustomStructHelper.getStructProjectId(view.getFormShowParameter());
            LOGGER.info("structProjectId:{}", structprojectid);
            // A zero or negative id means there is no project context, so nothing is added.
            if (structprojectid > 0) {
                Map<String, Object> exParamsMap = CustomeImportUtil.convertExtParamsMap(args.getExtParams());
                // Loads only the otclassify field, which is enough to resolve the prefix.
                DynamicObject customStructProject = CustomStructProjectRepository.getRepository().queryOne("otclassify", structprojectid);
                if (customStructProject != null) {
                    DynamicObject otClassify = customStructProject.getDynamicObject("otclassify");
                    String prefix = StructClassHelper.getPrefixNumberByStructTypeId(otClassify.getLong("id"));
                    exParamsMap.put("numberprefix", prefix);
                }
                // The project id is written even when the project record is not found, in which
                // case numberprefix is absent and the subclass hooks that need a prefix skip their
                // renumbering.
                exParamsMap.put("structproject", structprojectid);
                args.setExtParams(SerializationUtils.toJsonString(exParamsMap));
                LOGGER.info("setExtParams:{}", args.getExtParams());
            }
        }
    }

    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        List<QFilter> commonFilters = args.getCommonFilters();
        // Filters are added only to a list the framework supplies; a null list stays null and no
        // status filter applies.
        if (commonFilters != null) {
            commonFilters.add(new QFilter("datastatus", "=", "1"));// 按数据状态过滤
        }
    }

}
