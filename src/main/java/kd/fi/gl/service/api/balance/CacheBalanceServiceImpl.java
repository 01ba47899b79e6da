/*
 * Serves paged balance queries and can keep a full result per request id for reuse. queryBalance
 * looks up the cache id stored under the request id in the Balance distributed cache. If the Algo
 * cached data set it names can be read, a page of it is returned. Otherwise it runs the balance
 * query, merges rows by their non-BigDecimal columns, caches a copy and records the new cache id
 * before returning the page. clearCache drops both the distributed-cache mapping and the Algo
 * cached data set for a request id, so the next call with that id queries again.
 */
package kd.fi.gl.service.api.balance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class CacheBalanceServiceImpl {

    private static final Log LOG = ExtLogFactory.getLog(CacheBalanceServiceImpl.class, "[balance restful api CacheBalanceServiceImpl] ");

    /**
     * 使用缓存来查询余额
     */
    public DataSet queryBalance(String requestId, int offSet, int limit, String selector, Long[] orgIds, long bookTypeId,
        long accountTableId, long beginPeriodId, long endPeriodId, QueryParam param, Map<String, Set<Object>> flexFilter) {
        LOG.info("queryBalance param requestId:" + requestId + ", offSet:" + offSet + ", limit:" + limit +
            ", selector:" + selector + ", orgIds:" + orgIds + ", bookTypeId:" + bookTypeId +
            ", accountTableId:" + accountTableId + ", beginPeriodId:" + beginPeriodId + ", endPeriodId:" + endPeriodId +
            ", param:" + param + ", flexFilter:" + flexFilter);

        // Without a request id there is no key to store or find a result under, so every page
        // reruns the full query and aggregation.
        if (StringUtils.isBlank(requestId)) {
            LOG.info("queryBalance without cache, requestId is blank");
            return getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param, flexFilter)
                .limit(offSet, limit);
        }

        // 获取缓存ID
        String cacheId = getCacheId(requestId);

        // 尝试从缓存中获取
        if (StringUtils.isNotBlank(cacheId)) {
            LOG.info("queryBalance try get from cache, requestId:" + requestId + ", cacheId:" + cacheId);
            // A null result means the cached data set could not be read, for example because it
            // was removed, and the code falls through to a fresh query that overwrites the
            // mapping.
            DataSet cachedDataSet = getCachedDataSet(cacheId, offSet, limit);
            if (cachedDataSet != null) {
                LOG.info("queryBalance hit cache, requestId:" + requestId);
                return cachedDataSet;
            }
        }

        // 缓存未命中，从数据库查询
        LOG.info("queryBalance cache miss, query from database, requestId:" + requestId);
        // The full aggregated result is fetched without paging, so the cached copy can serve any
        // later offset and limit for this request id.
        DataSet balanceSet = getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param, flexFilter);

        // 写入缓存
        putCacheDataSet(requestId, balanceSet.copy());

        // The copy, not balanceSet, was handed to the cache, so balanceSet is still available to
        // be paged here.
        return balanceSet.limit(offSet, limit);
    }

    /**
     * Does nothing when the request id is blank or no cache id is recorded for it. Otherwise it
     * removes the mapping first and then the Algo data set, and each step logs its own failure
     * without stopping the other.
     */
    public void clearCache(String requestId) {
        if (StringUtils.isBlank(requestId)) {
            LOG.info("clearCache skip, requestId is blank");
            return;
        }

        // The key is needed for the removal, while the cache id is needed for the Algo removal and
        // the logs.
        String cacheKey = getCacheKey(requestId);
        String cacheId = getCacheId(requestId);

        if (StringUtils.isBlank(cacheId)) {
            LOG.info("clearCache skip, cacheId not found, requestId:" + requestId);
            return;
        }

        LOG.info("clearCache start, requestId:" + requestId + ", cacheId:" + cacheId);

        // 1. 清除分布式缓存中的缓存ID
        removeDistributeCache(requestId, cacheKey, cacheId);

        // 2. 清除ALGO层的缓存数据（CachedDataSet）
        removeAlgoCache(requestId, cacheId);

        LOG.info("clearCache end, requestId:" + requestId + ", cacheId:" + cacheId);
    }

    /**
     * Errors are logged and swallowed so that clearCache still goes on to remove the Algo data
     * set.
     */
    private void removeDistributeCache(String requestId, String cacheKey, String cacheId) {
        try {
            getDistributeCache().remove(cacheKey);
            LOG.info("clearCache remove distributeCache success, requestId:" + requestId + ", cacheId:" + cacheId);
        } catch (Exception e) {
            LOG.error("clearCache remove distributeCache failed, requestId:" + requestId + ", cacheId:" + cacheId, e);
        }
    }

    /**
     * Errors are logged and swallowed; in that case the mapping is already gone, so later queries
     * run fresh whatever remains in Algo.
     */
    private void removeAlgoCache(String requestId, String cacheId) {
        try {
            Algo.removeCacheDataSet(cacheId);
            LOG.info("clearCache remove algoCache success, requestId:" + requestId + ", cacheId:" + cacheId);
        } catch (Exception e) {
            LOG.error("clearCache remove algoCache failed, requestId:" + requestId + ", cacheId:" + cacheId, e);
        }
    }

    /**
     * The request id gets a class-specific suffix, for example abc gives
     * abc:CacheBalanceServiceImpl, so these entries are kept apart from other keys in the Balance
     * cache module.
     */
    private String getCacheKey(String requestId) {
        return requestId + ":CacheBalanceServiceImpl";
    }

    /**
     * Callers treat a blank result, including null, as no cached result for this request.
     */
    private String getCacheId(String requestId) {
        return getDistributeCache().get(getCacheKey(requestId));
    }

    /**
     * Any failure while reading or converting the cached set is logged and turned into null, which
     * queryBalance treats as a cache miss.
     */
    private DataSet getCachedDataSet(String cacheId, int offSet, int limit) {
        try {
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
            return cachedDataSet.toDataSet(Algo.create(this.getClass().getName() + "#queryCacheBalance"), false).limit(offSet, limit);
        } catch (Exception e) {
            LOG.error("getCachedDataSet error, cacheId:" + cacheId, e);
            return null;
        }
    }

    /**
     * Caches the full aggregated set with the default hint and stores its cache id under the
     * request key, replacing any id recorded earlier for this request.
     */
    private void putCacheDataSet(String requestId, DataSet balanceSet) {
        CachedDataSet cachedDataSet = balanceSet.cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();
        getDistributeCache().put(getCacheKey(requestId), cacheId);
        LOG.info("putCacheDataSet success, requestId:" + requestId + ", cacheId:" + cacheId);
    }

    /**
     * When flexFilter has entries, param is changed in place: it gets the flex main entity type,
     * and the flex filters are added to any existing custom filter. The query result is then
     * merged by groupByBalance.
     */
    private DataSet getBalance(String selector, Long[] orgIds, long bookTypeId,
            long accountTableId, long beginPeriodId, long endPeriodId, QueryParam param, Map<String, Set<Object>> flexFilter) {
        if (flexFilter != null && !flexFilter.isEmpty()) {
            LOG.info("getBalance build flex filter");
            FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexFilter, OrmJoinType.AUTO, true);
            param.setBalEntityType(flexDynamicOrmVO.getMainEntityType());
            if (Objects.isNull(param.getCustomFilter())) {
                param.setCustomFilter(flexDynamicOrmVO.getFilters());
            } else {
                param.getCustomFilter().addAll(flexDynamicOrmVO.getFilters());
            }
            // For example, selector "a,b" with flex select fields x and y becomes "a,b,x,y".
            selector = selector + "," + String.join(",", flexDynamicOrmVO.getSelectFields());
        }
        LOG.info("getBalance execute query, selector:" + selector);
        
        DataSet balanceSet = BalanceQueryExecutor.getInstance()
                .getBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
        
        // 执行分组聚合操作
        balanceSet = groupByBalance(balanceSet);
        
        return balanceSet;
    }

    private DistributeCache getDistributeCache() {
        return CacheHelper.getDistributeCache(CacheModule.Balance);
    }
    
    /**
     * 对余额数据进行分组聚合
     * 按所有非金额字段进行分组，对金额字段进行求和
     *
     * @param balanceSet 余额数据集
     * @return 聚合后的数据集
     */
    public DataSet groupByBalance(DataSet balanceSet) {
        // Null or empty input is returned unchanged, so no grouping is set up on an empty set.
        if (balanceSet == null || balanceSet.isEmpty()) {
            return balanceSet;
        }
        
        RowMeta rowMeta = balanceSet.getRowMeta();
        Set<String> amountFields = new HashSet<>();
        List<String> nonAmountFields = new ArrayList<>();
        
        // 遍历所有字段，判断是金额字段还是非金额字段
        for (Field field : rowMeta.getFields()) {
            String fieldName = field.getName();
            DataType dataType = field.getDataType();
            
            // Only the column's data type decides, so any BigDecimal column is summed, whatever
            // its name.
            if (isAmountField(dataType)) {
                // 金额字段（BigDecimal类型）
                amountFields.add(fieldName);
            } else {
                // 非金额字段，用于分组
                nonAmountFields.add(fieldName);
            }
        }
        
        LOG.info("groupByBalance amountFields:" + amountFields + ", nonAmountFields:" + nonAmountFields);
        
        // 执行分组聚合
        GroupbyDataSet groupbyDataSet = balanceSet.groupBy(nonAmountFields.toArray(new String[0]));
        
        // 对金额字段执行求和操作
        amountFields.stream().forEach(field -> groupbyDataSet.sum(field));
        
        return groupbyDataSet.finish();
    }
    
    /**
     * 判断字段是否为金额字段
     * 金额字段为BigDecimal类型
     *
     * @param dataType 字段类型
     * @return true表示是金额字段，false表示不是
     */
    private boolean isAmountField(DataType dataType) {
        return dataType == DataType.BigDecimalType;
    }
}
