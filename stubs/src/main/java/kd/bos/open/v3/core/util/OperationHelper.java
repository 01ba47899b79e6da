// Stand-in for the open API's operation helper: the web-API save inserts each object as given
// (references by number), with saveAll none when one fails; check turns a failed result into a
// bad-request error.
package kd.bos.open.v3.core.util;

import java.util.List;
import java.util.Map;

import kd.bos.db.StandInDatabase;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.orm.EntityWriter;

public class OperationHelper {

    public static OperationResult executeSaveByWebApi(String appNumber, String entityName, List<Map<String, Object>> data,
            Map<String, String> opParameters, boolean saveAll) {
        OperationResult result = new OperationResult();
        StandInDatabase.transaction(() -> {
            for (Map<String, Object> object : data) {
                try {
                    result.getSuccessPkIds().add(EntityWriter.insert(entityName, object));
                } catch (IllegalArgumentException | IllegalStateException e) {
                    result.getMessages().add(e.getMessage());
                }
            }
            if (saveAll && !result.isSuccess()) {
                result.getSuccessPkIds().clear();
                return false;
            }
            return true;
        });
        return result;
    }

    public static void check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new RestApiException(String.join("; ", result.getMessages()), HttpStatusCode.BAD_REQUEST);
        }
    }
}
