// Stand-in for the finance base-data module's balance engine, over gl_balance. A balance row holds
// one leaf account (with its assist group, currency, measure unit and common assists) from its
// period up to, not including, its endperiod: beginX, debitX and creditX are those of its own
// period, yeardebitX and yearcreditX the year's movements up to it, endX its closing balance, for
// X = local, for (original currency) and qty; pldebitlocal and plcreditlocal are the part of its
// movements that the profit-and-loss transfer posted. For the periods beginPeriodId..endPeriodId a
// result row gives the opening balance at the start, the movements within, the year-to-date
// movements and the closing balance at the end. Period ids order chronologically. An account that
// is selected (account, account.<p>) gives a row for each account of the table that the account
// filter keeps, a non-leaf one summing its leaves; the field account.<p> is named <p>, any other
// field by its alias.
package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntitySql;
import kd.bos.orm.query.QFilter;

public class BalanceQueryExecutor {

    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    private static final List<String> AMOUNTS = new ArrayList<>();

    static {
        for (String amount : new String[] {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"}) {
            for (String kind : new String[] {"local", "for", "qty"}) {
                AMOUNTS.add(amount + kind);
            }
        }
    }

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId,
            long endPeriodId, QueryParam param) {
        List<String[]> items = new ArrayList<>();
        List<String> dimensions = new ArrayList<>();
        List<String> accountFields = new ArrayList<>();
        for (String item : selector.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String path = parts[0].toLowerCase();
            boolean accountField = path.startsWith("account.");
            items.add(new String[] {path, accountField ? path.substring(8) : parts[parts.length - 1]});
            if (accountField) {
                accountFields.add(path.substring(8));
            } else if (!"account".equals(path) && !AMOUNTS.contains(path) && !dimensions.contains(path)) {
                dimensions.add(path);
            }
        }
        boolean byAccount = !accountFields.isEmpty() || items.stream().anyMatch(item -> "account".equals(item[0]));
        Map<Long, Set<Long>> targetsByLeaf = targetsByLeaf(accountTableId, param, byAccount);

        StringBuilder fields = new StringBuilder("account, assgrp, period, endperiod, pldebitlocal, plcreditlocal");
        AMOUNTS.forEach(amount -> fields.append(", ").append(amount));
        for (int i = 0; i < dimensions.size(); i++) {
            fields.append(", ").append(dimensions.get(i)).append(" d").append(i);
        }
        List<QFilter> filters = new ArrayList<>(param.getCustomFilter() == null ? List.of() : param.getCustomFilter());
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("period", "<=", endPeriodId));
        filters.add(new QFilter("account", "in", targetsByLeaf.keySet()));
        if (param.getCurrencyIds() != null) {
            filters.add(new QFilter("currency", "in", param.getCurrencyIds()));
        }
        MainEntityType type = param.getBalEntityType() == null ? new MainEntityType("gl_balance") : param.getBalEntityType();
        List<Object[]> rows = new ArrayList<>();
        RowMeta rowMeta;
        try (DataSet balances = EntitySql.query(type, fields.toString(), filters.toArray(new QFilter[0]), "id", -1)) {
            rowMeta = balances.getRowMeta();
            rows.addAll(balances.remainingRows());
        }
        Map<Long, Integer> years = periodYears(rows, endPeriodId);

        Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
        for (Object[] row : rows) {
            BigDecimal[] amounts = amounts(row, years, beginPeriodId, endPeriodId, param.isSubstractPL());
            if (amounts == null) {
                continue;
            }
            for (Long target : targetsByLeaf.get(((Number) row[0]).longValue())) {
                List<Object> key = new ArrayList<>();
                key.add(target);
                key.addAll(Arrays.asList(row).subList(6 + AMOUNTS.size(), row.length));
                key.add(param.isSumAssgrp() ? null : row[1]);
                BigDecimal[] sum = sums.computeIfAbsent(key, k -> zeros());
                for (int i = 0; i < sum.length; i++) {
                    sum[i] = sum[i].add(amounts[i]);
                }
            }
        }
        sums.values().removeIf(sum -> {
            boolean zeroBalance = allZero(sum, "end");
            boolean noMovement = allZero(sum, "debit") && allZero(sum, "credit");
            return param.isZeroBalNoDisplay() && param.isZeroAmtNoDisplay() ? zeroBalance && noMovement
                    : (param.isZeroBalNoDisplay() && zeroBalance) || (param.isZeroAmtNoDisplay() && noMovement);
        });
        return result(items, dimensions, accountFields, rowMeta, sums);
    }

    /** For each leaf account that the query reads, the accounts whose rows it adds to. */
    private Map<Long, Set<Long>> targetsByLeaf(long accountTableId, QueryParam param, boolean byAccount) {
        QFilter table = new QFilter("accounttable", "=", accountTableId);
        QFilter special = param.isSpecialAccount() ? null : new QFilter("isspecial", "=", false);
        Map<Long, String> leaves = new LinkedHashMap<>();
        try (DataSet accounts = EntitySql.query("bd_accountview", "id, longnumber",
                new QFilter[] {table, special, new QFilter("isleaf", "=", true)}, "longnumber", -1)) {
            accounts.forEach(account -> leaves.put(account.getLong("id"), account.getString("longnumber")));
        }
        Map<Long, Set<Long>> targetsByLeaf = new LinkedHashMap<>();
        try (DataSet accounts = EntitySql.query("bd_accountview", "id, longnumber",
                new QFilter[] {table, special, param.getAccountFilter(), param.isOnlyLeafAcctBal() ? new QFilter("isleaf", "=", true) : null},
                "longnumber", -1)) {
            for (Row account : accounts) {
                String longNumber = account.getString("longnumber");
                leaves.forEach((leaf, leafLongNumber) -> {
                    if (leafLongNumber.equals(longNumber) || leafLongNumber.startsWith(longNumber + "_")) {
                        targetsByLeaf.computeIfAbsent(leaf, k -> new LinkedHashSet<>()).add(byAccount ? account.getLong("id") : leaf);
                    }
                });
            }
        }
        return targetsByLeaf;
    }

    private Map<Long, Integer> periodYears(List<Object[]> rows, long endPeriodId) {
        Set<Object> periodIds = new LinkedHashSet<>();
        periodIds.add(endPeriodId);
        rows.forEach(row -> periodIds.add(row[2]));
        Map<Long, Integer> years = new HashMap<>();
        try (DataSet periods = EntitySql.query("bd_period", "id, periodyear", new QFilter[] {new QFilter("id", "in", periodIds)}, null, -1)) {
            periods.forEach(period -> years.put(period.getLong("id"), ((Number) period.get("periodyear")).intValue()));
        }
        return years;
    }

    /** What one balance row adds to the range, in the order of AMOUNTS; null when it adds nothing. */
    private BigDecimal[] amounts(Object[] row, Map<Long, Integer> years, long begin, long end, boolean substractPL) {
        long period = ((Number) row[2]).longValue();
        long endPeriod = ((Number) row[3]).longValue();
        boolean heldAtBegin = period <= begin && begin < endPeriod;
        boolean moved = begin <= period && period <= end;
        boolean heldAtEnd = period <= end && end < endPeriod;
        boolean sameYear = Objects.equals(years.get(period), years.get(end));
        if (!heldAtBegin && !moved && !heldAtEnd && !(substractPL && sameYear)) {
            return null;
        }
        BigDecimal[] amounts = zeros();
        for (int k = 0; k < 3; k++) {
            amounts[k] = heldAtBegin ? value(row, (period == begin ? 0 : 15) + k) : BigDecimal.ZERO;
            amounts[3 + k] = moved ? value(row, 3 + k) : BigDecimal.ZERO;
            amounts[6 + k] = moved ? value(row, 6 + k) : BigDecimal.ZERO;
            amounts[9 + k] = heldAtEnd && sameYear ? value(row, 9 + k) : BigDecimal.ZERO;
            amounts[12 + k] = heldAtEnd && sameYear ? value(row, 12 + k) : BigDecimal.ZERO;
            amounts[15 + k] = heldAtEnd ? value(row, 15 + k) : BigDecimal.ZERO;
        }
        if (substractPL) {
            BigDecimal plDebit = row[4] == null ? BigDecimal.ZERO : (BigDecimal) row[4];
            BigDecimal plCredit = row[5] == null ? BigDecimal.ZERO : (BigDecimal) row[5];
            amounts[3] = moved ? amounts[3].subtract(plDebit) : amounts[3];
            amounts[6] = moved ? amounts[6].subtract(plCredit) : amounts[6];
            amounts[9] = sameYear && period <= end ? amounts[9].subtract(plDebit) : amounts[9];
            amounts[12] = sameYear && period <= end ? amounts[12].subtract(plCredit) : amounts[12];
        }
        return amounts;
    }

    private static BigDecimal value(Object[] row, int amountIndex) {
        Object value = row[6 + amountIndex];
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    private static BigDecimal[] zeros() {
        BigDecimal[] zeros = new BigDecimal[AMOUNTS.size()];
        Arrays.fill(zeros, BigDecimal.ZERO);
        return zeros;
    }

    private static boolean allZero(BigDecimal[] sum, String amount) {
        for (String kind : new String[] {"local", "for", "qty"}) {
            if (sum[AMOUNTS.indexOf(amount + kind)].signum() != 0) {
                return false;
            }
        }
        return true;
    }

    private DataSet result(List<String[]> items, List<String> dimensions, List<String> accountFields, RowMeta balanceMeta,
            Map<List<Object>, BigDecimal[]> sums) {
        Map<Long, Object[]> accountValues = new HashMap<>();
        RowMeta accountMeta = null;
        if (!accountFields.isEmpty()) {
            Set<Object> accountIds = new LinkedHashSet<>();
            sums.keySet().forEach(key -> accountIds.add(key.get(0)));
            try (DataSet accounts = EntitySql.query("bd_accountview", "id, " + String.join(", ", accountFields),
                    new QFilter[] {new QFilter("id", "in", accountIds)}, null, -1)) {
                accountMeta = accounts.getRowMeta();
                accounts.remainingRows().forEach(account -> accountValues.put(((Number) account[0]).longValue(), account));
            }
        }
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            String path = items.get(i)[0];
            DataType dataType = "account".equals(path) ? DataType.LongType
                    : AMOUNTS.contains(path) ? DataType.BigDecimalType
                    : path.startsWith("account.") ? accountMeta.getFields()[1 + accountFields.indexOf(path.substring(8))].getDataType()
                    : balanceMeta.getFields()[6 + AMOUNTS.size() + dimensions.indexOf(path)].getDataType();
            fields[i] = new Field(items.get(i)[1], dataType);
        }
        List<Object[]> rows = new ArrayList<>(sums.size());
        sums.forEach((key, sum) -> {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String path = items.get(i)[0];
                values[i] = "account".equals(path) ? key.get(0)
                        : AMOUNTS.contains(path) ? sum[AMOUNTS.indexOf(path)]
                        : path.startsWith("account.") ? accountValues.get((Long) key.get(0))[1 + accountFields.indexOf(path.substring(8))]
                        : key.get(1 + dimensions.indexOf(path));
            }
            rows.add(values);
        });
        return new DataSet(new RowMeta(fields), rows);
    }
}
