// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity;

import kd.bos.standin.Store;

/** The entity types by number, as the store builds them from their metadata. */
public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /** The type of the entity (a MainEntityType, or a subclass of it that its metadata asks for). */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return (MainEntityType) Store.type(entityNumber);
    }
}
