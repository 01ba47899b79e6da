// Stand-in for the platform's operation service: runs an operation of an entity on objects by id,
// as the operation's definition in bos_entityoperation says: each of its rows requires a field to
// hold a value (else the object fails with the row's message and is left as it was) and may set
// the field to another value once every requirement holds.
package kd.bos.servicehelper.operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityWriter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        List<DynamicObject> definition = QueryServiceHelper.query("bos_entityoperation", "field, requirevalue, setvalue, message",
                new QFilter[] {new QFilter("entity", "=", entityName), new QFilter("operation", "=", operationKey)}, "id", -1);
        OperationResult result = new OperationResult();
        if (definition.isEmpty()) {
            result.getMessages().add("No operation " + operationKey + " on " + entityName);
            return result;
        }
        for (Object pk : pks) {
            Map<String, Object> sets = new LinkedHashMap<>();
            String failure = null;
            for (DynamicObject step : definition) {
                DynamicObject object = QueryServiceHelper.queryOne(entityName, step.getString("field") + " value",
                        new QFilter("id", "=", pk).toArray());
                if (object == null) {
                    failure = pk + ": no " + entityName;
                } else if (step.get("requirevalue") != null && !step.getString("requirevalue").equalsIgnoreCase(object.getString("value"))) {
                    failure = pk + ": " + step.getString("message");
                } else if (step.get("setvalue") != null) {
                    sets.put(step.getString("field"), step.getString("setvalue"));
                }
                if (failure != null) {
                    break;
                }
            }
            if (failure != null) {
                result.getMessages().add(failure);
            } else {
                EntityWriter.update(entityName, pk, sets);
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }
}
