/*
 * Imports organizations for a structure project. It limits the override choices to number and name
 * and uses number as the key field. When the context is set, it reaches the import dialog's view
 * by reflection. From there it flags the parent page with isimport, stores the parent's structure
 * project id in the haos app cache under a per-request key, and hides two radio options. Before
 * saving, each virtual-org row with a blank number gets a number from the code rule, and any row
 * still blank gets the marker string NULL. Saving runs through OtherStructProjectImportDataSaveNew
 * under the inherited operation number.
 */
package kd.hr.haos.formplugin.web.structproject;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisBatchImportPlugin;

/**
 * 其他组织导入插件
 */
public class OtherStructProjectOrgImportPlugin extends HisBatchImportPlugin {

    private static final Log logger = LogFactory.getLog(OtherStructProjectOrgImportPlugin.class);

    public String getDefaultImportType() {
        return "overridenew";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // The framework offers a list of override fields. Only the entries whose value is number
        // or name are kept, in their original order. For example, a list of number, name and
        // enable shrinks to number and name.
        List<ComboItem> overrideFieldsConfig = super.getOverrideFieldsConfig();
        return overrideFieldsConfig.stream()
                .filter(fieldsConfig -> Lists.newArrayList("number", "name")
                        .contains(fieldsConfig.getValue())).collect(Collectors.toList());
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /**
     * 利用反射取出导入上下文中的视图实例（{@link kd.bos.mvc.form.FormView}），将结构方案id缓存起来使用，并隐藏导入方式选项
     *
     * @param rc        请求上下文
     * @param ctx       导入确认实例
     * @param startArgs 导入传递参数
     * @return 导入插件实例
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            // getDeclaredField only finds a field declared directly on the runtime class of ctx.
            // If that class has none, the outer catch logs the error and nothing below runs except
            // the call to super.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                FormView formView = (FormView) view.get(ctx);
                IFormView parentView = formView.getParentView();
                // With a parent view, the mapping step also writes isimport=true into that view's
                // page cache, then reads structproject.id from its data entity. With no parent
                // view or a null id, the value falls back to 1010.
                String structProjectId = Optional.ofNullable(parentView).map(pView -> {
                    pView.getPageCache().put("isimport", Boolean.TRUE.toString());
                    return pView.getModel().getDataEntity();
                }).map(dataEntity -> dataEntity.getString("structproject.id")).orElse("1010");
                IHRAppCache appCache = HRAppCache.get("haos");
                // The key is structproject plus the current request id. Anything reading it must
                // therefore build the same key within the same request.
                appCache.put(this.makeKey(), structProjectId);
                formView.setVisible(Boolean.FALSE, "radiofield", "radiofield1");
            } catch (IllegalAccessException exception) {
                logger.error(exception.getMessage());
            }
        } catch (NoSuchFieldException exception) {
            logger.error(exception.getMessage());
        }
        // Reached whether or not the reflection succeeded, so the inherited setup always happens.
        return super.setContext(rc, ctx, startArgs);
    }

    protected String getImportSaveOpNum() {
        return "import_save";
    }

    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        AbstractOperateWebApi superSaveWebApi = super.getSaveWebApi();
        // The inherited save API is replaced by the project-specific one. Its operation number is
        // copied across so the same operation still runs.
        AbstractOperateWebApi thisSaveWebApi = new OtherStructProjectImportDataSaveNew();
        thisSaveWebApi.setOperationNumber(superSaveWebApi.getOperationNumber());
        return thisSaveWebApi;
    }

    /**
     * 生成AppCacheKey
     *
     * @return AppCacheKey
     */
    private String makeKey() {
        String requestId = RequestContext.get().getRequestId();
        return "structproject" + requestId;
    }

    // 自动分配组织编码
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        for (ImportBillData billData : billdatas) {
            JSONObject sourceData = billData.getData();
            String isVirtual = ResManager.loadKDString("是", "OtherStructProjectOrgImportPlugin_1",
                    "hrmp-haos-formplugin", new Object[0]);
            // A row needs a generated number only when isvirtualorg holds the localized yes text
            // and number is blank. If genNumber returns empty, the number stays blank and the next
            // check applies.
            if (HRStringUtils.equals(sourceData.getString("isvirtualorg"), isVirtual)
                    && HRStringUtils.isEmpty(sourceData.getString("number"))) {
                this.genNumber().ifPresent(genNumber -> sourceData.put("number", genNumber));
            }
            String number = sourceData.getString("number");
            // Any row still without a number, such as a non-virtual row with a blank cell, gets
            // NULL. This ensures super.beforeSave never sees an empty number.
            // StructOrgDetailPlugin.afterImportData resets that marker to null.
            if (HRStringUtils.isEmpty(number)) {
                sourceData.put("number", "NULL");
            }
        }
        super.beforeSave(billdatas, logger);
    }

    /**
     * 生成编码
     *
     * @return 编码
     */
    private Optional<String> genNumber() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorghr");
        // A blank haos_adminorghr object is built only to feed the code rule. Its org.id, as a
        // string, is passed as the rule's organization argument.
        DynamicObject dataEntity = serviceHelper.generateEmptyDynamicObject();
        if (!CodeRuleServiceHelper.isExist("haos_adminorghr", dataEntity,
                String.valueOf(dataEntity.getLong("org.id")))) {
            return Optional.empty();
        }
        String number = CodeRuleServiceHelper.getNumber("haos_adminorghr", dataEntity,
                String.valueOf(dataEntity.getLong("org.id")));
        // A number that already exists in haos_adminorghr is discarded and a fresh one is
        // requested recursively. Recursion stops only when the rule yields an unused number.
        if (serviceHelper.isExists(new QFilter[]{new QFilter("number", "=", number)})) {
            return this.genNumber();
        } else {
            return Optional.of(number);
        }
    }
}
