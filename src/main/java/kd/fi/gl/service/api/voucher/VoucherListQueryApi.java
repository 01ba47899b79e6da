/*
 * Answers a paged voucher list query. The constructor turns the configured response fields into a
 * sorted select-field map. innerHandle then checks the page size and builds a
 * VoucherListQueryParam from the stored org, book type and period ids plus the request's filters.
 * It fetches rows and the total count through VoucherListQueryApiReader, copies rows into the page
 * until the limit or the payload cap is reached, and adds a pagination block. When more rows
 * remain, it removes a distributed cache entry keyed by the query's hash.
 */
package kd.fi.gl.service.api.voucher;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.util.SQLUtil;
import kd.bos.open.v3.core.util.rest.HttpUtil;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.HashUtils;
import kd.fi.gl.util.voucher.VoucherListQueryParam;

public class VoucherListQueryApi {
	/**
	 * Distributed cache; in this class it is only used to remove the entry whose key is the
	 * SHA-256 hex of the query parameter's string form.
	 */
	private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.RestFull_Voucher_List);
	public static final List<String> TEMP_FIELDS = Arrays.asList("#return_data",//
			"#pagination",//
			"#pagination.offset",//
			"#pagination.limit",//
			"#pagination.has_more",//
			"#pagination.total",//
			"#pagination.count");

	/**
	 * Select-field map built once by prepareRequires and passed unchanged into every
	 * VoucherListQueryParam.
	 */
	Map<String, Object> requires;
	/**
	 * Holds the org.id, booktype.id and period.id lists that buildVoucherListQueryParam reads;
	 * only the two-argument constructor sets it.
	 */
	Map<String, Object> queryParams;
	public static final String DEFAULT_MAX_PAGE_SIZE = "10000";

	public VoucherListQueryApi(DynamicObject config) {
		DynamicObjectCollection responseBodyFields =
				config.getDynamicObjectCollection("open_rest_resp_body");
		List<String> requiresFields = new ArrayList<>(responseBodyFields.size());
		for (DynamicObject object : responseBodyFields) {
			requiresFields.add(object.getString("resp_body_full_name"));
		}
		// The envelope paths in TEMP_FIELDS are dropped here, so they never reach prepareRequires
		// as voucher columns.
		requiresFields.removeAll(TEMP_FIELDS);
		this.requires = prepareRequires(requiresFields);
	}

	public VoucherListQueryApi(DynamicObject config, Map<String, Object> queryParams) {
		this(config);
		this.queryParams = queryParams;
	}

	public RestApiResponse<Object> handle(Map<String, Object> path, Map<String, Object> query) {
		return innerHandle(path, query);
	}

	RestApiResponse<Object> innerHandle(Map<String, Object> formatPath,
			Map<String, Object> formatQueryParam) {

		int offset = D.i(formatQueryParam.get("offset"));
		// The page size is checked before any query is built, so a negative or too-large limit
		// fails without touching the voucher service.
		int pageSize = getPageSize(formatQueryParam);

		VoucherListQueryParam queryParam = buildVoucherListQueryParam(formatPath, formatQueryParam);

		// fetch the data and total count through the voucher list query service
		VoucherListQueryApiReader apiReader = new VoucherListQueryApiReader(queryParam);
		List<Map<String, Object>> reader = apiReader.fetchBatchData();
		// This is a second reflective call with the same parameter, separate from the data fetch
		// above.
		int realCount = apiReader.getRealCount();

		Map<String, Object> data = prepareReturnData(reader, offset, pageSize, realCount);
		Map<String, Object> pagination =
				(Map<String, Object>) data.get("pagination");
		// has_more holds a Boolean, so concatenating it with an empty string yields "true" or
		// "false" for the comparison.
		if (pagination != null
				&& Objects.equals("true", pagination.get("has_more") + "")) {
			String cacheKey = HashUtils.computeStringHashAsHex(queryParam.toString(), "SHA-256");
			this.cache.remove(cacheKey);
		}
		return new RestApiResponse<>(HttpStatusCode.OK, data);
	}

	protected VoucherListQueryParam buildVoucherListQueryParam(Map<String, Object> formatPath,
			Map<String, Object> formatQueryParam) {
		VoucherListQueryParam queryParam = new VoucherListQueryParam();
		// Sets.newHashSet drops duplicate ids, so [1, 1, 2] becomes {1, 2}.
		queryParam.setOrgIds(Sets.newHashSet((List) queryParams.get("org.id")));
		queryParam.setBookTypeIds(Sets.newHashSet((List) queryParams.get("booktype.id")));
		queryParam.setPeriodIds(Sets.newHashSet((List) queryParams.get("period.id")));
		queryParam.setSelectFields(this.requires);
		QFilter filter = null;
		QFilter flexFilter = null;
		int limit = D.i(formatQueryParam.get("limit"));
		for (Map.Entry<String, Object> entry : formatQueryParam.entrySet()) {
			// Keys are matched by prefix, so every org., booktype. and period. key is skipped, and
			// so is any key starting with offset or limit.
			if (entry.getKey().startsWith("org.") || entry.getKey().startsWith("booktype.")
					|| entry.getKey().startsWith("period.") || entry.getKey().startsWith("offset")
					|| entry.getKey().startsWith("limit")) {
				continue;
			}
			// For example, with limit 50 a filter list of 60 ids throws before any filter is
			// built.
			if (entry.getValue() instanceof List && ((List) entry.getValue()).size() > limit) {
				throw new IllegalArgumentException(String.format(
						"The list size of parameter '%s' exceeds the page limit of %d. Please reduce the number of items in the request.",
						entry.getKey(), limit));
			}
			// Assistant-group keys go into a separate flex filter. Within each filter every key
			// becomes an "in" condition, ANDed with the earlier ones.
			if (entry.getKey().startsWith("entries.assgrp")) {
				if (flexFilter == null) {
					flexFilter = new QFilter(entry.getKey(), "in", entry.getValue());
				} else {
					flexFilter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
				}
			} else {
				if (filter == null) {
					filter = new QFilter(entry.getKey(), "in", entry.getValue());
				} else {
					filter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
				}
			}
		}
		if (filter != null) {
			queryParam.setFilters(Collections.singletonList(filter));
		}
		if (flexFilter != null) {
			queryParam.setFlexFilters(Collections.singletonList(flexFilter));
		}
		queryParam.setStart(D.i(formatQueryParam.get("offset")));
		queryParam.setLimit(limit);
		queryParam.validate();
		return queryParam;
	}

	int getPageSize(Map<String, Object> formatQueryParam) {
		int pageSize = D.i(formatQueryParam.get("limit"));
		String maxPageSizeStr = OpenApiDataServiceFactory.getOpenApiDataService()
				.getSysParameter("api_query_maxpagesize", DEFAULT_MAX_PAGE_SIZE);
		// For example, limit 12000 against the default maximum of 10000 gives a 400 response.
		if (pageSize > D.i(maxPageSizeStr)) {
			throw new RestApiException(
					String.format(
							ResManager.loadKDString("每页条数【%1$s】超过了最大允许值【%2$s】。",
									"VoucherListQueryApi_1", GLApp.instance.mServiceModule()),
							pageSize, D.i(maxPageSizeStr)),
					HttpStatusCode.BAD_REQUEST);
		} else if (pageSize < 0) {
			throw new RestApiException(
					String.format(
							ResManager.loadKDString("每页条数传值不合法，当前为【%1$s】。",
									"VoucherListQueryApi_0", GLApp.instance.mServiceModule()),
							pageSize),
					HttpStatusCode.BAD_REQUEST);
		}
		return pageSize;
	}

	Map<String, Object> prepareReturnData(List<Map<String, Object>> reader, int offset, int pageSize,
			int realCount) {
		Map<String, Object> result = getResult(reader, pageSize);
		List<Object> objects = (List<Object>) result.get("data");
		Map<String, Object> pagination = new HashMap<>(5);
		pagination.put("offset", offset);
		pagination.put("limit", pageSize);
		// For example, total 250, offset 100 and 100 rows on the page gives 250 > 200, so has_more
		// is true.
		pagination.put("has_more", realCount > (offset + objects.size()));
		pagination.put("count", objects.size());
		pagination.put("total", realCount);

		Map<String, Object> data = new HashMap<>(2);
		data.put("pagination", pagination);
		data.put("data", objects);
		return data;
	}

	protected Map<String, Object> getResult(List<Map<String, Object>> reader, int limit) {
		Map<String, Object> map = new HashMap<>(2);
		long maxPayloadSize = HttpUtil.getMaxPayloadSize();
		long currentSize = 0L;
		List<Map<String, Object>> rowList = new ArrayList<>(100);
		// Each row is sized and checked before it is added, so the row that pushes the running
		// total over the cap throws instead of being returned.
		for (Map<String, Object> row : reader) {
			// The size test comes before the add, so a limit of 0 yields no row.
			if (rowList.size() >= limit) {
				break;
			}
			currentSize = checkTotalBytes(currentSize, row, maxPayloadSize);
			rowList.add(row);
		}
		map.put("data", rowList);

		return map;
	}

	private static long checkTotalBytes(long totalBytes, Object item, long maxPayloadSize) {
		// Adds this row's estimated object size to the running total, then delegates the limit
		// test to the two-argument overload.
		totalBytes += DbUtil.getObjectSize(item);
		checkTotalBytes(totalBytes, maxPayloadSize);
		return totalBytes;
	}

	/**
	 * 检查查询结果大小是否超过上限，超过上限不再查询
	 */
	static void checkTotalBytes(long totalBytes, long maxPayloadSize) {
		if (totalBytes > maxPayloadSize) {
			throw new RestApiException(
					String.format(ResManager.loadKDString(
							"查询结果超过了“%s”字节，此措施是为了限制查询结果集的大小以降低系统OOM的风险。建议解决办法：调整业务实现为分批处理避免一次查询太多数据，或联系管理员调整租户参数 open_rest_max_payload_size 提高上限。",
							"VoucherListQueryApi_2", GLApp.instance.mServiceModule()),
							maxPayloadSize),
					HttpStatusCode.PAYLOAD_TOO_LARGE);
		}
	}

	/**
	 * Builds the select-field map in a TreeMap, so keys stay sorted. A flat name maps to 1. A
	 * dotted name such as "entries.account.number" is split into its segments and handed to
	 * SQLUtil.addEntryProperty.
	 */
	protected Map<String, Object> prepareRequires(List<String> requiresFields) {
		Map<String, Object> requires = new TreeMap<>();
		for (String readerField : requiresFields) {
			if (readerField == null) {
				continue;
			}
			if (readerField.indexOf('.') < 0) {
				requires.put(readerField, 1);
				continue;
			}
			String[] path = readerField.split("\\.");
			SQLUtil.addEntryProperty(requires, path);
		}
		return requires;
	}

}
