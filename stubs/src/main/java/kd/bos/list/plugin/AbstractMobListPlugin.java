// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list.plugin;

import kd.bos.form.control.events.MobileSearchTextChangeEvent;

/** A mobile list plug-in: besides the list events, it hears the text of the list's search box. */
public abstract class AbstractMobListPlugin extends AbstractListPlugin {

    /** The user changed the text of the search box; cancelling keeps the list from searching. */
    public void mobileSearchTextChange(MobileSearchTextChangeEvent args) {
    }
}
