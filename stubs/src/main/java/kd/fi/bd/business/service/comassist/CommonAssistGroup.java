// Stand-in for the finance base-data module's common-assist group: the common assists configured
// together, in field order; the same configuration gives the same id.
package kd.fi.bd.business.service.comassist;

import java.util.List;

public class CommonAssistGroup {

    private final String id;

    private final List<CommonAssistField> fields;

    public CommonAssistGroup(String id, List<CommonAssistField> fields) {
        this.id = id;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public List<CommonAssistField> getFields() {
        return fields;
    }
}
