// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity;

/** An application: its id and number. */
public class AppInfo {
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
