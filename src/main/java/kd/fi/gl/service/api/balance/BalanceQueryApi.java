/*
 * Parses a raw balance-query request map into typed fields, then turns the business numbers in it
 * into database IDs for a BalanceQueryApiID. The constructor runs one process step per request
 * key; each step either stores a value of the expected type or records a message in errorMsg, and
 * a final check reports missing required keys. toBalanceQueryApiParam then runs the convert steps
 * in a fixed order. Each step adds IDs to a shared params map that later steps read, and the
 * method stops with null at the first failure. errorMsg is the single channel for problems in both
 * phases, so callers read getErrorMsg after each phase.
 */
package kd.fi.gl.service.api.balance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistField;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.service.api.AssistUtil;
import kd.fi.gl.service.api.RestFullApiUtil;
import kd.fi.gl.util.GLApp;

/**
 * 查询余额API入参类
 *
 */
public class BalanceQueryApi {

	/**
	 * Keys read from the incoming request map; for required inputs the same names appear in the
	 * missing-field message.
	 */
	private static final String PARAM_SELECT = "select";
	private static final String PARAM_ASSISTSELECT="assistselect";
	private static final String PARAM_ORG_NUMBER = "org.number";
	private static final String PARAM_BOOKTYPE_NUMBER = "booktype.number";
	private static final String PARAM_ACCOUNTTABLE_NUMBER = "accounttable.number";
	private static final String PARAM_PERIOD_NUMBER = "period.number";
	private static final String PARAM_ACCOUNT_NUMBER = "account.number";
	private static final String PARAM_ASSGRP = "assgrp";
	private static final String PARAM_COMASSIST = "comassist";
	private static final String PARAM_CURRENCY_NUMBER = "currency.number";
	private static final String PARAM_MEASUREUNIT_NUMBER = "measureunit.number";
	private static final String PARAM_OFFSET = "offset";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_REQUEST_ID = "requestid";
	private static final String PARAM_SUBSTRACTPL = "substractpl";
	private static final String PARAM_SPECIALACCOUNT = "specialaccount";
	private static final String PARAM_ZERONODISPLAY = "zeronodisplay";
	
	// 查询余额所需参数
	private Integer offSet;
	private Integer limit;
	private String requestId;
	// 兼容自定义核算维度
	private List<String> assistSelect=new ArrayList<>(10);
	// 返回字段
	private List<String> select=new ArrayList<>(10);
	// 组织编码，单选/多选 非空
	private String[] orgNumbers;
	// 账簿类型，单选非空
	private String bookTypeNumber;
	// 科目表编码,可空
	private String accountTableNumber;
	// 期间编码
	private String periodNumber;
	// 科目编码
	private List<String> accountNumbers=new ArrayList<>(10);
	// 核算维度+核算项
	private Map<String, List<String>> assgrp = new HashMap<>(10);
	// 公共维度+值
	private Map<String, List<String>> comassist = new HashMap<>(1);
	// 币别编码
	private List<String> currencyNumbers;
	// 计量单位
	private String[] measureUnitNumbers;
	// 提示信息
	private String errorMsg;
	// 对应substractpl参数，默认false
	private boolean substractPL=false;
	// 特殊账户，默认false
	private boolean specialAccount=false;
	// 零值不显示，默认false
	private boolean zeroNoDisplay=false;
	// 存储assistselect字段核算维度编码与核算维度对应关系，用于反查
	private Map<String, String> assistFlexFieldMap=new HashMap<>(10);

	/**
	 * Jackson builds the object from the whole request map through this constructor. Input
	 * problems never throw to the caller: any exception from the steps below is caught and turned
	 * into errorMsg, so callers must check getErrorMsg rather than expect an exception.
	 */
	@JsonCreator
	public BalanceQueryApi(Map<String, Object> requestdata) {
		try {
			// For a null or empty map only the message is set and every field keeps its default;
			// the required-field check is skipped as well.
			if (requestdata == null || requestdata.isEmpty()) {
				errorMsg = ResManager.loadKDString("传参不能为空。", "BalanceQueryApiParam_1",
						GLApp.instance.mServiceModule());
				return;
			}

			// A step that meets a wrong type writes errorMsg but does not stop the steps after it.
			// Because errorMsg holds one string, the last message written wins, so a missing-field
			// message from validateRequiredFields replaces an earlier format message.
			processOffSet(requestdata);
			processLimit(requestdata);
			processSelect(requestdata);
			processAssistSelect(requestdata);
			processOrgNumbers(requestdata);
			processBookTypeNumber(requestdata);
			processAccountTableNumber(requestdata);
			processPeriodNumber(requestdata);
			processAccountNumbers(requestdata);
			processAssgrp(requestdata);
			processComassist(requestdata);
			processCurrencyNumber(requestdata);
			processMeasureUnitNumbers(requestdata);
			processRequestId(requestdata);
			processSubstractPL(requestdata);
			processSpecialAccount(requestdata);
			processZeroNoDisplay(requestdata);
			validateRequiredFields();

		} catch (Exception e) {
			// If the exception has no message, String.format inserts the text null into the
			// localized template.
			errorMsg = String.format(
					ResManager.loadKDString("解析参数时发生错误：%s", "BalanceQueryApiParam_15",
							GLApp.instance.mServiceModule()),
					e.getMessage());
		}

	}

	/**
	 * Collects the names of all absent required inputs into one message. An empty select list
	 * counts as missing, and blank strings count as missing for book type and period. For offset
	 * and limit only null counts, so a value of zero is accepted.
	 */
	private void validateRequiredFields() {
		StringBuilder missingFields = new StringBuilder();

		if (select == null || select.isEmpty()) {
			missingFields.append(PARAM_SELECT).append(",");
		}
		if (orgNumbers == null || orgNumbers.length == 0) {
			missingFields.append(PARAM_ORG_NUMBER).append(",");
		}
		if (bookTypeNumber == null || bookTypeNumber.trim().isEmpty()) {
			missingFields.append(PARAM_BOOKTYPE_NUMBER).append(",");
		}
		if (periodNumber == null || periodNumber.trim().isEmpty()) {
			missingFields.append(PARAM_PERIOD_NUMBER).append(",");
		}

		if (offSet == null) {
			missingFields.append(PARAM_OFFSET).append(",");
		}
		if (limit == null) {
			missingFields.append(PARAM_LIMIT).append(",");
		}

		if (missingFields.length() > 0) {
			// Drops the trailing comma. For example, with select and limit missing the builder
			// holds "select,limit," and the message lists "select,limit".
			String fields = missingFields.substring(0, missingFields.length() - 1);
			errorMsg = String.format(ResManager.loadKDString("以下字段为必录字段，不能为空：%s。", "BalanceQueryApiParam_16",
					GLApp.instance.mServiceModule()), fields);
		}
	}

	private void processSelect(Map<String, Object> requestdata) {
		Object selectObj = requestdata.get(PARAM_SELECT);
		if (selectObj instanceof List) {
			// The cast is unchecked: the list from the request is stored as it is, and the element
			// types are not checked here.
			List<String> selectList = (List<String>) selectObj;
			this.select = selectList;
		} else if (selectObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为List<String>类型。", "BalanceQueryApiParam_2",
					GLApp.instance.mServiceModule()), PARAM_SELECT);
		}
	}
	
	private void processAssistSelect(Map<String, Object> requestdata) {
		Object assistSelectObj = requestdata.get(PARAM_ASSISTSELECT);
		if (assistSelectObj instanceof List) {
			List<String> assistSelectList = (List<String>) assistSelectObj;
			this.assistSelect = assistSelectList;
		} else if (assistSelectObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为List<String>类型。", "BalanceQueryApiParam_37",
					GLApp.instance.mServiceModule()), PARAM_ASSISTSELECT);
		}
	}

	private void processOrgNumbers(Map<String, Object> requestdata) {
		Object orgNumbersObj = requestdata.get(PARAM_ORG_NUMBER);
		// Both a String array and a list are accepted; a list is copied into a new array, so later
		// code sees only the array form.
		if (orgNumbersObj instanceof String[]) {
			this.orgNumbers = (String[]) orgNumbersObj;
		} else if (orgNumbersObj instanceof List) {
			// 支持List<String>格式
			List<String> orgNumberList = (List<String>) orgNumbersObj;
			this.orgNumbers = orgNumberList.toArray(new String[0]);
		} else if (orgNumbersObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为String[]或List<String>类型。",
					"BalanceQueryApiParam_3", GLApp.instance.mServiceModule()), PARAM_ORG_NUMBER);
		}
	}

	private void processBookTypeNumber(Map<String, Object> requestdata) {
		Object bookTypeNumberObj = requestdata.get(PARAM_BOOKTYPE_NUMBER);
		if (bookTypeNumberObj instanceof String) {
			this.bookTypeNumber = (String) bookTypeNumberObj;
		} else if (bookTypeNumberObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为字符串类型。", "BalanceQueryApiParam_4",
					GLApp.instance.mServiceModule()), PARAM_BOOKTYPE_NUMBER);
		}
	}

	private void processAccountTableNumber(Map<String, Object> requestdata) {
		Object accountTableNumberObj = requestdata.get(PARAM_ACCOUNTTABLE_NUMBER);
		if (accountTableNumberObj instanceof String) {
			this.accountTableNumber = (String) accountTableNumberObj;
		} else if (accountTableNumberObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为字符串类型。", "BalanceQueryApiParam_5",
					GLApp.instance.mServiceModule()), PARAM_ACCOUNTTABLE_NUMBER);
		}
	}

	private void processPeriodNumber(Map<String, Object> requestdata) {
		Object periodNumberObj = requestdata.get(PARAM_PERIOD_NUMBER);
		if (periodNumberObj instanceof String) {
			this.periodNumber = (String) periodNumberObj;
		} else if (periodNumberObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为字符串类型。", "BalanceQueryApiParam_6",
					GLApp.instance.mServiceModule()), PARAM_PERIOD_NUMBER);
		}
	}

	private void processAccountNumbers(Map<String, Object> requestdata) {
		Object accountNumbersObj = requestdata.get(PARAM_ACCOUNT_NUMBER);
		if (accountNumbersObj instanceof List) {
			List<String> accountNumbersList = (List<String>) accountNumbersObj;
			this.accountNumbers = accountNumbersList;
		} else if (accountNumbersObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为List<String>类型。", "BalanceQueryApiParam_7",
					GLApp.instance.mServiceModule()), PARAM_ACCOUNT_NUMBER);
		}
	}

	@SuppressWarnings("unchecked")
	private void processAssgrp(Map<String, Object> requestdata) {
		Object assgrpObj = requestdata.get(PARAM_ASSGRP);

		if (assgrpObj == null) {
			return;
		}

		// The string form is parsed and a Map is taken as it is; any other type goes to the else
		// branch and is recorded as a format error.
		if (assgrpObj instanceof Map) {
			this.assgrp = (Map<String, List<String>>) assgrpObj;
		} else if (assgrpObj instanceof String) {
			// 处理Java格式的字符串map格式转为标准JSON格式
			try {
				String jsonStr = ((String) assgrpObj).trim();
				String normalizedJson = ApiFieldsUtils.normalizeToValidJson(jsonStr);
				// The parsed map is cast without checking that its values are lists, so assgrp
				// holds whatever the JSON decoder produced.
				Map<String, List<String>> parsedMap = (Map<String, List<String>>) JSONUtils.cast(normalizedJson,
						Map.class);
				this.assgrp = parsedMap;
			} catch (Exception e) {
				errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，JSON解析失败：%s。", "BalanceQueryApiParam_8",
						GLApp.instance.mServiceModule()), PARAM_ASSGRP, e.getMessage());
			}
		} else {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为JSON字符串或Map类型。",
					"BalanceQueryApiParam_38", GLApp.instance.mServiceModule()), PARAM_ASSGRP);
		}

	}

	@SuppressWarnings("unchecked")
	private void processComassist(Map<String, Object> requestdata) {
		Object comassistObj = requestdata.get(PARAM_COMASSIST);
		// Unlike assgrp, comassist must already be a map object; a JSON string for this key is
		// rejected.
		if (comassistObj instanceof Map) {
			Map<String, List<String>> comassistMap = (Map<String, List<String>>) comassistObj;
			this.comassist = comassistMap;
		} else if (comassistObj != null) {
			errorMsg = String.format(
					ResManager.loadKDString("%s参数格式错误，应为Map<String, List<String>>类型。", "BalanceQueryApiParam_9",
							GLApp.instance.mServiceModule()),
					PARAM_COMASSIST);
		}
	}

	private void processCurrencyNumber(Map<String, Object> requestdata) {
		Object currencyNumberObj = requestdata.get(PARAM_CURRENCY_NUMBER);
		if (currencyNumberObj instanceof List) {
			List<String> currencyNumberList = (List<String>) currencyNumberObj;
			this.currencyNumbers = currencyNumberList;
		} else if (currencyNumberObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为List<String>类型。", "BalanceQueryApiParam_10",
					GLApp.instance.mServiceModule()), PARAM_CURRENCY_NUMBER);
		}
	}

	private void processMeasureUnitNumbers(Map<String, Object> requestdata) {
		Object measureUnitNumbersObj = requestdata.get(PARAM_MEASUREUNIT_NUMBER);
		// Same two accepted forms as the organization numbers; a list is copied into a new array.
		if (measureUnitNumbersObj instanceof String[]) {
			this.measureUnitNumbers = (String[]) measureUnitNumbersObj;
		} else if (measureUnitNumbersObj instanceof List) {
			// 支持List<String>格式
			List<String> measureUnitNumberList = (List<String>) measureUnitNumbersObj;
			this.measureUnitNumbers = measureUnitNumberList.toArray(new String[0]);
		} else if (measureUnitNumbersObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为String[]或List<String>类型。",
					"BalanceQueryApiParam_11", GLApp.instance.mServiceModule()), PARAM_MEASUREUNIT_NUMBER);
		}
	}

	private void processOffSet(Map<String, Object> requestdata) {
		Object offSetObj = requestdata.get(PARAM_OFFSET);
		// Any Number is accepted and truncated by intValue, so 20.9 becomes 20. A string such as
		// "20" is a format error, and a long outside int range wraps on conversion.
		if (offSetObj instanceof Number) {
			this.offSet = ((Number) offSetObj).intValue();
		} else if (offSetObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为数字类型。", "BalanceQueryApiParam_12",
					GLApp.instance.mServiceModule()), PARAM_OFFSET);
		}

	}

	private void processLimit(Map<String, Object> requestdata) {
		Object limitObj = requestdata.get(PARAM_LIMIT);
		// Same rules as offset: any Number is truncated to an int, and any non-numeric type is
		// rejected.
		if (limitObj instanceof Number) {
			this.limit = ((Number) limitObj).intValue();
		} else if (limitObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为数字类型。", "BalanceQueryApiParam_13",
					GLApp.instance.mServiceModule()), PARAM_LIMIT);
		}
	}

	private void processRequestId(Map<String, Object> requestdata) {
		Object requestIdObj = requestdata.get(PARAM_REQUEST_ID);
		// The request ID is optional and is only passed through to the result.
		if (requestIdObj instanceof String) {
			this.requestId = (String) requestIdObj;
		} else if (requestIdObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为字符串类型。", "BalanceQueryApiParam_14",
					GLApp.instance.mServiceModule()), PARAM_REQUEST_ID);
		}
	}

	private void processSubstractPL(Map<String, Object> requestdata) {
		Object substractPLObj = requestdata.get(PARAM_SUBSTRACTPL);
		// Only a real Boolean is accepted; the string "true" is rejected and the default false is
		// kept.
		if (substractPLObj instanceof Boolean) {
			this.substractPL = (Boolean) substractPLObj;
		} else if (substractPLObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为布尔类型。", "BalanceQueryApiParam_17",
					GLApp.instance.mServiceModule()), PARAM_SUBSTRACTPL);
		}
	}

	private void processSpecialAccount(Map<String, Object> requestdata) {
		Object specialAccountObj = requestdata.get(PARAM_SPECIALACCOUNT);
		if (specialAccountObj instanceof Boolean) {
			this.specialAccount = (Boolean) specialAccountObj;
		} else if (specialAccountObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为布尔类型。", "BalanceQueryApiParam_18",
					GLApp.instance.mServiceModule()), PARAM_SPECIALACCOUNT);
		}
	}

	private void processZeroNoDisplay(Map<String, Object> requestdata) {
		Object zeroNoDisplayObj = requestdata.get(PARAM_ZERONODISPLAY);
		if (zeroNoDisplayObj instanceof Boolean) {
			// The cast unboxes the Boolean that the instanceof check has already confirmed.
			this.zeroNoDisplay = (boolean) zeroNoDisplayObj;
		} else if (zeroNoDisplayObj != null) {
			errorMsg = String.format(ResManager.loadKDString("%s参数格式错误，应为布尔类型。", "BalanceQueryApiParam_19",
					GLApp.instance.mServiceModule()), PARAM_ZERONODISPLAY);
		}
	}

	// Getter和Setter方法
	public List<String> getSelect() {
		return select;
	}

	public void setSelect(List<String> select) {
		this.select = select;
	}
	
	public List<String> getAssistSelect() {
		return assistSelect;
	}

	public void setAssistSelect(List<String> assistSelect) {
		this.assistSelect = assistSelect;
	}

	public String[] getOrgNumbers() {
		return orgNumbers;
	}

	public void setOrgNumbers(String[] orgNumbers) {
		this.orgNumbers = orgNumbers;
	}

	public String getBookTypeNumber() {
		return bookTypeNumber;
	}

	public void setBookTypeNumber(String bookTypeNumber) {
		this.bookTypeNumber = bookTypeNumber;
	}

	public String getAccountTableNumber() {
		return accountTableNumber;
	}

	public void setAccountTableNumber(String accountTableNumber) {
		this.accountTableNumber = accountTableNumber;
	}

	public String getPeriodNumber() {
		return periodNumber;
	}

	public void setPeriodNumber(String periodNumber) {
		this.periodNumber = periodNumber;
	}

	public List<String> getAccountNumbers() {
		return accountNumbers;
	}

	public void setAccountNumbers(List<String> accountNumbers) {
		this.accountNumbers = accountNumbers;
	}

	public Map<String, List<String>> getAssgrp() {
		return assgrp;
	}

	public void setAssgrp(Map<String, List<String>> assgrp) {
		this.assgrp = assgrp;
	}

	public Map<String, List<String>> getComassist() {
		return comassist;
	}

	public void setComassist(Map<String, List<String>> comassist) {
		this.comassist = comassist;
	}

	public List<String> getCurrencyNumbers() {
		return currencyNumbers;
	}

	public void setCurrencyNumbers(List<String> currencyNumbers) {
		this.currencyNumbers = currencyNumbers;
	}

	public String[] getMeasureUnitNumbers() {
		return measureUnitNumbers;
	}

	public void setMeasureUnitNumbers(String[] measureUnitNumbers) {
		this.measureUnitNumbers = measureUnitNumbers;
	}

	public Integer getOffSet() {
		return offSet;
	}

	public void setOffSet(Integer offSet) {
		this.offSet = offSet;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isSubstractPL() {
		return substractPL;
	}

	public void setSubstractPL(boolean substractPL) {
		this.substractPL = substractPL;
	}

	public boolean isSpecialAccount() {
		return specialAccount;
	}

	public void setSpecialAccount(boolean specialAccount) {
		this.specialAccount = specialAccount;
	}

	public boolean isZeroNoDisplay() {
		return zeroNoDisplay;
	}

	public void setZeroNoDisplay(boolean zeroNoDisplay) {
		this.zeroNoDisplay = zeroNoDisplay;
	}

	/**
	 * This map is filled only by convertAssistSelect, so it stays empty until
	 * toBalanceQueryApiParam runs, and also when assistselect was not given.
	 */
	public Map<String, String> getAssistFlexFieldMap() {
		return assistFlexFieldMap;
	}

	public void setAssistFlexFieldMap(Map<String, String> assistFlexFieldMap) {
		this.assistFlexFieldMap = assistFlexFieldMap;
	}

	/**
	 * The steps run in dependency order, and each reads the IDs that earlier steps put into
	 * params. The period step needs orgIds and bookTypeId, the automatic account table lookup
	 * needs periodId as well, and accounts need orgIds, periodId and accountTableId. The first
	 * failing step leaves its message in errorMsg and null is returned. On success, the message of
	 * the built result replaces errorMsg.
	 */
	public BalanceQueryApiID toBalanceQueryApiParam() {
		Map<String, Object> params = new HashMap<>(16);

		// 1. 组织编码转换为组织ID
		if (!convertOrgNumbers(params)) {
			return null;
		}

		// 2. 账簿类型编码转换
		if (!convertBookTypeNumber(params)) {
			return null;
		}

		// 3. 期间类型及账簿期间编码转换，确认了账簿类型才能确定期间类型，确认了期间类型才能确定期间
		if (!convertPeriodNumber(params)) {
			return null;
		}

		// 4. 科目表编码转换，组织和账簿类型确认了才能确定科目表
		if (!convertAccountTableNumber(params)) {
			return null;
		}

		// 5. 科目编码转换
		if (!convertAccountNumbers(params)) {
			return null;
		}

		// 6. 币别编码转换
		if (!convertCurrencyNumber(params)) {
			return null;
		}

		// 7. 计量单位编码转换
		if (!convertMeasureUnitNumbers(params)) {
			return null;
		}

		// 8. 核算维度编码反查核算维度类型并转换
		if (!convertAssistSelect(params)) {
			return null;
		}
		
		// 9. 公共核算维度转换
		if (!convertComassist(params)) {
			return null;
		}

		// 10. 核算维度编码转换
		if (!convertAssgrp(params)) {
			return null;
		}

		return buildBalanceQueryApiParam(params);
	}

	private boolean convertOrgNumbers(Map<String, Object> params) {
		// With no org numbers nothing is added and the step passes, since the constructor already
		// reported that case. A partial match also passes: if two numbers are given and only one
		// exists, orgIds holds just that one ID.
		if (orgNumbers == null || orgNumbers.length == 0) {
			return true;
		}

		List<Long> orgIdList = numberToId("bos_org", Arrays.asList(orgNumbers));
		if (orgIdList == null || orgIdList.isEmpty()) {
			errorMsg = String.format(ResManager.loadKDString("组织编码%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_20",
					GLApp.instance.mServiceModule()), Arrays.toString(orgNumbers));
			return false;
		}

		params.put("orgIds", orgIdList);
		return true;
	}

	private boolean convertBookTypeNumber(Map<String, Object> params) {
		if (bookTypeNumber == null || bookTypeNumber.trim().isEmpty()) {
			return true;
		}

		// Only the first ID is kept, even if the number matched several records.
		List<Long> bookTypeIdList = numberToId("bd_accountbookstype", Collections.singletonList(bookTypeNumber));
		if (bookTypeIdList == null || bookTypeIdList.isEmpty()) {
			errorMsg = String.format(ResManager.loadKDString("账簿类型编码%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_21",
					GLApp.instance.mServiceModule()), bookTypeNumber);
			return false;
		}

		params.put("bookTypeId", bookTypeIdList.get(0));
		return true;
	}

	private boolean convertAccountTableNumber(Map<String, Object> params) {
		// This step has no early return on a blank number. Without a number, the table is derived
		// from the books of the requested orgs for that period. With a number, it is looked up and
		// the first ID is taken, or 0 when none is found.
		long accountTableId = StringUtils.isBlank(accountTableNumber)
				? queryAccountTableId((List<Long>) params.get("orgIds"), (Long) params.get("bookTypeId"),
						(Long) params.get("periodId"))
				: numberToId("bd_accounttable", Collections.singletonList(accountTableNumber)).stream().findFirst()
						.orElse(0L);

		// A zero ID fails the step. Without a number, the message queryAccountTableId set is kept,
		// and the generic text is used only if no message is present.
		if (accountTableId == 0) {
			errorMsg = StringUtils.isBlank(accountTableNumber)
					? (errorMsg != null ? errorMsg : String.format(
							ResManager.loadKDString("组织编码: %s, 账簿类型编码: %s, 查询科目表失败，请检查是否已创建账簿。", "BalanceQueryApiParam_22",
									GLApp.instance.mServiceModule()),
							Arrays.toString(orgNumbers), bookTypeNumber))
					: String.format(ResManager.loadKDString("科目表编码%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_32",
							GLApp.instance.mServiceModule()), accountTableNumber);
			return false;
		}

		params.put("accountTableId", accountTableId);
		return true;
	}

	private boolean convertPeriodNumber(Map<String, Object> params) {
		if (periodNumber == null || periodNumber.trim().isEmpty()) {
			return true;
		}

		// Period numbers are matched only within the period type of the books, which is resolved
		// from the orgIds and bookTypeId set by the two earlier steps.
		long periodTypeId = queryPeriodTypeId((List<Long>) params.get("orgIds"), (Long) params.get("bookTypeId"));
		if (periodTypeId == 0) {
			// Keeps the message that queryPeriodTypeId set when it returned 0, and uses the
			// generic text only if no message is present.
			errorMsg = errorMsg != null ? errorMsg
					: String.format(
							ResManager.loadKDString("组织编码: %s, 账簿类型编码: %s, 查询期间类型失败，请检查是否已创建账簿。", "BalanceQueryApiParam_29",
									GLApp.instance.mServiceModule()),
							Arrays.toString(orgNumbers), bookTypeNumber);
			return false;
		}

		Map<String, Set<Long>> periodResult = RestFullApiUtil.numTransferToId("bd_period",
				new HashSet<>(Collections.singletonList(periodNumber)), new QFilter("periodtype", "=", periodTypeId));
		List<Long> periodIdList = periodResult.values().stream().flatMap(Collection::stream)
				.collect(Collectors.toList());

		// Exactly one period must match: no match reports an unknown number, and two or more
		// matches report the count, for example 2.
		if (periodIdList.size() != 1) {
			errorMsg = periodIdList.isEmpty()
					? String.format(ResManager.loadKDString("期间编码%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_23",
							GLApp.instance.mServiceModule()), periodNumber)
					: String.format(ResManager.loadKDString("期间编码%s转换ID数量: %s，一次只能查一个期间。", "BalanceQueryApiParam_34",
							GLApp.instance.mServiceModule()), periodNumber, periodIdList.size());
			return false;
		}

		params.put("periodId", periodIdList.get(0));
		return true;
	}

	private boolean convertAccountNumbers(Map<String, Object> params) {
		if (accountNumbers == null || accountNumbers.isEmpty()) {
			return true;
		}

		// Account IDs are resolved through the account query facade, scoped by the orgs, table and
		// period from earlier steps and filtered to the given numbers.
		List<Long> orgIdList = (List<Long>) params.get("orgIds");
		Long periodId = (Long) params.get("periodId");
		Long accountTableId = (Long) params.get("accountTableId");

		IAccountQueryFacadeService accountQueryService = BDGLServiceFactory
				.getService(IAccountQueryFacadeService.class);
		List<QFilter> filters = new ArrayList<>(2);
		filters.add(new QFilter("number", "in", this.accountNumbers));
		Set<Long> accountIdList = accountQueryService.queryId(orgIdList, accountTableId, periodId, filters);

		// Only an empty result fails; numbers that do not exist, when given alongside existing
		// ones, are dropped without a message.
		if (accountIdList == null || accountIdList.isEmpty()) {
			errorMsg = String.format(ResManager.loadKDString("科目编码%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_24",
					GLApp.instance.mServiceModule()), accountNumbers);
			return false;
		}

		params.put("accountIds", accountIdList);
		return true;
	}

	private long queryAccountTableId(List<Long> orgIdList, Long bookTypeId, Long periodId) {
		long accountTableId = 0L;
		// Each org maps to the account table of its book for this book type and period, and
		// collecting into a set merges orgs that share one table. For example, three orgs all on
		// table 100 give {100} and succeed, while tables 100 and 200 give a set of size 2 and an
		// error.
		Set<Long> accountTableIds = orgIdList.stream()
				.map(orgId -> AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId))
				.collect(Collectors.toSet());

		if (accountTableIds.size() == 0) {
			errorMsg = String.format(ResManager.loadKDString("组织编码: %s, 账簿类型编码: %s, 查不到科目表，请检查是否已创建账簿。", "BalanceQueryApiParam_33",
					GLApp.instance.mServiceModule()), Arrays.toString(orgNumbers), bookTypeNumber);
		} else if (accountTableIds.size() > 1) {
			errorMsg = String.format(
					ResManager.loadKDString("组织编码: %s, 账簿类型编码: %s, 查询科目表数量: %s，一次只能查一个科目表。",
							"BalanceQueryApiParam_36", GLApp.instance.mServiceModule()),
					Arrays.toString(orgNumbers), bookTypeNumber, accountTableIds.size());
		} else {
			accountTableId = accountTableIds.iterator().next();
		}

		// Returns 0 in both failure cases, with errorMsg already set.
		return accountTableId;
	}

	private long queryPeriodTypeId(List<Long> orgIdList, Long bookTypeId) {
		long periodTypeId = 0L;
		// Same pattern for period types, read from the org books of this book type. All requested
		// orgs must share one period type, and 0 signals failure with errorMsg set.
		Set<Long> periodTypeIds = AccSysUtil.getBookFromAccSys(new HashSet<>(orgIdList), bookTypeId).stream()
				.map(AccountBookInfo::getPeriodTypeId).collect(Collectors.toSet());

		if (periodTypeIds.size() == 0) {
			errorMsg = String.format(ResManager.loadKDString("组织编码: %s, 账簿类型编码: %s, 查不到期间类型，请检查是否已创建账簿。", "BalanceQueryApiParam_27",
					GLApp.instance.mServiceModule()), Arrays.toString(orgNumbers), bookTypeNumber);
		} else if (periodTypeIds.size() > 1) {
			errorMsg = String
					.format(ResManager.loadKDString("组织编码: %s, 账簿类型编码: %s, 查询期间类型数量: %s，一次只能查一个期间类型。",
							"BalanceQueryApiParam_28", GLApp.instance.mServiceModule()), Arrays.toString(orgNumbers),
							bookTypeNumber, periodTypeIds.size());
		} else {
			periodTypeId = periodTypeIds.iterator().next();
		}

		return periodTypeId;
	}

	private boolean convertCurrencyNumber(Map<String, Object> params) {
		if (currencyNumbers == null || currencyNumbers.isEmpty()) {
			return true;
		}

		// Unlike the book type and period, every matched ID is kept; unknown numbers given with
		// known ones are dropped without a message.
		List<Long> currencyIdList = numberToId("bd_currency", currencyNumbers);
		if (currencyIdList == null || currencyIdList.isEmpty()) {
			errorMsg = String.format(ResManager.loadKDString("币别编码%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_25",
					GLApp.instance.mServiceModule()), currencyNumbers);
			return false;
		}

		params.put("currencyIds", currencyIdList);
		return true;
	}

	private boolean convertMeasureUnitNumbers(Map<String, Object> params) {
		if (measureUnitNumbers == null || measureUnitNumbers.length == 0) {
			return true;
		}

		// Same partial-match rule as currencies: only a result with no IDs at all fails.
		List<Long> measureUnitIdList = numberToId("bd_measureunits", Arrays.asList(measureUnitNumbers));
		if (measureUnitIdList == null || measureUnitIdList.isEmpty()) {
			errorMsg = String.format(ResManager.loadKDString("计量单位编码%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_26",
					GLApp.instance.mServiceModule()), Arrays.toString(measureUnitNumbers));
			return false;
		}

		params.put("measureUnitIds", measureUnitIdList);
		return true;
	}

	private boolean convertAssistSelect(Map<String, Object> params) {
		if (assistSelect == null || assistSelect.isEmpty()) {
			return true;
		}
		// 按核算维度类型编码查询对应的弹性域字段
		DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_asstacttype", "number, flexfield",
				new QFilter[] { new QFilter("number", "in", assistSelect) }, null, 50);
		List<String> flexList=new ArrayList<>(4);
		for (Row row : dataSet) {
			flexList.add(row.getString("flexfield"));
			assistFlexFieldMap.put(row.getString("number"), row.getString("flexfield"));
		}
		dataSet.close();
		// No row at all reports every requested number. When some rows are missing, only the
		// absent numbers are reported; for example, requesting A and B when only A exists reports
		// [B].
		if(flexList.isEmpty()) {
			errorMsg = String.format(ResManager.loadKDString("assistSelect的字段核算维度类型编码%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_30",
					GLApp.instance.mServiceModule()), assistSelect);
			return false;
		}
		// 所有核算维度编码均需存在
		if(!assistFlexFieldMap.keySet().containsAll(assistSelect)) {
			List<String> notFoundCodes = new ArrayList<>(assistSelect);
		    notFoundCodes.removeAll(assistFlexFieldMap.keySet());
			errorMsg = String.format(ResManager.loadKDString("assistSelect的字段核算维度类型编码%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_30",
					GLApp.instance.mServiceModule()), notFoundCodes);
			return false;
		}
		// Flex field names are stored rather than numbers, in the order the query returns rows,
		// not the request order.
		params.put("assistSelect", flexList);
		return true;
	}
	
	@SuppressWarnings({ "unchecked", "unchecked" })
	private boolean convertComassist(Map<String, Object> params) {
		if (comassist == null || comassist.isEmpty()) {
			return true;
		}

		// Uses the orgIds and bookTypeId from earlier steps. A null group means the orgs resolve
		// to different common groups, and errorMsg is already set.
		List<Long> orgIdList = (List<Long>) params.get("orgIds");
		Long bookTypeId = (Long) params.get("bookTypeId");
		CommonAssistGroup commonAssistGroup = getUniqueCommonAssistGroup(new HashSet<>(orgIdList), bookTypeId);
		if (commonAssistGroup == null) {
			return false;
		}
		Map<String, List<Long>> comassistIdMap = transComassist(commonAssistGroup, comassist);
		params.put("comassist", comassistIdMap);
		return true;
	}

	/**
	 * Each request key is matched against the keys of the group fields, and only the first
	 * matching field is used. Keys with no matching field are dropped without an error. The values
	 * are numbers in the value source entity of that field and are turned into primary keys, each
	 * passed through String.valueOf and Long.parseLong. For example, {"k1": ["01","02"]} maps k1
	 * to the IDs of records numbered 01 and 02, and an unknown key k9 does not appear in the
	 * result.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, List<Long>> transComassist(CommonAssistGroup commonAssistGroup,
			Map<String, List<String>> comassist) {
		Map<String, List<Long>> map = new HashMap<>(comassist.size());
		comassist.forEach((k, v) -> {
			List<CommonAssistField> collect = commonAssistGroup.getFields().stream().filter(x -> x.getKey().equals(k))
					.collect(Collectors.toList());
			if (!collect.isEmpty()) {
				CommonAssistField commonAssist = collect.get(0);
				map.put(commonAssist.getKey(),
						QueryServiceHelper
								.queryPrimaryKeys(commonAssist.getProperty().getValueSource(),
										new QFilter[] { new QFilter("number", "in", v) }, null, -1)
								.stream().map(x -> Long.parseLong(String.valueOf(x))).collect(Collectors.toList()));
			}
		});
		return map;
	}

	/**
	 * Fetches the common group for every org under the single book type and ignores null cells.
	 */
	public CommonAssistGroup getUniqueCommonAssistGroup(Set<Long> orgIds, long bookTypeId) {
		ICommonAssistService commonAssistService = BDGLServiceFactory
				.getService(ICommonAssistService.class);

		Table<Long, Long, CommonAssistGroup> groupTable = commonAssistService.batchGetGroup(orgIds,
				Collections.singletonList(bookTypeId), GroupOption.COMMON);

		Set<String> availableGroupIds = groupTable.values().stream().filter(Objects::nonNull)
				.map(CommonAssistGroup::getId).collect(Collectors.toSet());

		// Orgs that resolve to more than one group ID fail the step with null and a message.
		if (availableGroupIds.size() > 1) {
			errorMsg = ResManager.loadKDString("公共维度类型不一致，请检查", "BalanceQueryApiParam_35",
					GLApp.instance.mServiceModule());
			return null;
		}

		// If no org has a group, a placeholder group with no fields is returned, so transComassist
		// then yields an empty map instead of an error.
		return groupTable.values().stream().filter(Objects::nonNull).findFirst()
				.orElseGet(() -> new CommonAssistGroup("empty", Collections.emptyList()));
	}
	// 核算维度编码转ID
	private boolean convertAssgrp(Map<String, Object> params) {
		// An empty result from AssistUtil means nothing could be converted and fails the step. A
		// result without flexToNumberToValsMap passes without adding assgrp to params.
		if (assgrp == null || assgrp.isEmpty()) {
			return true;
		}

		Map<String, Map<String, ?>> assgrpIdMap = AssistUtil.assgrpNumberToID(assgrp);
		if (assgrpIdMap.isEmpty()) {
			errorMsg = String.format(
					ResManager.loadKDString("核算维度组合%s转换ID失败，请检查编码是否存在。", "BalanceQueryApiParam_31",
							GLApp.instance.mServiceModule()),
					assgrp);
			return false;
		}

		Map<String, Map<String, Object>> flexToNumberToValsMap = (Map<String, Map<String, Object>>) assgrpIdMap
				.get("flexToNumberToValsMap");

		if (flexToNumberToValsMap == null || flexToNumberToValsMap.isEmpty()) {
			return true;
		}

		// Flattens each flex field's number-to-value map into the set of its non-null values and
		// drops the numbers. For example, {f1: {A01: 101, A02: null}} becomes {f1: {101}}, and a
		// flex field whose inner map is null or empty is left out.
		Map<String, Set<Object>> flexToValsMap = new HashMap<>(flexToNumberToValsMap.size());
		flexToNumberToValsMap.forEach((flex, numberToValsMap) -> {
			if (numberToValsMap == null || numberToValsMap.isEmpty()) {
				return;
			}

			Set<Object> valsSet = numberToValsMap.values().stream().filter(Objects::nonNull).collect(Collectors.toSet());
			flexToValsMap.put(flex, valsSet);
		});

		params.put("assgrp", flexToValsMap);
		return true;
	}

	private Map<String, String> queryAssistNumToValType() {
		Map<String, String> assistNumToValTypeMap = new HashMap<>(8);
		// Reads number and value type for every dimension type with no filter; a later row with
		// the same number overwrites an earlier one.
		DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_asstacttype", "number, valuetype",
				null, null);

		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			assistNumToValTypeMap.put(row.getString("number"), row.getString("valuetype"));
		}
		return assistNumToValTypeMap;
	}

	private BalanceQueryApiID buildBalanceQueryApiParam(Map<String, Object> params) {
		// Adds the non-ID inputs under fixed keys; note that substractPL is stored under the key
		// subtractPL.
		params.put("offSet", offSet);
		params.put("limit", limit);
		params.put("requestId", requestId);
		params.put("select", select);
		params.put("subtractPL",substractPL);
		params.put("specialAccount", specialAccount);
		params.put("zeroNoDisplay",zeroNoDisplay);

		BalanceQueryApiID balanceQueryApiID = new BalanceQueryApiID(params);
		// errorMsg is always replaced by the message of the new object, whatever earlier steps
		// wrote.
		errorMsg = balanceQueryApiID.getErrorMsg();
		return balanceQueryApiID;
	}

	private List<Long> numberToId(String entityName, List<String> numbers) {
		if (numbers == null || numbers.isEmpty()) {
			return new ArrayList<>(0);
		}

		// The HashSet removes duplicate numbers before the lookup, and the IDs of all matched
		// numbers are flattened into one list. The list order follows the result map, not the
		// input. Empty input returns an empty list without a query.
		Map<String, Set<Long>> result = RestFullApiUtil.numTransferToId(entityName, new HashSet<>(numbers));
		return result.entrySet().stream().flatMap(entry -> entry.getValue().stream()).collect(Collectors.toList());
	}

}
