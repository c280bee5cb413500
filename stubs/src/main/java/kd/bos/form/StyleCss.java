// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

/** The size a form opens with. */
public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
