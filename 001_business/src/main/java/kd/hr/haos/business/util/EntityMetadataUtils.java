/*
 * Metadata helpers: list an entity's field keys from an empty instance of it, and rename an
 * application menu to match a renamed structure type, sending the main page's actions back with
 * the response.
 */
package kd.hr.haos.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 实体元数据与菜单的辅助方法
 */
public class EntityMetadataUtils {

    /**
     * 应用菜单（bos_appmenu）：架构类型的菜单与架构类型同主键
     */
    private static final String APP_MENU_ENTITY = "bos_appmenu";

    private EntityMetadataUtils() {
    }

    /**
     * 实体的全部字段标识（按声明顺序）
     */
    public static List<String> getEntityFields(String entityNumber) {
        // The empty object exists only to reach the entity type; no data is read.
        DynamicObject empty = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
        List<String> fields = new ArrayList<>();
        // Every property of the type is listed, in the order the type gives them.
        for (IDataEntityProperty property : empty.getDataEntityType().getProperties()) {
            fields.add(property.getName());
        }
        return fields;
    }

    /**
     * 架构类型改名后同步其菜单名称：架构类型主键取页面参数 pkid，新名称取字段 achgname；
     * 没有该菜单时不处理。改名后通知主页面刷新。
     */
    public static void chgMenuName(IFormView view) {
        Object pkId = view.getFormShowParameter().getCustomParam("pkid");
        if (pkId == null) {
            // Without pkid there is nothing to rename.
            return;
        }
        HRBaseServiceHelper menuHelper = new HRBaseServiceHelper(APP_MENU_ENTITY);
        // The menu shares the structure type's key, so pkid is parsed as a Long to find it: pkid
        // "123" finds menu 123, with only its name loaded.
        DynamicObject menu = menuHelper.queryOne("name", Long.valueOf(pkId.toString()));
        if (menu == null) {
            return;
        }
        ILocaleString name = view.getModel().getDataEntity().getLocaleString("achgname");
        // The whole locale string is copied, so the name in each language follows achgname.
        menu.set("name", name);
        menuHelper.updateOne(menu);
        IFormView mainView = view.getMainView();
        // Skipped when there is no main view or this page is the main view itself.
        if (mainView != null && mainView != view) {
            view.sendFormAction(mainView);
        }
    }
}
