// Stand-in for the platform's base-data visibility: the stand-in shares all base data with every
// org, so there is no filter to add.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return null;
    }
}
