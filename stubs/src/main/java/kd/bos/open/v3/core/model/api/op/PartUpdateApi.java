// Stand-in for the open API's partial update: sets the properties given in the body on the object
// of the configuration's business object whose id the path gives; answers {"id": id}.
package kd.bos.open.v3.core.model.api.op;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
        Map<String, Object> properties = new HashMap<>((Map<String, Object>) formatBody);
        properties.remove("id");
        try {
            EntityWriter.update(config.getDynamicObject("bizobject").getString("number"), id, properties);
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
