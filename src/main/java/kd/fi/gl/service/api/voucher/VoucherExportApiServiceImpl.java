/*
 * Exports general-ledger vouchers as a downloadable CSV in which each row is one voucher entry.
 * exportVoucherCsv first checks the caller's org, book type and period numbers and turns them into
 * id filters. It then prepares the REST API definition's response field paths and pages through
 * the voucher list query, flattening each voucher into one row per entry. Every row is kept in
 * memory until the last page, then serialised in CSV_COLUMNS order with a BOM. The bytes go to the
 * temporary file cache, whose URL and file name are returned. CSV_COLUMNS, INTERNAL_DOT_KEYS and
 * PARAM_KEY_MAPPING are static and fixed once the static block has run.
 */
package kd.fi.gl.service.api.voucher;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.service.api.RestFullApiUtil;
import kd.fi.gl.service.voucher.VoucherExportApiService;

/**
 * 凭证列表导出API服务实现
 * 调用凭证列表RESTful查询API，分页取回所有凭证数据，
 * 按分录明细行拆分后构建扁平CSV（每行=一条分录），
 * 上传到临时缓存，返回下载URL。
 *
 */
public class VoucherExportApiServiceImpl implements VoucherExportApiService {

    private static final Log log = LogFactory.getLog(VoucherExportApiServiceImpl.class);

    /** 请求参数KEY */
    private static final String ORG_NUMBER = "org_number";
    /**
     * Besides naming request keys, these four keys appear in RESERVED_PARAMS, so the generic copy
     * loop in validateAndConvertQueryParameters never forwards them as they arrive.
     */
    private static final String BOOKTYPE_NUMBER = "booktype_number";
    private static final String PERIOD_NUMBER = "period_number";
    private static final String FILENAME = "filename";

    /** 保留参数（不参与列表查询） */
    private static final Set<String> RESERVED_PARAMS = Sets.newHashSet(ORG_NUMBER, BOOKTYPE_NUMBER, PERIOD_NUMBER, FILENAME);

    /** CSV列头名称（带entry.前缀表示分录字段） */
    private static final List<String> CSV_COLUMNS = new ArrayList<>();

    /** RESTful点号格式KEY（用于构建查询字段及参数KEY映射） */
    private static final List<String> INTERNAL_DOT_KEYS = new ArrayList<>();

    /**
     * 参数KEY映射表：前端下划线格式 -> 后端点号格式
     * 前端参数使用 org_number、entry.account_number 等下划线命名，
     * 后端使用 org.number、entries.account.number 等点号命名。
     * 自动从 INTERNAL_DOT_KEYS 推导映射（不含点号的KEY不加入映射），无需手工维护。
     */
    private static final Map<String, String> PARAM_KEY_MAPPING;
    static {
        // Each column name here must equal a key that buildFlatRow writes, because buildCsvBytes
        // looks cells up by these names. A column with no matching row key becomes an empty cell,
        // and a row key not listed here is never written.
        CSV_COLUMNS.add("bookeddate");
        CSV_COLUMNS.add("billno");
        CSV_COLUMNS.add("description");
        CSV_COLUMNS.add("org_name");
        CSV_COLUMNS.add("org_number");
        CSV_COLUMNS.add("period_name");
        CSV_COLUMNS.add("period_number");
        CSV_COLUMNS.add("vouchertype_name");
        CSV_COLUMNS.add("vouchertype_number");
        CSV_COLUMNS.add("booktype_name");
        CSV_COLUMNS.add("booktype_number");
        CSV_COLUMNS.add("sourcesys_name");
        CSV_COLUMNS.add("sourcesys_number");
        CSV_COLUMNS.add("submitter_name");
        CSV_COLUMNS.add("submitter_number");
        CSV_COLUMNS.add("entry.id");
        CSV_COLUMNS.add("entry.edescription");
        CSV_COLUMNS.add("entry.assgrp");
        CSV_COLUMNS.add("entry.debitori");
        CSV_COLUMNS.add("entry.creditori");
        CSV_COLUMNS.add("entry.debitlocal");
        CSV_COLUMNS.add("entry.creditlocal");
        CSV_COLUMNS.add("entry.localrate");
        CSV_COLUMNS.add("entry.expiredate");
        CSV_COLUMNS.add("entry.businessnum");
        CSV_COLUMNS.add("entry.account_name");
        CSV_COLUMNS.add("entry.account_number");
        CSV_COLUMNS.add("entry.currency_name");
        CSV_COLUMNS.add("entry.currency_number");
        CSV_COLUMNS.add("entry.comassist1_number");
        CSV_COLUMNS.add("entry.comassist2_number");
        CSV_COLUMNS.add("entry.maincfitem_name");
        CSV_COLUMNS.add("entry.maincfitem_number");

        // These dotted paths serve two purposes: they are the fields requested from the list
        // query, and they are the source of PARAM_KEY_MAPPING. Adding a field for export means
        // adding it here, in CSV_COLUMNS and in buildFlatRow.
        INTERNAL_DOT_KEYS.add("bookeddate");
        INTERNAL_DOT_KEYS.add("billno");
        INTERNAL_DOT_KEYS.add("description");
        INTERNAL_DOT_KEYS.add("org.name");
        INTERNAL_DOT_KEYS.add("org.number");
        INTERNAL_DOT_KEYS.add("booktype.name");
        INTERNAL_DOT_KEYS.add("booktype.number");
        INTERNAL_DOT_KEYS.add("period.name");
        INTERNAL_DOT_KEYS.add("period.number");
        INTERNAL_DOT_KEYS.add("vouchertype.name");
        INTERNAL_DOT_KEYS.add("vouchertype.number");
        INTERNAL_DOT_KEYS.add("submitter.name");
        INTERNAL_DOT_KEYS.add("submitter.number");
        INTERNAL_DOT_KEYS.add("sourcesys.name");
        INTERNAL_DOT_KEYS.add("sourcesys.number");

        // Entry-level paths share the "entries." prefix, which the mapping loop below rewrites to
        // the "entry." prefix used by CSV columns and request keys.
        INTERNAL_DOT_KEYS.add("entries.id");
        INTERNAL_DOT_KEYS.add("entries.edescription");
        INTERNAL_DOT_KEYS.add("entries.assgrp");
        INTERNAL_DOT_KEYS.add("entries.debitori");
        INTERNAL_DOT_KEYS.add("entries.creditori");
        INTERNAL_DOT_KEYS.add("entries.debitlocal");
        INTERNAL_DOT_KEYS.add("entries.creditlocal");
        INTERNAL_DOT_KEYS.add("entries.localrate");
        INTERNAL_DOT_KEYS.add("entries.expiredate");
        INTERNAL_DOT_KEYS.add("entries.businessnum");
        INTERNAL_DOT_KEYS.add("entries.account.name");
        INTERNAL_DOT_KEYS.add("entries.account.number");
        INTERNAL_DOT_KEYS.add("entries.currency.name");
        INTERNAL_DOT_KEYS.add("entries.currency.number");
        INTERNAL_DOT_KEYS.add("entries.maincfitem.name");
        INTERNAL_DOT_KEYS.add("entries.maincfitem.number");
        INTERNAL_DOT_KEYS.add("entries.comassist1.number");
        INTERNAL_DOT_KEYS.add("entries.comassist2.number");

        // Builds the reverse lookup from request keys to query keys. For example,
        // "entries.account.number" loses its prefix to give "account.number", which becomes
        // "entry.account_number". Likewise "org.number" becomes "org_number". The map is sized to
        // the key count, so it never has to resize.
        Map<String, String> mapping = new HashMap<>(INTERNAL_DOT_KEYS.size());
        for (String internalKey : INTERNAL_DOT_KEYS) {
            String inputKey;
            if (internalKey.startsWith("entries.")) {
                String afterPrefix = internalKey.substring("entries.".length());
                inputKey = "entry." + afterPrefix.replace(".", "_");
            } else if (internalKey.contains(".")) {
                inputKey = internalKey.replace(".", "_");
            } else {
                // Undotted keys such as "billno" already match on both sides, so they get no
                // entry; getOrDefault later passes them through unchanged.
                continue;
            }
            mapping.put(inputKey, internalKey);
        }
        PARAM_KEY_MAPPING = mapping;
    }
    /** 临时文件超时时间（秒）：2小时 */
    private static final int TEMP_FILE_TIMEOUT = 7200;

    /** 分页查询每页条数 */
    private static final int PAGE_SIZE = 2000;

    /**
     * Runs in a fixed order: validate, pick the name, resolve the API, initialise field paths,
     * page the query, build the bytes, upload, and wrap the URL. Any IllegalArgumentException from
     * validation stops the export before any query or upload happens.
     */
    @Override
    public Map<String, Object> exportVoucherCsv(Map<String, Object> patchParams, Map<String, Object> queryParams) {
        if (queryParams == null) {
            throw new IllegalArgumentException("Query parameters must not be null");
        }

        log.info("exportVoucherCsv start, org_number={}, booktype_number={}, period_number={}, filename={}",
                queryParams.get(ORG_NUMBER), queryParams.get(BOOKTYPE_NUMBER),
                queryParams.get(PERIOD_NUMBER), queryParams.get(FILENAME));

        // Sets the list form name on a new operation context and installs it as the current one
        // before the query API runs.
        OperationContext operationContext = new OperationContext();
        operationContext.setFormName("kd.fi.gl.voucher.list.RestfullList");
        OperationContext.set(operationContext);

        // 步骤1：校验参数并转换为查询参数
        Map<String, Object> convertedParams = validateAndConvertQueryParameters(queryParams);

        // 步骤2：确定文件名（补.csv后缀）
        String filename = (String) queryParams.get(FILENAME);
        // The extension check ignores case, so "a.CSV" is kept as given, while "report" becomes
        // "report.csv". Validation has already rejected a missing or blank filename by this point.
        if (filename == null || !filename.toLowerCase().endsWith(".csv")) {
            filename = (filename == null ? "voucher_export" : filename) + ".csv";
        }

        // 步骤3：分页查询列表数据，逐页按分录拆分
        DynamicObject restApi = RestFullApiUtil.getApiDynamicObject("RGL000001", "83bfebc8000017ac");
        // 在调用 VoucherListQueryApi 之前初始化 responseBody 字段全名
        initializeResponseBodyFields(restApi);
        // initializeResponseBodyFields has just written resp_body_full_name onto the rows of this
        // same restApi object. Each page's query object receives that prepared object.
        List<Map<String, Object>> allRows = fetchAllVoucherData(restApi, convertedParams);

        // 步骤4：构建完整CSV字节内容（BOM + 列头 + 数据行）
        byte[] csvBytes = buildCsvBytes(allRows);

        // 步骤5：上传到临时缓存，返回下载URL
        String fileUrl = uploadToTempCache(filename, csvBytes);

        // 步骤6：构建响应体
        Map<String, Object> result = buildResult(fileUrl, filename);

        // The closing summary is logged only when DebugTrace is enabled; the start log above is
        // always written.
        if (DebugTrace.enable()) {
            log.info("exportVoucherCsv end, filename={}, url={}, totalRows={}",
                    filename, fileUrl, allRows.size());
        }

        return result;
    }

    /**
     * 分页循环查询凭证列表数据，将所有分页数据展平为行列表（每行=一条分录）并返回
     * 不在此处写入任何流，由调用方在全部数据收集完毕后统一构建CSV。
     *
     * @return 所有凭证数据按分录拆分后的扁平行列表
     */
    private List<Map<String, Object>> fetchAllVoucherData(DynamicObject restApi,
                                                          Map<String, Object> convertedParams) {
        // Loops until one stop condition is met: a null body, a null or empty data list, a missing
        // pagination map, or has_more not being true. All flattened rows build up in one list, so
        // memory grows with the total number of entries.
        log.info("fetchAllVoucherData start, pageSize={}", PAGE_SIZE);

        List<Map<String, Object>> allRows = new ArrayList<>();
        int offset = 0;

        // 循环分页查询，以 has_more 判断是否继续
        while (true) {
            // A fresh copy per page adds offset and limit without changing the caller's
            // convertedParams map between iterations.
            Map<String, Object> pageQueryParams = new HashMap<>(convertedParams);
            pageQueryParams.put("offset", offset);
            pageQueryParams.put("limit", PAGE_SIZE);

            VoucherListQueryApi voucherQueryListApi = new VoucherListQueryApi(restApi, convertedParams);
            // The requested field list is every dotted export key minus
            // VoucherListQueryApi.TEMP_FIELDS. It is rebuilt for each new query object.
            List<String> exportFields = new ArrayList<>(INTERNAL_DOT_KEYS);
            exportFields.removeAll(VoucherListQueryApi.TEMP_FIELDS);
            voucherQueryListApi.requires = voucherQueryListApi.prepareRequires(exportFields);
            @SuppressWarnings("unchecked")
            Map<String, Object> pageResult = (Map<String, Object>) voucherQueryListApi
                    .handle(new HashMap<>(0), pageQueryParams).getBody();
            // A null body ends paging quietly and keeps the rows gathered so far instead of
            // failing.
            if (pageResult == null) {
                break;
            }

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> pageData = (List<Map<String, Object>>) pageResult.get("data");
            if (pageData == null || pageData.isEmpty()) {
                break;
            }

            // 展平本页数据，追加到结果列表
            for (Map<String, Object> voucher : pageData) {
                // A single voucher can add several rows here, one for each entry, so
                // allRows.size() is usually larger than the voucher count.
                List<Map<String, Object>> flatRows = flattenVoucherEntries(voucher);
                allRows.addAll(flatRows);
            }

            log.info("fetchAllVoucherData page, offset={}, pageDataSize={}, totalRowsSoFar={}",
                    offset, pageData.size(), allRows.size());

            // 判断是否还有更多数据
            @SuppressWarnings("unchecked")
            Map<String, Object> pagination = (Map<String, Object>) pageResult.get("pagination");
            // The value goes through String.valueOf, so a Boolean true and the string "true" (in
            // any case) both continue. A missing has_more gives "null", which parses as false and
            // stops the loop.
            if (pagination == null || !Boolean.parseBoolean(String.valueOf(pagination.get("has_more")))) {
                break;
            }

            // The offset advances by the number of vouchers on the page, not by flattened rows.
            // For example, a full first page of 2000 vouchers with has_more true makes the next
            // request use offset 2000.
            offset += pageData.size();
        }

        log.info("fetchAllVoucherData end, totalRows={}", allRows.size());

        return allRows;
    }

    /**
     * 将单张凭证按分录明细行拆分为多行扁平Map（每行=一条分录）。
     * 每行包含凭证表头字段（重复）和该分录的部分字段。
     *
     * @param voucher 嵌套结构凭证数据
     * @return 扁平行列表（若无分录则返回单行，分录字段为空）
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> flattenVoucherEntries(Map<String, Object> voucher) {
        // Always returns at least one row, so a voucher with no usable entries still shows its
        // header fields in the CSV.
        List<Map<String, Object>> rows = new ArrayList<>();

        Object entriesObj = voucher.get("entries");
        // A null entries value yields a single header-only row. Its entry.* keys are absent, and
        // buildCsvBytes writes them as empty cells.
        if (entriesObj == null) {
            // 无分录：返回单行（分录字段全空）
            rows.add(buildFlatRow(voucher, null));
            return rows;
        }

        // 分录可能是Map（单条分录）或List（多条分录）
        if (entriesObj instanceof List) {
            // A list of three entries gives three rows, each repeating the same header values. An
            // empty list is handled like a missing one.
            List<Map<String, Object>> entries = (List<Map<String, Object>>) entriesObj;
            if (entries.isEmpty()) {
                rows.add(buildFlatRow(voucher, null));
                return rows;
            }
            for (Map<String, Object> entry : entries) {
                rows.add(buildFlatRow(voucher, entry));
            }
        } else if (entriesObj instanceof Map) {
            // A lone Map is treated as a single entry.
            rows.add(buildFlatRow(voucher, (Map<String, Object>) entriesObj));
        } else {
            // Any other type of entries value is ignored and produces a header-only row.
            rows.add(buildFlatRow(voucher, null));
        }

        return rows;
    }

    /**
     * 根据凭证表头和单条分录构建扁平行Map
     */
    private Map<String, Object> buildFlatRow(Map<String, Object> voucher, Map<String, Object> entry) {
        // Key order here has no effect on the output, because buildCsvBytes reads cells in
        // CSV_COLUMNS order.
        Map<String, Object> row = new LinkedHashMap<>();

        // 凭证表头字段（顶级平铺字段，重复使用）
        row.put("bookeddate", voucher.get("bookeddate"));
        row.put("billno", voucher.get("billno"));
        row.put("description", voucher.get("description"));
        // 核算组织：{name, number}
        putNestedField(row, "org_name", voucher, "org", "name");
        putNestedField(row, "org_number", voucher, "org", "number");
        // 账簿类型：{name, number}
        putNestedField(row, "booktype_name", voucher, "booktype", "name");
        putNestedField(row, "booktype_number", voucher, "booktype", "number");
        // 会计期间：{name, number}
        putNestedField(row, "period_name", voucher, "period", "name");
        putNestedField(row, "period_number", voucher, "period", "number");
        // 凭证类型：{name, number}
        putNestedField(row, "vouchertype_name", voucher, "vouchertype", "name");
        putNestedField(row, "vouchertype_number", voucher, "vouchertype", "number");
        // 制单人：{name, number，number可为null}
        putNestedField(row, "submitter_name", voucher, "submitter", "name");
        putNestedField(row, "submitter_number", voucher, "submitter", "number");
        // 来源系统：{name, number}
        putNestedField(row, "sourcesys_name", voucher, "sourcesys", "name");
        putNestedField(row, "sourcesys_number", voucher, "sourcesys", "number");

        // 单条分录字段（KEY带entry.前缀，呈现给用户）
        if (entry != null) {
            // Entry keys are written only when an entry exists. Plain entry fields are copied as
            // they are; nested name and number pairs go through putNestedField.
            row.put("entry.id", entry.get("id"));
            row.put("entry.edescription", entry.get("edescription"));
            row.put("entry.assgrp", entry.get("assgrp"));
            row.put("entry.debitori", entry.get("debitori"));
            row.put("entry.creditori", entry.get("creditori"));
            row.put("entry.debitlocal", entry.get("debitlocal"));
            row.put("entry.creditlocal", entry.get("creditlocal"));
            row.put("entry.localrate", entry.get("localrate"));
            row.put("entry.expiredate", entry.get("expiredate"));
            row.put("entry.businessnum", entry.get("businessnum"));

            // 会计科目：{name, number}
            putNestedField(row, "entry.account_name", entry, "account", "name");
            putNestedField(row, "entry.account_number", entry, "account", "number");
            // 币种：{name, number}
            putNestedField(row, "entry.currency_name", entry, "currency", "name");
            putNestedField(row, "entry.currency_number", entry, "currency", "number");
            // 辅助核算1：{number}
            putNestedField(row, "entry.comassist1_number", entry, "comassist1", "number");
            // 辅助核算2：{number}
            putNestedField(row, "entry.comassist2_number", entry, "comassist2", "number");
            // 主项目：{name, number}
            putNestedField(row, "entry.maincfitem_name", entry, "maincfitem", "name");
            putNestedField(row, "entry.maincfitem_number", entry, "maincfitem", "number");
        }

        return row;
    }

    /**
     * 安全提取嵌套对象中的字段值（嵌套对象可能为null，字段可能为null）
     *
     * @param row         目标行Map，字段写入此处
     * @param targetKey   写入row的键名
     * @param source      源集合（voucher 或 entry）
     * @param level1      第一层KEY，如 "org"
     * @param level2      第二层KEY，如 "name" 或 "number"
     */
    @SuppressWarnings("unchecked")
    private void putNestedField(Map<String, Object> row, String targetKey,
                                 Map<String, Object> source, String level1, String level2) {
        // If the nested value is missing or is not a Map, the target key is set to null instead of
        // being left out, and the cell ends up empty either way.
        Object nested = source.get(level1);
        if (nested instanceof Map) {
            row.put(targetKey, ((Map<String, Object>) nested).get(level2));
        } else {
            row.put(targetKey, null);
        }
    }

    /**
     * 将扁平行列表构建为CSV字节内容。
     * 结构：BOM + 列头行（带entry.前缀） + 逗号分隔数据行（值按列头KEY取出）
     *
     * @return 含BOM的CSV字节数组
     */
    private byte[] buildCsvBytes(List<Map<String, Object>> rows) {
        // Lines end with CRLF, and the header row is always written, so an export with no data
        // still has a header-only file.
        StringBuilder sb = new StringBuilder();

        // 写列头
        sb.append(String.join(",", CSV_COLUMNS)).append("\r\n");

        // 逐行写入数据（逗号分隔，值可空）
        for (Map<String, Object> row : rows) {
            List<String> cells = new ArrayList<>(CSV_COLUMNS.size());
            for (String col : CSV_COLUMNS) {
                Object val = row.get(col);
                String cellValue;
                if (val == null) {
                    cellValue = "";
                } else if (val instanceof BigDecimal) {
                    cellValue = ((BigDecimal) val).toPlainString();
                } else {
                    cellValue = String.valueOf(val);
                }
                // Every cell, including ones that came from numbers, goes through escaping before
                // the values are joined with commas.
                cells.add(escapeCsvCell(cellValue));
            }
            sb.append(String.join(",", cells)).append("\r\n");
        }

        // 添加UTF-8 BOM
        byte[] bom = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        // The text is encoded as UTF-8 and placed after the three BOM bytes, so the result length
        // is content.length + 3.
        byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);

        byte[] result = new byte[bom.length + content.length];
        System.arraycopy(bom, 0, result, 0, bom.length);
        System.arraycopy(content, 0, result, bom.length, content.length);

        return result;
    }

    /**
     * 对CSV单元格值进行转义处理：若含逗号、双引号、换行符则用双引号包裹，双引号替换为两个双引号。
     *
     * @param value 原始值
     * @return 转义后的值
     */
    private String escapeCsvCell(String value) {
        // A value is quoted only if it contains a comma, a double quote, CR or LF, and inner
        // quotes are doubled. For example, a"b becomes "a""b", while plain text passes through
        // unchanged.
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * 将CSV字节内容写入临时文件缓存，返回下载URL
     *
     * @param filename  文件名
     * @param bytes     CSV字节内容（含BOM）
     */
    private String uploadToTempCache(String filename, byte[] bytes) {
        // The in-memory stream is closed by try-with-resources. TEMP_FILE_TIMEOUT (7200 seconds)
        // is passed as the cache lifetime of the saved file.
        try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
            String url = CacheFactory.getCommonCacheFactory()
                    .getTempFileCache()
                    .saveAsFullUrl(filename, inputStream, TEMP_FILE_TIMEOUT);

            log.info("uploadToTempCache success, filename={}, bytes={}", filename, bytes.length);
            return url;
        } catch (IOException e) {
            // An IOException is logged and rethrown as a KDBizException carrying the message, so
            // the caller never receives a null URL.
            log.warn("uploadToTempCache failed, filename={}, error={}", filename, e.getMessage());
            throw new KDBizException("Failed to upload voucher export CSV file: " + e.getMessage());
        }
    }

    /**
     * 构建返回body，datafile包含导出CSV文件的URL和文件名
     */
    private Map<String, Object> buildResult(String fileUrl, String filename) {
        // The response has the shape {"datafile": {"url": ..., "filename": ...}}, where the
        // filename includes any ".csv" that was added.
        Map<String, Object> fileInfo = new HashMap<>(2);
        fileInfo.put("url", fileUrl);
        fileInfo.put("filename", filename);

        Map<String, Object> result = new HashMap<>(1);
        result.put("datafile", fileInfo);

        return result;
    }

    /**
     * 参数校验与转换
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> validateAndConvertQueryParameters(Map<String, Object> queryParams) {
        // Public, and checks null again, so it can be called directly and not only through
        // exportVoucherCsv.
        if (queryParams == null) {
            throw new IllegalArgumentException("Query parameters must not be null");
        }

        // The filename is required here, even though exportVoucherCsv has its own default-name
        // logic; a value that trims to empty is rejected.
        Object filenameObj = queryParams.get(FILENAME);
        if (filenameObj == null || String.valueOf(filenameObj).trim().isEmpty()) {
            throw new IllegalArgumentException("filename parameter is required");
        }

        Map<String, Object> handQueryParams = new HashMap<>(queryParams.size());
        // org_number must be a List; a single string value fails with the "required" message. The
        // list is put into a set, which removes duplicates before ids are resolved.
        if (queryParams.get(ORG_NUMBER) != null && queryParams.get(ORG_NUMBER) instanceof List) {
            Map<String, Set<Long>> orgNumber2Ids = RestFullApiUtil.numTransferToId("bos_org", new HashSet<>((List<String>) queryParams.get(ORG_NUMBER)));
            if (orgNumber2Ids.isEmpty()) {
                throw new IllegalArgumentException("Invalid org_number");
            }
            // The ids for all resolved numbers are flattened into one list under "org.id"; numbers
            // that did not resolve are dropped without an error.
            handQueryParams.put("org.id", orgNumber2Ids.values().stream().flatMap(Set::stream).collect(Collectors.toList()));
        } else {
            throw new IllegalArgumentException("org_number parameter is required");
        }

        Object booktypeNumberObj = queryParams.get(BOOKTYPE_NUMBER);
        // The book type and period numbers are each read as one string through String.valueOf. A
        // blank value counts as missing.
        if (booktypeNumberObj != null && !String.valueOf(booktypeNumberObj).trim().isEmpty()) {
            Map<String, Set<Long>> bookTypeNumber2Ids = RestFullApiUtil.numTransferToId(
                    "bd_accountbookstype", Sets.newHashSet(String.valueOf(booktypeNumberObj)));
            if (bookTypeNumber2Ids.isEmpty()) {
                throw new IllegalArgumentException("Invalid booktype_number");
            }
            handQueryParams.put("booktype.id", bookTypeNumber2Ids.values().stream().flatMap(Set::stream).collect(Collectors.toList()));
        } else {
            throw new IllegalArgumentException("booktype_number parameter is required");
        }

        Object periodNumberObj = queryParams.get(PERIOD_NUMBER);
        if (periodNumberObj != null && !String.valueOf(periodNumberObj).trim().isEmpty()) {
            // The period lookup reads "org.id" and "booktype.id" from handQueryParams, so the org
            // and book type steps above must run first.
            QFilter periodFilter = new QFilter("org.id", "in", handQueryParams.get("org.id"));
            periodFilter.and(new QFilter("bookstype.id", "in", handQueryParams.get("booktype.id")));
            // The period type ids come from the gl_accountbook rows that match the chosen orgs and
            // book types. They limit which bd_period records the period number can resolve to.
            Set<Long> periodTypeIds = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
                            "periodtype.id", periodFilter.toArray())
                    .values().stream()
                    .map(dynamicObject -> dynamicObject.getLong("periodtype.id"))
                    .collect(Collectors.toSet());
            // If no account book matches, periodTypeIds is empty. The period filter then uses an
            // empty "in" set, and an empty result is reported as an invalid period_number.
            Map<String, Set<Long>> periodNumber2Ids = RestFullApiUtil.numTransferToId("bd_period",
                    Sets.newHashSet(String.valueOf(periodNumberObj)),
                    new QFilter("periodtype", "in", periodTypeIds));
            if (periodNumber2Ids.isEmpty()) {
                throw new IllegalArgumentException("Invalid period_number");
            }
            handQueryParams.put("period.id", periodNumber2Ids.values().stream().flatMap(Set::stream)
                    .collect(Collectors.toList()));
        } else {
            throw new IllegalArgumentException("period_number parameter is required");
        }

        // 排除保留参数和null值，并将参数KEY从前端下划线格式转换为后端点号格式
        for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
            // Reserved keys were already handled above, and null values are dropped so they never
            // reach the query.
            if (RESERVED_PARAMS.contains(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            // Mapped keys are switched to dotted form, such as "entry.account_number" to
            // "entries.account.number". Unknown keys are forwarded under their original names.
            String dotKey = PARAM_KEY_MAPPING.getOrDefault(entry.getKey(), entry.getKey());
            handQueryParams.put(dotKey, entry.getValue());
        }

        return handQueryParams;
    }

    /**
     * 初始化 responseBody 字段的全名信息
     * 为每个字段构建完整路径（如 account.number、entries.account.number），
     * 根据 pid 和 resp_body_name 构建字段全名。
     */
    public void initializeResponseBodyFields(DynamicObject restApi) {
        // A missing collection is treated as empty, and the method then does nothing.
        DynamicObjectCollection respBodyCollection = restApi.getDynamicObjectCollection("open_rest_resp_body");
        List<DynamicObject> responseBodyFields = respBodyCollection != null ? new ArrayList<>(respBodyCollection) : new ArrayList<>();
        // Rows are processed in seq order. Each row's path depends only on its pid chain, not on
        // processing order.
        responseBodyFields.sort(Comparator.comparingInt(o -> o.getInt("seq")));
        // Collectors.toMap throws IllegalStateException if two rows share an id, so ids must be
        // unique within the collection.
        Map<Long, DynamicObject> idToObjectMap = responseBodyFields.stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        for (DynamicObject fieldObject : responseBodyFields) {
            // 构建字段的完整路径，处理多层嵌套
            String fullPath = buildFieldPath(idToObjectMap, fieldObject);
            // 如果路径以 #return_data 开头且有多个部分，去掉 #return_data 前缀
            String[] pathSegments = fullPath.split("\\.");
            // Only paths under the data root lose their "#return_data." prefix. For example,
            // "#return_data.entries.account.number" becomes "entries.account.number", while
            // "#pagination.has_more" is left as it is.
            if (pathSegments.length > 1 && pathSegments[0].startsWith("#return_data")) {
                fullPath = fullPath.replace("#return_data.", "");
            }
            // The computed path is written onto the row in restApi, so the change is visible to
            // every later user of that object.
            fieldObject.set("resp_body_full_name", fullPath);
        }
    }

    /**
     * 递归构建字段的完整路径
     * 例如：
     * - 根字段 data（pid=0）-> "#return_data"
     * - 根字段 pagination（pid=0）-> "#pagination"
     * - 一级字段 billno（父字段为 data）-> "#return_data.billno"
     * - 二级字段 number（父字段为 account）-> "#return_data.account.number"
     */
    private String buildFieldPath(Map<Long, DynamicObject> idToObjectMap, DynamicObject fieldObject) {
        // A pid of 0 marks a root, and roots named pagination or data get special root names.
        // Every other pid must match an id in idToObjectMap for the recursion to reach a root.
        if (fieldObject.getLong("pid") == 0L) {
            // 顶层根字段
            String fieldName = fieldObject.getString("resp_body_name");
            // pagination 需要用 #pagination 表示
            if ("pagination".equals(fieldName)) {
                return "#pagination";
            }
            // data 字段用 #return_data 作为根路径
            if ("data".equals(fieldName)) {
                return "#return_data";
            }
            // 其他根字段直接返回
            return fieldName;
        }

        // 递归获取父字段的完整路径
        DynamicObject parentObject = idToObjectMap.get(fieldObject.getLong("pid"));
        // The recursion goes one level per ancestor. For example, number under account, under
        // entries, under data, resolves to "#return_data.entries.account.number".
        String parentPath = buildFieldPath(idToObjectMap, parentObject);

        // 只添加当前字段名 resp_body_name
        // 当 parentPath 是 #return_data 时，结果应该是 #return_data.org
        // 当 parentPath 是 #return_data.entries 时，结果应该是 #return_data.entries.account
        return parentPath + "." + fieldObject.getString("resp_body_name");
    }

}
