/*
 * Answers general-ledger formula requests that arrive as JSON strings and returns JSON or message
 * strings. A formula name such as "ACCT", "acctage" or "acctcf" decides which query executor or
 * service computes the balance. Single calculations, batch calculations and assist-value existence
 * checks each have their own dispatcher. getBalance runs its parse inside
 * AcctResultCheckUtil.executeAndCheckOlapRes. getFormulaDef reads two formula-definition JSON
 * files from the classpath and returns them together.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrent.AcccurrentQueryExecutor;
import kd.fi.gl.acccurrentfloat.AcccurrentFloatQueryExecutor;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.acctfloat.AcctQueryExecutor;
import kd.fi.gl.acctv2.AcctResultCheckUtil;
import kd.fi.gl.acctv2.AcctServiceFactory;
import kd.fi.gl.acctv2.service.IFormulaQueryService;
import kd.fi.gl.business.service.olap.OlapConfigService;
import kd.fi.gl.exception.BOSException;

import org.apache.commons.io.IOUtils;

public class ReClassBalanceServiceImpl implements ReClassBalanceService {
	private final Log log = LogFactory.getLog("BCMBalanceParamParseUtils");

	public String getBalance(String formulaName, String acctStr) {
		// The work is passed as a lambda, so _getBalance runs inside executeAndCheckOlapRes and
		// not before the call.
		return AcctResultCheckUtil.executeAndCheckOlapRes(() -> _getBalance(formulaName, acctStr));
	}

	private String _getBalance(String formulaName, String acctStr) {
		String resultStr = null;
		try {
			Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
			long beforeTime = System.currentTimeMillis();
			log.info("总账重分类取数开始：" + beforeTime);
			log.info("总账重分类取数参数：" + acctStr);
			// A blank parameter returns localized plain text instead of JSON, so callers may get
			// either form back.
			if (StringUtils.isBlank(acctStr)) {
				return ResManager.loadKDString("取数参数为空", "ReClassBalanceServiceImpl_0", "fi-gl-mservice");
			}
			ReClassParam param = new ReClassParam(acctStr);
			@SuppressWarnings("unchecked")
			Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(acctStr, Map.class);
			// The name checked here is the "formulaName" inside the JSON payload, not the method
			// argument, and case is ignored: {"formulaName":"acct", ...} passes, while "acctage"
			// gets the formatted rejection message.
			if (!("ACCT".equalsIgnoreCase(acctMap.get("formulaName").toString()))) {
				return String.format(
						ResManager.loadKDString("非ACCT取数参数，传输参数为%s。", "ReClassBalanceServiceImpl_1", "fi-gl-mservice"),
						acctMap.get("formulaName").toString());
			}

			AcctBalParseAction utils = new AcctBalParseAction();
			result = utils.parseParam(param);
			// Sorting and fixing of the parsed map is applied only when the OLAP_RESULT_CHECK
			// config is on; otherwise the map from parseParam is serialized as is.
			if (OlapConfigService.OLAP_RESULT_CHECK.getBoolean()) {
				result = AcctResultCheckUtil.getSortedFixAcctResMap(result);
			}

			resultStr = JSONUtils.toString(result);
			long afterTime = System.currentTimeMillis();
			log.info("总账重分类取数结果：" + result.toString());
			log.info("总账重分类取数结束：" + afterTime + "花费时间：" + (afterTime - beforeTime));
		} catch (IOException e) {
			// Checked IOException from the JSON cast is rethrown wrapped in BOSException, so
			// getBalance itself declares no checked exception.
			throw new BOSException(e);
		}
		return resultStr;
	}

	/*
	 * (非 Javadoc)
	 * @see kd.fi.gl.service.ReClassBalanceService#getFormulaDef()
	 */
	@Override
	public String getFormulaDef() throws IOException {
		InputStream formula_def_list = null;
		String formula_def = "";
		InputStream formula_catalog_list = null;
		String formula_catalog = "";
		// Each resource stream is read in its own try/finally so it is closed even if reading
		// fails; a missing resource leaves its string empty.
		try {
			formula_def_list = this.getClass().getClassLoader()
					.getResourceAsStream("resources/glformula/rpt_formulas_list.json");

			if (formula_def_list != null) {
				formula_def = IOUtils.toString(formula_def_list);
			}
		} finally {
			if (formula_def_list != null) {
				formula_def_list.close();
			}
		}

		try {
			formula_catalog_list = this.getClass().getClassLoader()
					.getResourceAsStream("resources/glformula/rpt_formulas_catalog_list.json");

			if (formula_catalog_list != null) {
				formula_catalog = IOUtils.toString(formula_catalog_list);
			}
		} finally {
			if (formula_catalog_list != null) {
				formula_catalog_list.close();
			}
		}

		Map<String, String> configMap = new HashMap<String, String>();
		// Both entries are added only when both files were read; if either is missing or empty, an
		// empty map is serialized and neither list is returned.
		if (StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)) {
			configMap.put("formula_catalog_list", formula_catalog);
			configMap.put("formula_def_list", formula_def);
		}
		return JSONUtils.toString(configMap);
	}

	public String dipatchCal(String formulaName, String param) {
		long beforeTime = System.currentTimeMillis();
		log.info("acct dipatchCal begin time：" + beforeTime);
		log.info("acct dipatchCal param：" + param);

		String result = "";

		// The literal comes first, so a null formulaName matches nothing and falls to the
		// cash-flow branch, as does any name other than "ACCT" or "acctage". Only the ACCT branch
		// goes through getBalance and its result check.
		if ("ACCT".equalsIgnoreCase(formulaName)) {
			result = getBalance(formulaName, param);
		} else if ("acctage".equalsIgnoreCase(formulaName)) {
			result = AcccurrentQueryExecutor.getInstance().getBalance(param);
		} else {
			CashflowServiceImpl cashflowService = new CashflowServiceImpl();
			result = cashflowService.getCashFlowAmountFromBCM(param);
		}
		long afterTime = System.currentTimeMillis();
		// The result text is logged only under DebugTrace, but the timing line is always logged.
		if (DebugTrace.enable()) {
			log.info("acct dipatchCal result：" + result);
		}
		log.info("acct dipatchCal end time：" + afterTime + " cost time：" + (afterTime - beforeTime));
		return result;
	}

	public String dispatchBatchCal(String formulaName, String param) {
		long beforeTime = System.currentTimeMillis();
		log.info("acct dispatchBatchCal begin time：" + beforeTime);
		log.info("acct dispatchBatchCal param：" + param);
		// Unlike dipatchCal, the batch path rejects a blank parameter before dispatching.
		if(StringUtils.isBlank(param)) {
			return ResManager.loadKDString("取数参数为空", "ReClassBalanceServiceImpl_0", "fi-gl-mservice");
		}

		String result = "";
		// A formula name outside "ACCT", "acctage" and "acctcf" reaches none of the branches and
		// returns an empty string.
		if ("ACCT".equalsIgnoreCase(formulaName)) {
			// 由参数开关决定是否使用新版浮动取数服务，默认不启用
			boolean isNewAcctFloat = BillParamUtil.getBooleanValue("83bfebc8000017ac",
					"kd.fi.gl.service.ReClassBalanceServiceImpl.dispatchBatchCal.newacctfloat", false);
			// The switch defaults to false when the bill parameter is not set, so the
			// AcctQueryExecutor path is used by default.
			if (isNewAcctFloat) {
				IFormulaQueryService acctFloatServiceV2 = (IFormulaQueryService) AcctServiceFactory
						.getService("IAcctFloatFormulaQueryService");
				result = acctFloatServiceV2.getBalance(param);
			} else {
				result = AcctQueryExecutor.getInstance().getBalance(param);
			}
		} else if ("acctage".equalsIgnoreCase(formulaName)) {
			result = AcccurrentFloatQueryExecutor.getInstance().getBalance(param);
		} else if ("acctcf".equalsIgnoreCase(formulaName)){
			IFormulaQueryService acctCFFloatFormulaQueryService = (IFormulaQueryService) AcctServiceFactory
					.getService("IAcctCFFloatFormulaQueryService");
			result = acctCFFloatFormulaQueryService.getBalance(param);
		}
		long afterTime = System.currentTimeMillis();
		if (DebugTrace.enable()) {
			log.info("acct dispatchBatchCal result：" + result);
		}
		log.info("acct dispatchBatchCal end time：" + afterTime + " cost time：" + (afterTime - beforeTime));
		return result;
	}

	/**
	 * 账簿期间维度下分录中是否存在指定的辅助核算信息
	 */
	@Override
	public String checkExistAssistValueNumber(String formulaName, String param) {
		long beforeTime = System.currentTimeMillis();
		if (DebugTrace.enable()) {
			log.info("acct checkExistAssistValueNumber begin time：" + beforeTime);
			log.info("acct checkExistAssistValueNumber param：" + param);
		}

		// An unmatched formula name returns an empty string; begin, result and timing logs are all
		// written only when DebugTrace is enabled.
		String result = "";
		if ("ACCT".equalsIgnoreCase(formulaName)) {
			BalanceExistAssistValueImpl impl = new BalanceExistAssistValueImpl();// 余额表中取数
			result = impl.getBalanceExistAssistValueNumber(param);
		} else if ("acctage".equalsIgnoreCase(formulaName)) {
			BalanceExistAssistValueImpl impl = new BalanceExistAssistValueImpl();// 往来科目表中取数
			result = impl.getAcccurrentExistAssistValue(param);
		} else if("acctcf".equalsIgnoreCase(formulaName)){
			CashflowServiceImpl impl = new CashflowServiceImpl();// 现金流量
			result = impl.getCashFlowExistAssistValueNumber(param);
		}

		if (DebugTrace.enable()) {
			long afterTime = System.currentTimeMillis();
			log.info("acct checkExistAssistValueNumber result：" + result);
			log.info("acct checkExistAssistValueNumber end time：" + afterTime + " cost time："
					+ (afterTime - beforeTime));
		}
		return result;
	}
}
