// Stand-in for the platform's entity metadata cache: an entity with a number column is base data.
package kd.bos.entity;

import kd.bos.db.StandInDatabase;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return StandInDatabase.getColumns(entityName).containsKey("number") ? new BasedataEntityType(entityName) : new MainEntityType(entityName);
    }
}
