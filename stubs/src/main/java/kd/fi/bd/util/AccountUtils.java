// Stand-in for the finance base-data module's account utilities: the leaf accounts of an account
// table, which every org that uses the table sees.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.EntitySql;
import kd.bos.orm.query.QFilter;

public class AccountUtils {

    public static DataSet queryAccountDataSet(long orgId, long accountTableId, String selectFields, QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("isleaf", "=", true));
        filters.add(filter);
        return EntitySql.query("bd_accountview", selectFields, filters.toArray(new QFilter[0]), "number", -1);
    }
}
