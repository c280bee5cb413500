// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity;

/** The type of a basedata entity (metadata basedata=true). */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
