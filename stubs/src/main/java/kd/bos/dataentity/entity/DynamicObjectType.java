// Stand-in for the platform's data-object type: an entity and its properties (its table's columns).
package kd.bos.dataentity.entity;

import kd.bos.db.StandInDatabase;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The property of that name, or null when the entity has none. */
    public String getProperty(String propertyName) {
        return StandInDatabase.getColumns(name).containsKey(propertyName.toLowerCase()) ? propertyName : null;
    }
}
