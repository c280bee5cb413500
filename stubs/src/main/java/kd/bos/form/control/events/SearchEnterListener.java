// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control.events;

/** Hears the enter key in a search box. */
public interface SearchEnterListener {

    void search(SearchEnterEvent event);
}
