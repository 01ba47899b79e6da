/*
 * Splits one balance record that spans a range of periods into one record per period, as a
 * post-processing hook for custom table data. process checks the required id fields and loads the
 * period list for the book's period type, ordered and cached. It then picks a baseline period a
 * configured number of periods after the largest current period among books of that type.
 * getUnzipType classifies the range. For multi-period ranges, dealFieldDataMap emits one row per
 * consecutive pair of periods, and buildFieldDataMap builds each later row. Period lists are
 * shared through a process-wide local cache, and the maximum current period through an entity
 * cache plus a per-thread cache.
 */
package kd.fi.gl.service.unzipbalance;

import com.kingdee.bos.qing.api.customtable.interfaces.IQingEntityDataPostProcessor;
import com.kingdee.bos.qing.api.customtable.model.FieldData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.common.Tuple;

public class UnzipBalanceService implements IQingEntityDataPostProcessor {

    /**
     * Keys are checked with an ".id" suffix, so the input must carry org.id, booktype.id,
     * period.id and endperiod.id.
     */
    private static final Set<String> MUST_INPUT_FIELDS_SET = new HashSet<>(Arrays.asList("org", "booktype", "period", "endperiod"));
    private static final Set<String> BEGIN_FIELD_NAME = new HashSet<>(Arrays.asList("beginqty", "beginfor", "beginlocal"));
    private static final Set<String> CURRENT_PERIOD_FIELD_NAME = new HashSet<>(Arrays.asList("debitqty", "creditqty", "debitfor", "creditfor", "debitlocal", "creditlocal"));
    private static final Set<String> YEAR_FIELD_NAME = new HashSet<>(Arrays.asList("yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty", "yearcreditfor", "yearcreditlocal"));
    /**
     * Maps each opening-balance field to its closing field, because generated rows copy the
     * original closing value into the opening field.
     */
    private static final Map<String, String> BEGIN_TO_END_FIELD_MAP;
    /**
     * Zero with scale 10, written into the movement fields and, across a year boundary, into the
     * year-to-date fields of generated rows.
     */
    private static final BigDecimal ZERO = new BigDecimal(BigInteger.ZERO, 10);
    private static final Log LOG = LogFactory.getLog(UnzipBalanceService.class);

    static {
        Map<String, String> beginToEndFieldMap = new HashMap<>(8);
        beginToEndFieldMap.put("beginqty", "endqty");
        beginToEndFieldMap.put("beginfor", "endfor");
        beginToEndFieldMap.put("beginlocal", "endlocal");
        BEGIN_TO_END_FIELD_MAP = Collections.unmodifiableMap(beginToEndFieldMap);
    }

    @Override
    public List<Map<String, FieldData>> process(Map<String, FieldData> map) {
        // When required fields are missing, the record is passed through as a single row instead
        // of raising an error.
        if (!containsAllMustInputField(map.keySet())) {
            LOG.warn(ResManager.loadKDString("参数中缺少必须要传的字段，无法解析。", "UnzipBalanceService_0", "fi-gl-mservice"));
            return Collections.singletonList(map);
        }
        // Raw id values must arrive as BigDecimal; any other type raises ClassCastException at
        // this cast.
        long orgId = ((BigDecimal)getValue(map, getFieldIdName("org"))).longValue();
        long bookTypeId = ((BigDecimal)getValue(map, getFieldIdName("booktype"))).longValue();
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // Collects the sub-field names after the dot of every period.* and endperiod.* key, so
        // period.id and endperiod.name give {id, name}; this set becomes the select list for the
        // period query.
        Set<String> periodSelectFieldSet = map.keySet().stream()
                .filter(key -> (key.startsWith("period") || key.startsWith("endperiod")))
                .map(key -> key.split("\\.")[1])
                .collect(Collectors.toSet());
        // 1. 获取期间类型下, 各期间的索引信息
        Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple =
                getAllPeriodByType(bookInfo.getPeriodTypeId(), String.join(",", periodSelectFieldSet.toArray(new String[0])));

        // Offset in periods added to the current period, read from a bill parameter with default
        // 0.
        int toPeriod = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.mservice.unzipbalance.period", 0);
        long curPeriodId;
        // 以当前届期间为基准, toPeriod期后的期间
        // 添加缓存，最大的当前期间
        long maxCurPeriodId = getMaxCurPeriodId(bookInfo.getPeriodTypeId());
        // The largest current period among books sharing the period type is used only when it is
        // in the loaded list; otherwise this book's own current period is used.
        long effectiveCurPeriodId = periodTuple.item1.containsKey(maxCurPeriodId) ? maxCurPeriodId : bookInfo.getCurPeriodId();
        int curPeriodIndex = periodTuple.item1.get(effectiveCurPeriodId);
        // Example: with current index 5, offset 2 and 10 periods, the baseline is index 7; with
        // only 7 periods, index 7 is out of range and the last period, index 6, is used.
        if(periodTuple.item2.size() > curPeriodIndex + toPeriod) {
            curPeriodId =  periodTuple.item2.get(curPeriodIndex + toPeriod).getLong("id");
        } else {
            // 超过了最大期间，以最后一期为基准
            curPeriodId =  periodTuple.item2.get(periodTuple.item2.size() - 1).getLong("id");
        }

        // 2. 拆分类型
        UnzipType unzipType = getUnzipType(map, periodTuple, curPeriodId);

        // 3. 拆分
        return unzipBalance(map, unzipType, curPeriodId, periodTuple);
    }

    /**
     * 看是否涵盖所有字段
     */
    private boolean containsAllMustInputField(Set<String> fieldKeySet) {
        Set<String> mustInputFieldSet = new HashSet<>(8);
        for(String field : MUST_INPUT_FIELDS_SET) {
            mustInputFieldSet.add(getFieldIdName(field));
        }
        for(String beginField : BEGIN_FIELD_NAME) {
            // A present opening field makes its closing field mandatory, since buildFieldDataMap
            // reads that closing value for every generated row.
            if (fieldKeySet.contains(beginField)) {
                mustInputFieldSet.add(getEndFieldByBegin(beginField));
            }
        }
        return fieldKeySet.containsAll(mustInputFieldSet);
    }

    /**
     * Loads every period of the type in id order and returns an id-to-position map plus the rows
     * in that order; all later range arithmetic uses these positions. The cache key holds the
     * period type and the selected columns, so each column list has its own cached rows.
     */
    private Tuple<Map<Long, Integer>, List<DynamicObject>> getAllPeriodByType(long periodTypeId, String selectFields) {
        CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.UNZIP_BALANCE_PERIOD, periodTypeId, selectFields);
        Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple = LocalCacheHelper.get(cacheKey, Tuple.class);
        if (Objects.isNull(periodTuple)) {
            // The cache is read again under the class lock, so concurrent callers that both missed
            // still load the periods only once.
            synchronized (UnzipBalanceService.class) {
                periodTuple = LocalCacheHelper.get(cacheKey, Tuple.class);
                if (Objects.isNull(periodTuple)) {
                    DynamicObjectCollection periodDys = QueryServiceHelper.query("bd_period",
                            selectFields,
                            new QFilter[]{new QFilter("periodtype", "=", periodTypeId)},
                            "id",
                            -1);
                    List<DynamicObject> periodIdList = new ArrayList<>(periodDys.size());
                    Map<Long, Integer> periodIdToIndexMap = new HashMap<>(periodDys.size());
                    for (int i = 0; i < periodDys.size(); i++) {
                        DynamicObject periodDy = periodDys.get(i);
                        periodIdList.add(periodDy);
                        long periodId = periodDy.getLong("id");
                        periodIdToIndexMap.put(periodId, i);
                    }
                    periodTuple = new Tuple<>(periodIdToIndexMap, periodIdList);
                    LocalCacheHelper.put(cacheKey, periodTuple);
                }
            }
        }
        return periodTuple;
    }

    private UnzipType getUnzipType(Map<String, FieldData> map, Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple, long curPeriodId) {
        Map<Long, Integer> periodIdToIndexMap = periodTuple.item1;
        List<DynamicObject> periodDyList = periodTuple.item2;
        long periodId = ((BigDecimal) getValue(map, getFieldIdName("period"))).longValue();
        long endPeriodId = ((BigDecimal) getValue(map, getFieldIdName("endperiod"))).longValue();
        // An end period of 0 means the period after the baseline, or the baseline itself when it
        // is the last period.
        if (endPeriodId == 0) {
            //把0视为当前届到0期的结束
            if (periodIdToIndexMap.get(curPeriodId) + 1 >= periodDyList.size()) {
                //结束期间是最大期间
                endPeriodId = curPeriodId;
            } else {
                endPeriodId = periodDyList.get(periodIdToIndexMap.get(curPeriodId) + 1).getLong("id");
            }
        }
        // A range is single when start equals end or when end is the very next period, for example
        // positions 3 and 4.
        if (periodId == endPeriodId || (periodIdToIndexMap.get(periodId) + 1 == periodIdToIndexMap.get(endPeriodId))) {
            return UnzipType.SINGLE_PERIOD;
        }
        // Otherwise the years of the two period ids decide between one-year and cross-year
        // splitting.
        if (PeriodUtil.getYear(periodId) == PeriodUtil.getYear(endPeriodId)) {
            return UnzipType.MUL_PERIOD;
        }
        return UnzipType.CROSS_YEAR;
    }

    /**
     * Both multi-period kinds split the same way; the year-to-date handling for each row is
     * decided in dealFieldDataMap.
     */
    private List<Map<String, FieldData>> unzipBalance(Map<String, FieldData> map, UnzipType unzipType, long curPeriodId, Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple) {
        List<Map<String, FieldData>> result = new ArrayList<>(8);
        switch (unzipType) {
            case SINGLE_PERIOD:
                result.add(map);
                break;
            case MUL_PERIOD:
            case CROSS_YEAR:
                result.addAll(dealFieldDataMap(map,  curPeriodId, periodTuple));
                break;
            default:
                break;
        }
        return result;
    }

    private List<Map<String, FieldData>> dealFieldDataMap(Map<String, FieldData> map, long curPeriodId, Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple) {
        List<Map<String, FieldData>> result = new ArrayList<>(8);
        long periodId = ((BigDecimal) getValue(map, getFieldIdName("period"))).longValue();
        long endPeriodId = ((BigDecimal) getValue(map, getFieldIdName("endperiod"))).longValue();
        Map<Long, Integer> periodIdToIndexMap = periodTuple.item1;
        List<DynamicObject> periodDyList = periodTuple.item2;
        // Handles 0 as getUnzipType does, except when the baseline is last: endPeriodId then stays
        // 0 and endIndex becomes the list size, so the split runs through the final period.
        if (endPeriodId == 0 && periodIdToIndexMap.get(curPeriodId) + 1 < periodDyList.size()) {
            endPeriodId = periodDyList.get(periodIdToIndexMap.get(curPeriodId) + 1).getLong("id");
        }
        int startIndex = periodIdToIndexMap.get(periodId);
        int endIndex = endPeriodId == 0 ? periodDyList.size() : periodIdToIndexMap.get(endPeriodId);
        //如果是0期，那么周期只包括0期那一套数据
        if (startIndex + 1 < periodDyList.size()) {
            DynamicObject nextPeriodDy = periodDyList.get(startIndex + 1);
            Map<String, FieldData> fieldDataMap = new HashMap<>(8);
            for (Map.Entry<String, FieldData> fieldDataEntry : map.entrySet()) {
                String field = fieldDataEntry.getKey();
                FieldData fieldData = fieldDataEntry.getValue();
                if (field.startsWith("endperiod")) {
                    String periodField = field.split("\\.")[1];
                    fieldDataMap.put(field,
                            new FieldData(field, fieldData.getQingFieldName(), nextPeriodDy.get(periodField)));
                } else {
                    fieldDataMap.put(field, fieldData);
                }
            }
            result.add(fieldDataMap);
        } else {
            result.add(map);
        }

        // The year is taken from the start period, so every row falling in any later year gets
        // zero year-to-date figures.
        long curYear = PeriodUtil.getYear(periodId);
        // Example: start index 2 and end index 5 give the first row (2 to 3), then rows for
        // periods 3 and 4 ending at 4 and 5, three rows in all.
        for (int i = startIndex + 1; i < endIndex; i++) {
            DynamicObject periodDy = periodDyList.get(i);
            DynamicObject nextPeriodDy = null;
            // The final period has no successor, and buildFieldDataMap then keeps the original
            // endperiod values for that row.
            if (i + 1 < periodDyList.size()) {
                nextPeriodDy = periodDyList.get(i+1);
            }
            if (curYear == PeriodUtil.getYear(periodDy.getLong("id"))) {
                result.add(buildFieldDataMap(periodDy, nextPeriodDy, map, false));
            } else {
                // 跨年时本年累计为0
                result.add(buildFieldDataMap(periodDy, nextPeriodDy, map, true));
            }
        }
        return result;
    }

    /**
     * Builds the row for one later period. Period fields come from periodDy and end-period fields
     * from nextPeriodDy. Opening balances take the original closing balances and current movements
     * are zeroed. Year totals are zeroed only across a year boundary, and all other fields reuse
     * the original values.
     */
    private Map<String, FieldData> buildFieldDataMap(DynamicObject periodDy, DynamicObject nextPeriodDy, Map<String, FieldData> map, boolean crossYear) {
        Map<String, FieldData> fieldDataMap = new HashMap<>(8);
        for (Map.Entry<String, FieldData> fieldDataEntry : map.entrySet()) {
            String field = fieldDataEntry.getKey();
            FieldData oriFieldData = fieldDataEntry.getValue();
            String qingFieldName = oriFieldData.getQingFieldName();
            // Keys starting with endperiod never start with period, so these branches cannot
            // overlap.
            if (field.startsWith("period")) {
                String periodField = field.split("\\.")[1];
                fieldDataMap.put(field,
                        new FieldData(field, qingFieldName, periodDy.get(periodField)));
            } else if (field.startsWith("endperiod")
                    && Objects.nonNull(nextPeriodDy)) {
                String periodField = field.split("\\.")[1];
                fieldDataMap.put(field,
                        new FieldData(field, qingFieldName, nextPeriodDy.get(periodField)));
            } else if (BEGIN_FIELD_NAME.contains(field)) {
                // The closing field exists here because process only reaches this path after
                // containsAllMustInputField has required it.
                fieldDataMap.put(field,
                        new FieldData(field, qingFieldName, map.get(getEndFieldByBegin(field)).getRawValue()));
            } else if (CURRENT_PERIOD_FIELD_NAME.contains(field)
                    || ((YEAR_FIELD_NAME.contains(field) && crossYear))) {
                fieldDataMap.put(field,
                        new FieldData(field, qingFieldName, ZERO));
            } else {
                // Unchanged FieldData objects are shared with the input map, not copied.
                fieldDataMap.put(field, oriFieldData);
            }
        }
        return fieldDataMap;
    }

    private String getEndFieldByBegin(String beginField) {
        return BEGIN_TO_END_FIELD_MAP.get(beginField);
    }

    /**
     * Throws KDBizException naming the field when the key is absent.
     */
    private Object getValue(Map<String, FieldData> map, String field) {
        FieldData fieldData = map.get(field);
        if (Objects.nonNull(fieldData)) {
            return fieldData.getRawValue();
        }
        throw new KDBizException("field : " + field + " not exist");
    }

    private String getFieldIdName(String fieldName) {
        return fieldName + ".id";
    }

    /**
     * 获取期间类型下最大的当前期间ID
     *
     * @param periodTypeId 期间类型ID
     * @return 最大的当前期间ID，无账簿信息时返回0
     */
    private long getMaxCurPeriodId(long periodTypeId) {
        // A per-thread cache is checked first; on a miss, an entity cache over gl_accountbook
        // loads the value.
        String threadCacheKey = "unzip-max-curperiod-" + periodTypeId;
        Long cached = (Long) ThreadCache.get(threadCacheKey);
        if (cached != null) {
            return cached;
        }

        String entityCacheKey = "unzip_max_curperiod_" + periodTypeId;
        EntityLocalCacheService<Long> localCache = new EntityLocalCacheService<>("gl_accountbook");
        // The loader finds the greatest curperiod among books of this period type by sorting
        // descending and taking one row, and returns 0 when no book uses the type.
        Long maxPeriodId = localCache.getOrLoadSync(entityCacheKey, () -> {
            QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
            DynamicObjectCollection bookDys = QueryServiceHelper.query(
                    "gl_accountbook",
                    "curperiod",
                    new QFilter[]{periodTypeFilter},
                    "curperiod desc",
                    1);
            
            if (bookDys.isEmpty()) {
                return 0L;
            }
            return bookDys.get(0).getLong("curperiod");
        }, -1);

        // Only positive ids are stored in the thread cache, so a 0 result goes back to the entity
        // cache on the next call in the same thread.
        if (maxPeriodId != null && maxPeriodId > 0) {
            ThreadCache.put(threadCacheKey, maxPeriodId);
        }
        return maxPeriodId != null ? maxPeriodId : 0L;
    }

}
