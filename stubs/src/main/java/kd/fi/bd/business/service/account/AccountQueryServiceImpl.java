// Stand-in for the finance base-data module's account queries: the accounts of an account table
// (bd_accountview), which every org that uses the table sees.
package kd.fi.bd.business.service.account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.EntitySql;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;

public class AccountQueryServiceImpl implements IAccountQueryService, IAccountQueryFacadeService {

    @Override
    public DataSet queryAccount(Set<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters, String selectFields) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("accounttable", "=", accountTableId));
        return EntitySql.query("bd_accountview", selectFields, all.toArray(new QFilter[0]), "number", -1);
    }

    @Override
    public Set<Long> queryId(List<Long> orgIds, Long accountTableId, Long periodId, List<QFilter> filters) {
        Set<Long> ids = new HashSet<>();
        try (DataSet accounts = queryAccount(new HashSet<>(orgIds), periodId, accountTableId, filters, "id")) {
            for (Row row : accounts) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
}
