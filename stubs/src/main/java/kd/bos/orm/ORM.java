// Stand-in for the platform's ORM session: queries an entity by name, through the entity type
// registered for the name (a dynamic type with flex fields), else the plain one.
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    private final Map<String, MainEntityType> entityTypes = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String entityName, MainEntityType entityType) {
        entityTypes.put(entityName, entityType);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return EntitySql.query(entityTypes.getOrDefault(entityName, new MainEntityType(entityName)), selectFields, filters, null, -1);
    }
}
