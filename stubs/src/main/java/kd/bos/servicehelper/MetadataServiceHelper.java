/* Stand-in for the host platform's API (kd.bos): entity types by name. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Schemas;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Schemas.get(entityName);
    }
}
