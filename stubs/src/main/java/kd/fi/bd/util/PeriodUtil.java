// Stand-in for the finance base-data module's period utilities.
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

    /** The fiscal year of a period; 0 for an unknown one. */
    public static int getYear(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter("id", "=", periodId).toArray());
        return period == null ? 0 : period.getInt("periodyear");
    }
}
