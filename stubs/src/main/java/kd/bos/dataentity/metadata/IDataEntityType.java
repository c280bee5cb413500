// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    IDataEntityProperty getProperty(String name);
}
