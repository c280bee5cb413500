// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control;

/** An image of a form: it shows the picture at its url. */
public class Image extends Control {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
