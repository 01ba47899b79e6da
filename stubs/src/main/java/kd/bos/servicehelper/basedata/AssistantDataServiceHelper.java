// Stand-in for the platform's assistant-data visibility: the stand-in shares all assistant data
// of a group with every org, so there is no filter to add.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {

    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return null;
    }
}
