/*
 * Turns an org, book type and period given by number into the ids of accounts that have a balance
 * row in that one period, optionally limited to one account level. The JSON entry point parses the
 * request and the core method validates it, then chains its lookups. The org and book type ids
 * build the book, the book gives its period type, and the period type plus the number give the
 * period id. Those ids select the account table in use for that period. A level query may build an
 * allow-set, and the balance rows for the account field are checked against it.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 查询科目id List
 *
 */
public class AccountIdsByBalanceServiceImpl implements AccountIdsByBalanceService {

    private static final Log log = LogFactory.getLog(AccountIdsByBalanceServiceImpl.class);

    @Override
    public String getAccountIdsByBalance(String param) {
        try {
            // A null or empty request returns null, not an empty JSON array.
            if (StringUtils.isEmpty(param)) {
                return null;
            }

            AccountIdsByBalanceParam queryParam = JSONUtils.cast(param, AccountIdsByBalanceParam.class);
            Set<Long> result = doGetAccountIdsByBalance(queryParam);
            return JSONUtils.toString(result);
        } catch (Exception e) {
            if (e instanceof KDBizException) {
                log.warn("getAccountIdsByBalance biz warn: " + e.getMessage());
            } else {
                log.error("getAccountIdsByBalance fail: " + e.getMessage(), e);
            }
            // Business errors are logged only as warnings, other failures with their stack trace.
            // Runtime exceptions are rethrown unchanged and checked ones are wrapped, so callers
            // only ever see unchecked exceptions.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * 获得科目Id列表（返回的Id是账簿启用的科目体系下的科目Id）
     */
    public Set<Long> doGetAccountIdsByBalance(AccountIdsByBalanceParam model) {
        // The fields are checked in a fixed order, so a request missing several values reports
        // only the first.
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("查询参数不能为空。", "AccountIdsByBalanceServiceImpl_0", "fi-gl-mservice"));
        }
        if (StringUtils.isBlank(model.getOrgNumber())) {
            throw new KDBizException(ResManager.loadKDString("组织编码不能为空。",
                    "AccountIdsByBalanceServiceImpl_6", "fi-gl-mservice"));
        }
        if (StringUtils.isBlank(model.getBookTypeNumber())) {
            throw new KDBizException(ResManager.loadKDString("账簿类型编码不能为空。",
                    "AccountIdsByBalanceServiceImpl_7", "fi-gl-mservice"));
        }
        if (StringUtils.isBlank(model.getPeriodNumber())) {
            throw new KDBizException(ResManager.loadKDString("期间编码不能为空。",
                    "AccountIdsByBalanceServiceImpl_8", "fi-gl-mservice"));
        }

        // Each lookup throws a business error when its number matches no record, so the steps
        // below can rely on real ids.
        long orgId = getOrgId(model.getOrgNumber());
        long bookTypeId = getBookTypeId(model.getBookTypeNumber());

        AccountBookInfo bookInfo = new AccountBookInfo(orgId, bookTypeId);
        long periodTypeId = bookInfo.getPeriodTypeId();

        // A period type id of 0 means the book has none, and the period number cannot be resolved
        // without it.
        if (periodTypeId == 0L) {
            throw new KDBizException(ResManager.loadKDString("账簿对应的期间类型为空，请检查账簿配置。",
                    "AccountIdsByBalanceServiceImpl_2", "fi-gl-mservice"));
        }

        // The period is matched by its number within the book's period type, not across all period
        // types.
        DynamicObject periodDyn = queryPeriodIdByNumber(periodTypeId, model.getPeriodNumber());
        if (periodDyn == null) {
            throw new KDBizException(ResManager.loadKDString("期间为空，请检查期间编码是否正确。",
                    "AccountIdsByBalanceServiceImpl_3", "fi-gl-mservice"));
        }
        long periodId = periodDyn.getLong("id");

        // The account table is looked up for this period, so the ids returned come from the table
        // that the book uses in the requested period.
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        if (accountTableId == 0) {
            throw new KDBizException(ResManager.loadKDString("账簿对应的科目表为空，请检查账簿配置。",
                    "AccountIdsByBalanceServiceImpl_1", "fi-gl-mservice"));
        }

        // 按科目级次查询科目
        Set<Long> accountIdSet = queryAccountIdsByLevel(model.getAccountLevel(), orgId, accountTableId, periodId);

        // The two request flags map directly onto the balance query options. Special accounts and
        // assist-group summing are switched off.
        QueryParam queryParam = new QueryParam();
        queryParam.setZeroBalNoDisplay(model.isNoZeroBalance());
        queryParam.setZeroAmtNoDisplay(model.isNoZeroActivity());
        queryParam.setSpecialAccount(false);
        queryParam.setSumAssgrp(false);

        Set<Long> resultIds = new HashSet<>();

        // field -- account, 科目
        try (DataSet ds = BalanceQueryExecutor.getInstance().getBalance("account", new Long[]{orgId}, bookTypeId, accountTableId,
                periodId, periodId, queryParam)) {
            // The period id is passed as both start and end, so only that one period is read. Rows
            // with a null or 0 account are skipped, and the set drops an account that shows up on
            // several rows.
            for (Row row : ds) {
                Long accountId = row.getLong("account");

                if (accountId == null || accountId.longValue() == 0) {
                    continue;
                }

                // 获取到的科目id需要和科目级次查询到的结果过滤一遍
                if (accountIdSet != null && !accountIdSet.contains(accountId)) {
                    // A null allow-set means level 0, so every non-zero account passes. An empty
                    // set, from a level that has no accounts, makes the whole result empty.
                    continue;
                }

                resultIds.add(accountId);
            }
        }

        // Never null; when nothing matches, the result is an empty set.
        return resultIds;
    }

    /**
     * Returns null for level 0 so the caller skips filtering. A level of -1 filters on isleaf, and
     * any other value, such as 2, filters on the level field as given.
     */
    private Set<Long> queryAccountIdsByLevel(int accountLevel, long orgId, long accountTableId, long periodId) {
        if (accountLevel == 0) {
            return null;
        }

        List<QFilter> filters = new ArrayList<>();

        if (accountLevel == -1) {
            filters.add(new QFilter("isleaf", "=", "1"));
        } else {
            filters.add(new QFilter("level", "=", accountLevel));
        }

        IAccountQueryService accountQueryService = BDGLServiceFactory.getService(IAccountQueryService.class);

        Set<Long> ids = new HashSet<>();

        Set<Long> orgIds = new HashSet<>();
        orgIds.add(orgId);

        // Accounts are read for the single org, in the given period and account table, and only
        // the id column is selected.
        try (DataSet ds = accountQueryService.queryAccount(orgIds, periodId, accountTableId, filters, "id")) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                if (id == null || id.longValue() == 0) {
                    continue;
                }

                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Looks for an exact number match. A missing org raises a business error rather than returning
     * 0.
     */
    private long getOrgId(String orgNumber) {
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org",
                "id", new QFilter[]{new QFilter("number", "=", orgNumber)});

        if (orgDyn == null) {
            throw new KDBizException(ResManager.loadKDString("核算主体为空。",
                    "AccountIdsByBalanceServiceImpl_4", "fi-gl-mservice"));
        }

        return orgDyn.getLong("id");
    }

    /**
     * Same pattern as the org lookup: an unknown book type number raises a business error.
     */
    private long getBookTypeId(String bookTypeNumber) {
        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype",
                "id", new QFilter[]{new QFilter("number", "=", bookTypeNumber)});

        if (bookTypeDyn == null) {
            throw new KDBizException(ResManager.loadKDString("账簿类型不存在。", "AccountIdsByBalanceServiceImpl_5", "fi-gl-mservice"));
        }
        return bookTypeDyn.getLong("id");
    }

    private DynamicObject queryPeriodIdByNumber(long periodTypeId, String periodNumberStr) {
        // A blank number returns null, which the caller turns into the period-not-found error.
        if (StringUtils.isBlank(periodNumberStr)) {
            return null;
        }

        QFilter fpt = new QFilter("periodtype", "=", periodTypeId);
        QFilter fpn = new QFilter("number", "=", periodNumberStr);

        return QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{fpt, fpn});
    }
}
