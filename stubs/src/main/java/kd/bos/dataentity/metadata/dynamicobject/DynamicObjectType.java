/* Stand-in for the host platform's API (kd.bos): the type of a DynamicObject (its fields and entries). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** "string" when the primary key "id" is text, else "long". */
    public String getPkType() {
        DynamicProperty id = properties.get("id");
        return id != null && "text".equals(id.getType()) ? "string" : "long";
    }
}
