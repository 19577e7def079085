/* Stand-in for the host platform's API (kd.bos): entity types by name, read from metadata/entities.json. */
package kd.bos.entity;

import kd.bos.host.Schemas;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Schemas.get(entityName);
    }
}
