// Stand-in for the open API's partial update: sets the properties given in the body on the object
// of the configuration's business object whose id the path gives, and on each entry of a list under
// an entry key (table <entity>_<key>) those given with its id, which must be an entry of that object;
// answers {"id": id}.
package kd.bos.open.v3.core.model.api.op;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.orm.EntityWriter;

public class PartUpdateApi {

    private final DynamicObject config;

    public PartUpdateApi(DynamicObject config) {
        this.config = config;
    }

    @SuppressWarnings("unchecked")
    public RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam, Object formatBody,
            Map<String, Object> formatHeaders) {
        Object id = formatPath.get("id");
        String entityName = config.getDynamicObject("bizobject").getString("number");
        Map<String, Object> properties = new HashMap<>((Map<String, Object>) formatBody);
        properties.remove("id");
        Map<String, List<Map<String, Object>>> entries = new HashMap<>();
        properties.forEach((key, value) -> {
            if (value instanceof List && StandInDatabase.getColumns(entityName + "_" + key).containsKey("parentid")) {
                entries.put(key, (List<Map<String, Object>>) value);
            }
        });
        entries.keySet().forEach(properties::remove);
        try {
            StandInDatabase.transaction(() -> {
                EntityWriter.update(entityName, id, properties);
                entries.forEach((key, rows) -> rows.forEach(entry -> {
                    Map<String, Object> entryProperties = new HashMap<>(entry);
                    EntityWriter.updateEntry(entityName + "_" + key, id, entryProperties.remove("id"), entryProperties);
                }));
                return true;
            });
        } catch (IllegalArgumentException e) {
            throw new RestApiException(e.getMessage(), HttpStatusCode.BAD_REQUEST);
        }
        Map<String, Object> body = new HashMap<>(1);
        body.put("id", id);
        return new RestApiResponse<>(HttpStatusCode.OK, body);
    }

    public Operation getOperation() {
        return new Operation(config.getString("operation_number"));
    }
}
