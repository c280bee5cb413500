// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields that an operation's plug-ins want loaded; the stand-in always loads whole objects. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
