// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web.org.structproject;

import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedStructResult;

/**
 * The structure project (haos_structproject) an org tree shows: 1010 is the admin org structure,
 * others are projects over admin orgs. A processor serves one page (wrapView).
 */
public interface StructProjectCapable {

    /** Serves this page from now on. */
    void wrapView(IFormView view);

    /** The project the tree shows now. */
    DynamicObject getStructProject();

    /** The ids of the projects whose struct rows the tree reads. */
    Set<Long> getStructProjectIdSet();

    /** The root org (boid) of the project the tree shows; 0 when it has none. */
    long getStructProjectRootOrgId();

    /** Gives the page's data permission field (null for none). */
    void setPropKeySupplier(Supplier<String> propKeySupplier);

    /** Gives the structure projects the user may see (null: every one). */
    void setGetStructProjectPerm(Supplier<AuthorizedStructResult> structProjectPerm);

    /** True when the page lets the user pick the structure project (it has a structproject field). */
    boolean enableStructProjectCode();

    /** The page's structure project changed (its structproject field). */
    void propertyChanged(PropertyChangedArgs args);

    /** The projects the user may pick by permission; null when every one. */
    QFilter getStructProjectIdFilter();

    /** The projects the page's configuration offers; null when not narrowed. */
    QFilter getStructProjectFilterFromConfigFilter();

    /** The projects that may be picked by their state: the enabled ones. */
    QFilter getEnableStructProjectControlFilter();

    /** The projects of the page's org team classification; null when the page has none. */
    QFilter getOtClassifyStructProjectFilter();
}
