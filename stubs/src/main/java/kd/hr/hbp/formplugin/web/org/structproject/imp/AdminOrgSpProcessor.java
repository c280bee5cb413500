// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.bos.standin.Store;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;

/**
 * The structure project of an admin org tree: the page's "structproject" value (its model's field,
 * else its show parameter's custom parameter of that name, an id), else the first of the projects the
 * page was opened for (custom parameter "struct_project_ids"), else the admin org structure 1010.
 */
public class AdminOrgSpProcessor implements StructProjectCapable {
    /** The admin org structure. */
    public static final long ADMIN_STRUCT_PROJECT = 1010L;
    private static final String STRUCT_PROJECT = "haos_structproject";
    protected IFormView view;
    /** The page's data permission field; kept for the permission checks of its list, which the stand-in's processor doesn't run. */
    private Supplier<String> propKeySupplier;
    private Supplier<AuthorizedStructResult> structProjectPerm;

    @Override
    public void setPropKeySupplier(Supplier<String> propKeySupplier) {
        this.propKeySupplier = propKeySupplier;
    }

    @Override
    public void setGetStructProjectPerm(Supplier<AuthorizedStructResult> structProjectPerm) {
        this.structProjectPerm = structProjectPerm;
    }

    @Override
    public boolean enableStructProjectCode() {
        return view != null && view.getModel() != null && view.getModel().getProperty("structproject") != null;
    }

    /** A new project is kept for the permission checks (page cache tree_perm_structprojectids, a JSON list of its id). */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        if ("structproject".equals(args.getProperty().getName())) {
            view.getPageCache().put("tree_perm_structprojectids",
                    SerializationUtils.toJsonString(Collections.singletonList(getStructProject().getString("id"))));
        }
    }

    /** The projects of the user's struct project permission; null when it allows every one (or there is none). */
    @Override
    public QFilter getStructProjectIdFilter() {
        AuthorizedStructResult perm = structProjectPerm == null ? null : structProjectPerm.get();
        return perm == null || perm.isHasAllStruct() ? null : new QFilter("id", QCP.in, perm.getAuthorizedStructs());
    }

    /** An admin org page offers the projects over admin orgs: the admin org structure and those that sync admin orgs. */
    @Override
    public QFilter getStructProjectFilterFromConfigFilter() {
        return new QFilter("id", QCP.equals, ADMIN_STRUCT_PROJECT).or(new QFilter("syncorg", QCP.equals, Boolean.TRUE));
    }

    @Override
    public QFilter getEnableStructProjectControlFilter() {
        return new QFilter("enable", QCP.equals, "1");
    }

    /** An admin org page has no org team classification. */
    @Override
    public QFilter getOtClassifyStructProjectFilter() {
        return null;
    }

    @Override
    public void wrapView(IFormView view) {
        this.view = view;
    }

    @Override
    public DynamicObject getStructProject() {
        if (view != null && view.getModel() != null && view.getModel().getDataEntity() != null) {
            Object value = view.getModel().getDataEntity().get("structproject");
            if (value instanceof DynamicObject) {
                return (DynamicObject) value;
            }
        }
        Object custom = view == null ? null : view.getFormShowParameter().getCustomParam("structproject");
        long id = custom == null || custom.toString().isEmpty() ? firstOpenedProject() : Long.parseLong(custom.toString());
        return Store.reference(STRUCT_PROJECT, id);
    }

    /** The first of the projects the page was opened for (its "struct_project_ids", a JSON list), else 1010. */
    private long firstOpenedProject() {
        Object ids = view == null ? null : view.getFormShowParameter().getCustomParam("struct_project_ids");
        List<Long> projectIds = ids == null ? null : SerializationUtils.fromJsonStringToList(ids.toString(), Long.class);
        return projectIds == null || projectIds.isEmpty() ? ADMIN_STRUCT_PROJECT : projectIds.get(0);
    }

    @Override
    public Set<Long> getStructProjectIdSet() {
        return Collections.singleton(getStructProject().getLong("id"));
    }

    @Override
    public long getStructProjectRootOrgId() {
        return getStructProject().getLong("rootorg.id");
    }
}
