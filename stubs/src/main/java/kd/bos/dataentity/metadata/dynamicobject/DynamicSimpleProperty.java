// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

/** A plain field that code adds to a type: its name and the class of its values. */
public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType.getSimpleName().toLowerCase(), null);
    }
}
