// Stand-in for the finance base-data module's account tree of an account table: the accounts that
// the query param's account filter keeps, with the accounts below them; only leaves when the
// param asks for leaf balances; no special accounts unless asked. A row is (longnumber, id,
// number, level), id being what gl_balance.account holds.
package kd.fi.bd.service.balance.account;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.orm.EntitySql;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.QueryParam;

public class AccountTreeModel {

    private final List<Object[]> accountTreeData = new ArrayList<>();

    public AccountTreeModel(Long[] orgIds, long accountTableId, long periodId, QueryParam param) {
        QFilter table = new QFilter("accounttable", "=", accountTableId);
        QFilter special = param.isSpecialAccount() ? null : new QFilter("isspecial", "=", false);
        List<String> roots = new ArrayList<>();
        for (Row account : EntitySql.query("bd_accountview", "longnumber", new QFilter[] {table, special, param.getAccountFilter()}, null, -1)) {
            roots.add(account.getString("longnumber"));
        }
        Map<Long, Object[]> accounts = new LinkedHashMap<>();
        QFilter leaf = param.isOnlyLeafAcctBal() ? new QFilter("isleaf", "=", true) : null;
        for (Row account : EntitySql.query("bd_accountview", "longnumber, id, number, level", new QFilter[] {table, special, leaf}, "longnumber", -1)) {
            String longNumber = account.getString("longnumber");
            if (roots.stream().anyMatch(root -> longNumber.equals(root) || longNumber.startsWith(root + "_"))) {
                accounts.put(account.getLong("id"), new Object[] {longNumber, account.getLong("id"), account.getString("number"), account.get("level")});
            }
        }
        accountTreeData.addAll(accounts.values());
    }

    public List<Object[]> getAccountTreeData() {
        return accountTreeData;
    }
}
