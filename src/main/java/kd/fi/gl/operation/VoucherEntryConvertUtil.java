/*
 * Builds one target-book voucher entry from a source voucher entry row by filling the target
 * DynamicObject field by field: account, business date, local and original amounts, assist groups,
 * quantity, expiry date, cash flow and extended fields. The setters share state only through the
 * entry itself, so their order matters. setAccount must run before setOri, setAssGrp,
 * setPriceQtyUnit and setExpireDate, because they read the account object it stores. setLocal must
 * run before setOri, which may copy the local amounts into the original ones, and setBizDate must
 * run before setExpireDate when the entry business date is enabled. Amounts are multiplied by the
 * ratio synration and rescaled to the target local currency precision, and exchange rates are
 * cached per thread.
 */
package kd.fi.gl.operation;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.replace.AssgrpBatchReplacer;
import kd.fi.gl.util.replace.DescAssgrpBatchReplacer;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * Stateless holder of static setters; each takes the entry being built and a source row whose
 * columns are read under the entries. prefix.
 */
public class VoucherEntryConvertUtil {

    /**
     * Written to only by the custom-mapping trace in setAccount, and only while DebugTrace is
     * enabled.
     */
    public static final Log logger = LogFactory.getLog(VoucherEntryConvertUtil.class);

    /**
     * Field key that setAssGrp writes, either with the source or mapped assist group id, or with 0
     * when the target account has no assist accounting.
     */
    private static final String ASSGRP_ID = "assgrp_id";

    /**
     * Resolves the target account first from the account mapping keyed by source account id. When
     * that has no hit, it falls back to the custom table keyed by source account number and source
     * assist group id, so one source account can map to different target accounts per assist
     * group. Throws if neither lookup yields an account.
     */
    public static void setAccount(DynamicObject newEntry, Row srcEntryRow, VoucherConvertUtil voucherConvertUtil,
                                  VoucherConvertInfo voucherConvertInfo, Map<Long, DynamicObject> accDynCache) throws Exception {
        Map<Long, DynamicObject> destAccIdDynMap = voucherConvertUtil.getDestAccIdDynMap();
        long srcAccId = srcEntryRow.getLong("entries.account");
        long srcAssgrpId = srcEntryRow.getLong("entries.assgrp");
        DynamicObject descAccDO = destAccIdDynMap.get(srcAccId);
        // 科目对照中查不到, 按自定义的科目辅助核算映射查找
        if (descAccDO == null) {
            Table<String, Long, TarAccountAssgrpInfo> finalMapping = voucherConvertUtil.getCustomAccountAssgrpMappingInfo().getFinalMapping();
            // The caller's accDynCache is tried before loading the account; only its number is
            // needed here.
            DynamicObject srcAccDO = accDynCache.get(srcAccId);
            if (srcAccDO == null) {
                srcAccDO = BusinessDataServiceHelper.loadSingleFromCache(srcAccId, "bd_accountview", "masterid, number");
            }
            String accountNumber = srcAccDO.getString("number");
            // An empty custom table skips the lookup, which leaves descAccDO null so the error
            // below is raised.
            if (!finalMapping.isEmpty()) {
                // 自定义发展的 维度
                TarAccountAssgrpInfo tarAccountAssgrpInfo = finalMapping.get(accountNumber, srcAssgrpId);
                if (tarAccountAssgrpInfo != null) {
                    descAccDO = tarAccountAssgrpInfo.getTarAccDyn();
                }
                if (DebugTrace.enable()) {
                    logger.info("Customize the post-development dimension: srcAccNum = " + accountNumber + "; srcAssgrpId = " + srcAssgrpId + "tarInfo = " + tarAccountAssgrpInfo);
                }
            }

            // The message names the source account number and the target book type, so the missing
            // mapping can be found.
            if (descAccDO == null) {
                String booksTypeName = voucherConvertInfo.getDestBook().getBooksTypeName();
                throw new Exception(String.format(ResManager.loadKDString("根据[%1$s]科目获取目标账簿[%2$s]对应科目失败。请检查科目对照关系以及科目在当前组织是否可用。", "SynBookVoucherService_5", GLApp.instance.mServiceModule(), new Object[0]), accountNumber, booksTypeName));
            }

        }
        // Both the id and the object are set because later setters read the account object itself
        // (acctcurrency, isassist, isqty, accheck).
        Long descAccId = descAccDO.getLong("id");
        newEntry.set("account_id", descAccId);
        newEntry.set("account", descAccDO);
    }

    /**
     * Writes ebizdate only when the entry business date feature is on; otherwise the field is left
     * as it is. A null source date falls back to defaultDate.
     */
    public static void setBizDate(DynamicObject newEntry, Row srcEntryRow, Date defaultDate) {
        boolean entryBizDateEnabled = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();
        if (entryBizDateEnabled) {
            Date entryBizDate = VoucherSchema.instance.entryBizDate.dateOf(srcEntryRow);
            if (entryBizDate == null) {
                entryBizDate = defaultDate;
            }
            newEntry.set("ebizdate", entryBizDate);
        }
    }

    /**
     * Starts from the source localrate. When needCalcLocal is true, it recomputes the local amount
     * of one side against the target book's exchange-rate table on bookeddate; otherwise it just
     * scales both source local amounts by synration. A missing rate raises an Exception naming
     * both currencies.
     */
    public static void setLocal(DynamicObject newEntry, Row srcEntryRow, VoucherConvertInfo voucherConvertInfo, Long srcVid, Date bookeddate, BigDecimal synration) throws Exception {
        // 分录本位币汇率
        newEntry.set("localrate", srcEntryRow.getBigDecimal("entries.localrate"));
        if (voucherConvertInfo.needCalcLocal()) {
            // 重算本位币

            Long destExRateTable = voucherConvertInfo.getDestBook().getExRateTable();
            Long destLocCurrencyId = (voucherConvertInfo.getDestBook().getLocCurrency()).getLong("id");
            String destLocCurrencyName = voucherConvertInfo.getDestBook().getLocCurrency().getString("name");
            int amtprecision = voucherConvertInfo.getDestBook().getLocCurrency().getInt("amtprecision");
            // 查询出汇率表内 当天 交易币别  到本位币的汇率 带入金额计算
            Long oriCurrencyId = srcEntryRow.getLong("entries.currency");
            // 获取币别的汇率
            Optional<ExchangeRate> localRateOpt = getExchangeRate(destExRateTable, oriCurrencyId, destLocCurrencyId, bookeddate);
            String dc = srcEntryRow.getString("entries.entrydc");
            Long srcLocCurrencyId = voucherConvertInfo.getSrcBook().getLocCurrency().getLong("id");
            Long deskLocCurrencyId = voucherConvertInfo.getDestBook().getLocCurrency().getLong("id");
            // entrydc "1" is treated as debit; any other value, null included, takes the credit
            // branch.
            if ("1".equalsIgnoreCase(dc)) {
                // 借方
                BigDecimal debitOri = srcEntryRow.getBigDecimal("entries.debitori");
                // With a zero original amount, the local amount is the only figure to carry over,
                // so it is converted from the source book's local currency rather than from the
                // transaction currency.
                if (BigDecimal.ZERO.compareTo(debitOri) == 0) {
                    //没有原币则按照本位币对照
                    if (Long.compare(srcLocCurrencyId, deskLocCurrencyId) != 0) {
                        //账簿的本位币和目的账簿不一致则需要重新换算
                        Optional<ExchangeRate> newLocalRateOpt = getExchangeRate(destExRateTable, srcLocCurrencyId, destLocCurrencyId, bookeddate);
                        if (!newLocalRateOpt.isPresent()) {
                            DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(srcLocCurrencyId, "bd_currency", "name");
                            String srcLocCurrencyName = currencyDO.getString("name");
                            String msg = String.format(
                                    ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule(),
                                            new Object[0]), srcLocCurrencyName, destLocCurrencyName);
                            throw new Exception(msg);
                        }
                        ExchangeRate destLocalRate = newLocalRateOpt.get();
                        BigDecimal debitLocal = srcEntryRow.getBigDecimal("entries.debitlocal");
                        debitLocal = debitLocal.multiply(synration);
                        IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();
                        BigDecimal newDebitLoc = rateCalculator.calLocAmount(newLocalRateOpt.get().getValue(), debitLocal, amtprecision);
                        newEntry.set("debitlocal", newDebitLoc);
                    } else {
                        // When the local currencies match, the amount is only scaled and rounded,
                        // e.g. 123.45 × 0.6 = 74.070 → 74.07 at precision 2.
                        BigDecimal debitLoc = srcEntryRow.getBigDecimal("entries.debitlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP);
                        newEntry.set("debitlocal", debitLoc);
                    }
                    // Even in the zero-original case, the stored localrate is replaced by the
                    // transaction-to-local rate when one exists; otherwise the copied source rate
                    // stays.
                    localRateOpt.ifPresent(exchangeRate -> newEntry.set("localrate", exchangeRate.getValue()));
                } else {
                    // A non-zero original amount needs the transaction-to-local rate; without it
                    // the entry cannot be converted.
                    if (!localRateOpt.isPresent()) {
                        DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(oriCurrencyId, "bd_currency", "name");
                        String oriCurrencyName = currencyDO.getString("name");
                        String msg = String.format(
                                ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule(),
                                        new Object[0]), oriCurrencyName, destLocCurrencyName);
                        throw new Exception(msg);
                    }
                    ExchangeRate destLocalRate = localRateOpt.get();
                    // If the target table's rate differs from the source entry's rate, debitlocal
                    // is recomputed from debitori × synration. If the rates are equal, both source
                    // local amounts are scaled and rounded HALF_UP, so this branch writes
                    // creditlocal as well.
                    if (destLocalRate.getValue().compareTo(srcEntryRow.getBigDecimal("entries.localrate")) != 0) {
                        // 要算出本位币
                        newEntry.set("localrate", destLocalRate.getValue());
                        IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();

                        // The original amount is scaled before conversion, so the ratio is applied
                        // exactly once.
                        debitOri = debitOri.multiply(synration);
                        BigDecimal debitLoc = rateCalculator.calLocAmount(destLocalRate.getValue(), debitOri, amtprecision);
                        newEntry.set("debitlocal", debitLoc);
                    } else {
                        newEntry.set("debitlocal",
                                srcEntryRow.getBigDecimal("entries.debitlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));
                        newEntry.set("creditlocal",
                                srcEntryRow.getBigDecimal("entries.creditlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));
                    }
                }
            } else {
                // The credit side mirrors the debit logic above, using creditori and creditlocal.
                BigDecimal creditOri = srcEntryRow.getBigDecimal("entries.creditori");
                if (BigDecimal.ZERO.compareTo(creditOri) == 0) {
                    //没有原币则按照本位币对照
                    if (Long.compare(srcLocCurrencyId, deskLocCurrencyId) != 0) {
                        //账簿的本位币和目的账簿不一致则需要重新换算
                        Optional<ExchangeRate> newLocalRateOpt = getExchangeRate(destExRateTable, srcLocCurrencyId, destLocCurrencyId, bookeddate);
                        if (!newLocalRateOpt.isPresent()) {
                            DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(srcLocCurrencyId, "bd_currency", "name");
                            String srcLocCurrencyName = currencyDO.getString("name");
                            String msg = String.format(
                                    ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule(),
                                            new Object[0]), srcLocCurrencyName, destLocCurrencyName);
                            throw new Exception(msg);
                        }
                        ExchangeRate destLocalRate = newLocalRateOpt.get();
                        BigDecimal creditLocal = srcEntryRow.getBigDecimal("entries.creditlocal");
                        creditLocal = creditLocal.multiply(synration);
                        IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();
                        BigDecimal newDebitLoc = rateCalculator.calLocAmount(newLocalRateOpt.get().getValue(), creditLocal, amtprecision);
                        newEntry.set("creditlocal", newDebitLoc);
                    } else {
                        BigDecimal creditLoc = srcEntryRow.getBigDecimal("entries.creditlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP);
                        newEntry.set("creditlocal", creditLoc);
                    }
                    localRateOpt.ifPresent(exchangeRate -> newEntry.set("localrate", exchangeRate.getValue()));
                } else {
                    if (!localRateOpt.isPresent()) {
                        DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(oriCurrencyId, "bd_currency", "name");
                        String oriCurrencyName = currencyDO.getString("name");
                        String msg = String.format(
                                ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule(),
                                        new Object[0]), oriCurrencyName, destLocCurrencyName);
                        throw new Exception(msg);
                    }
                    ExchangeRate destLocalRate = localRateOpt.get();
                    // Same rate comparison as the debit side; a differing rate recomputes
                    // creditlocal from creditori × synration.
                    if (destLocalRate.getValue().compareTo(srcEntryRow.getBigDecimal("entries.localrate")) != 0) {
                        // 要算出本位币
                        newEntry.set("localrate", destLocalRate.getValue());
                        IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();

                        creditOri = creditOri.multiply(synration);
                        BigDecimal creditLoc = rateCalculator.calLocAmount(destLocalRate.getValue(), creditOri, amtprecision);
                        newEntry.set("creditlocal", creditLoc);
                    } else {
                        newEntry.set("debitlocal",
                                srcEntryRow.getBigDecimal("entries.debitlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));
                        newEntry.set("creditlocal",
                                srcEntryRow.getBigDecimal("entries.creditlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));
                    }
                }
            }
        } else {
            // 不重算本位币
            int amtprecision = voucherConvertInfo.getDestBook().getLocCurrency().getInt("amtprecision");
            newEntry.set("debitlocal",
                    srcEntryRow.getBigDecimal("entries.debitlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));
            newEntry.set("creditlocal",
                    srcEntryRow.getBigDecimal("entries.creditlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));
        }

    }

    /**
     * Decides whether the entry keeps its transaction currency or is collapsed into the target
     * local currency, based on the target account's currency restriction. It reads account,
     * debitlocal and creditlocal from newEntry, so setAccount and setLocal must have run.
     */
    public static void setOri(DynamicObject newEntry, Row srcEntryRow, VoucherConvertInfo voucherConvertInfo, BigDecimal synration) {
        DynamicObject destLocCurreny = voucherConvertInfo.getDestBook().getLocCurrency();
        long destLocCurrenyId = destLocCurreny.getLong("id");
        Long oriCurrencyId = srcEntryRow.getLong("entries.currency");

        int amtprecision = destLocCurreny.getInt("amtprecision");

        // An entry already in the target local currency always takes the collapse path, which sets
        // the rate to 1 and makes original equal local.
        boolean adjust = (oriCurrencyId == destLocCurrenyId);

        BigDecimal srcDebitOri = srcEntryRow.getBigDecimal("entries.debitori");

        // 如果我是自定义币别

        if (oriCurrencyId != destLocCurrenyId) {
            // 科目限制的币别
            DynamicObject descAccDO = newEntry.getDynamicObject("account");
            String acctcurrency = descAccDO.getString("acctcurrency");

            // For acctcurrency nocurrency, the entry is collapsed to the local currency whatever
            // its transaction currency.
            if ("nocurrency".equalsIgnoreCase(acctcurrency)) {
                // 如果是无限制币别 的

                adjust = true;
                //如果 科目限制的币别， 币别 没有在所限制的币别, 那么 原币 = 本位币
            } else if ("descurrency".equalsIgnoreCase(acctcurrency)) {
                DynamicObjectCollection currencyentry = descAccDO.getDynamicObjectCollection("currencyentry");
                adjust = true;
                for (DynamicObject currencye : currencyentry) {
                    if (currencye.getLong("currency.id") == oriCurrencyId) {
                        adjust = false;
                        break;
                    }
                }
            }
        }

        // Collapse: the original amounts are copied from the local amounts setLocal produced,
        // rounded to amtprecision, and the currency is switched to the target local currency with
        // rate 1.
        if (adjust) {
            // 原币为当前目标 账簿的本位币

            //调整汇率为1，原币=本位币

            newEntry.set("localrate", BigDecimal.ONE);
            newEntry.set("debitori", newEntry.getBigDecimal("debitlocal").setScale(amtprecision, RoundingMode.HALF_UP));
            newEntry.set("creditori", newEntry.getBigDecimal("creditlocal").setScale(amtprecision, RoundingMode.HALF_UP));
            newEntry.set("currency_id", destLocCurrenyId);
            newEntry.set("currency", destLocCurreny);
        } else {
            // 原币为 自定义币别 , 那么 给到目标账簿， 还是自定义币别
            newEntry.set("debitori", srcDebitOri.multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));
            newEntry.set("creditori", srcEntryRow.getBigDecimal("entries.creditori").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));
            newEntry.set("currency_id", srcEntryRow.getLong("entries.currency"));
        }
    }

    /**
     * Custom-mapped entries get the mapped assist group id directly. Entries whose target account
     * equals the source account keep the source id. A target account without assist accounting
     * gets 0. Otherwise the entry, the target account's flex fields and the source assist group
     * value and id are passed to the batch replacer shared through voucherConvertUtil.
     */
    public static void setAssGrp(DynamicObject newEntry, Row srcEntryRow, VoucherConvertUtil voucherConvertUtil) {
        AssgrpBatchReplacer<DynamicEntryWrap> assgrpBatchReplacer = voucherConvertUtil.getAssgrpBatchReplacer();
        long srcAssgrpId = srcEntryRow.getLong("entries.assgrp");

        long srcAccountId = srcEntryRow.getLong("entries.account");
        //自定义的标志
        boolean specialHandling = false;
        long destAccountId = newEntry.getLong("account_id");
        DynamicObject descAccDO = newEntry.getDynamicObject("account");
        Map<Long, DynamicObject> destAccIdDynMap = voucherConvertUtil.getDestAccIdDynMap();
        //自定义的时候用原来的srcAccountId 和目标科目不等， 所以需要用下面的逻辑判断
        if (destAccIdDynMap.get(srcAccountId) == null) {
            DynamicObject srcAccDO = BusinessDataServiceHelper.loadSingleFromCache(srcAccountId, "bd_accountview", "number");
            String srcNumber = srcAccDO.getString("number");
            Table<String, Long, TarAccountAssgrpInfo> finalMapping = voucherConvertUtil.getCustomAccountAssgrpMappingInfo().getFinalMapping();
            TarAccountAssgrpInfo tarAccountAssgrpInfo = finalMapping.get(srcNumber, srcAssgrpId);
            if (tarAccountAssgrpInfo != null) {
                specialHandling = true;
                srcAssgrpId = tarAccountAssgrpInfo.getAssgrpIdNew();
            }

        }
        //自定义转换 先把assgrp_id干进去， 避免 自定义逻辑里面没有对 辅助核算项赋值的， 直接返回
        newEntry.set(ASSGRP_ID, srcAssgrpId);

        if (specialHandling) {
            //自定义的先不考虑其他东西， 直接把 assgrp 干进去就行
            return;
        }

        // 普通转换的 根据 目标账簿替换
        if (destAccountId == srcAccountId) {
            return;
        }

        if (!descAccDO.getBoolean("isassist")) {
            newEntry.set(ASSGRP_ID, 0L);
            return;
        }

        // Assist type ids of the target account's check items, turned into flex field names so the
        // replacer knows which dimensions the target account uses.
        List<Long> assistTypeIdList = descAccDO.getDynamicObjectCollection("checkitementry")
                .stream().map(x -> x.getLong(GLField.id_("asstactitem"))).collect(Collectors.toList());

        List<String> flexFields = new ArrayList<>(FlexUtils.batchGetFlexFields(assistTypeIdList).values());
        assgrpBatchReplacer.addReplace(new DynamicEntryWrap(newEntry), flexFields, srcEntryRow.getString("entries.assgrp.value"), srcEntryRow.getLong("entries.assgrp"));
    }

    /**
     * 描述辅助项的转换
     */
    public static void setDescAssGrp(DynamicObject newEntry, Row srcEntryRow, VoucherConvertUtil voucherConvertUtil) {
        // 描述 辅助项替换
        DescAssgrpBatchReplacer<DynamicEntryWrap> descAssgrpBatchReplacer = voucherConvertUtil.getDescAssgrpBatchReplacer();
        // Unlike setAssGrp, there is no account check: every entry is handed to the shared
        // description assist replacer with the source value and id.
        descAssgrpBatchReplacer.addReplace(new DynamicEntryWrap(newEntry), srcEntryRow.getString("entries.descassgrp.value"), srcEntryRow.getLong("entries.descassgrp"));
    }

    /**
     * Price, unit and quantity are kept only when the target account has quantity accounting;
     * otherwise all three are cleared to null.
     */
    public static void setPriceQtyUnit(DynamicObject newEntry, Row srcEntryRow, BigDecimal synration) {
        DynamicObject destAccDO = newEntry.getDynamicObject("account");
        if (!destAccDO.getBoolean("isqty")) {
            // 科目不核算数量
            // 单价， 数量， 计量单位,不复制
            newEntry.set("price", null);
            newEntry.set("quantity", null);
            newEntry.set("measureunit", null);
        } else {
            // Price and unit are copied as they are; only quantity is scaled by synration.
            newEntry.set("price", srcEntryRow.getBigDecimal("entries.price"));
            newEntry.set("measureunit", srcEntryRow.getLong("entries.measureunit"));
            BigDecimal quantity = srcEntryRow.getBigDecimal("entries.quantity");

            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(srcEntryRow.getLong("entries.measureunit"), "bd_measureunits", "precisionaccount,precision");

            // When the unit is found, quantity × synration is rescaled to the unit's precision
            // using the rounding rule from precisionaccount. When no unit is found, the source
            // quantity is stored without scaling.
            if (unit != null) {
                String precisionAccount = unit.getString("precisionaccount");
                int precision = unit.getInt("precision");
                quantity = quantity.multiply(synration).setScale(precision, transPrecisionProcessing(precisionAccount));
            }


            newEntry.set("quantity", quantity);
        }
    }

    /**
     * Older variant: it ignores the source expiry date and uses ebizdate (if the feature is on and
     * the field is set) or bizDate, and only for accounts with accheck.
     */
    @Deprecated
    public static void setExpireDate(DynamicObject newEntry, Date bizDate) {
        Date entryBizDate = null;
        boolean entryBizDateEnabled = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();

        if (entryBizDateEnabled) {
            entryBizDate = newEntry.getDate("ebizdate");
        }
        if (entryBizDate == null) {
            entryBizDate = bizDate;
        }
        DynamicObject destAccDO = newEntry.getDynamicObject("account");

        if (destAccDO.getBoolean("accheck")) {
            newEntry.set("expiredate", entryBizDate);
        }
    }

    /**
     * Applies only to target accounts with accheck. Takes the first non-null of the source
     * expiredate, the entry's ebizdate (when the entry business date is enabled, so setBizDate
     * must run first) and bizDate.
     */
    public static void setExpireDate(DynamicObject newEntry, Row srcEntryRow, Date bizDate) {
        DynamicObject destAccDO = newEntry.getDynamicObject("account");

        if (destAccDO.getBoolean("accheck")) {
            Date expireDate = srcEntryRow.getDate("entries.expiredate");

            if (expireDate == null) {
                boolean entryBizDateEnabled = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();
                if (entryBizDateEnabled) {
                    expireDate = newEntry.getDate("ebizdate");
                }
            }
            if (expireDate == null) {
                expireDate = bizDate;
            }

            newEntry.set("expiredate", expireDate);
        }
    }

    /**
     * Copies the text and sequence fields from the source, stamps the entry with the given org and
     * period, then copies the configured extended fields.
     */
    public static void setOtherEntryFields(DynamicObject newEntry, Row srcEntryRow, Long orgId, Long periodId, GlVoucherField glVoucherField) {
        newEntry.set("seq", srcEntryRow.getString("entries.seq"));
        newEntry.set("entrydc", srcEntryRow.getString("entries.entrydc"));
        newEntry.set("edescription", srcEntryRow.getString("entries.edescription"));
        newEntry.set("businessnum", srcEntryRow.getString("entries.businessnum"));
        newEntry.set("biznumrecord", srcEntryRow.getString("entries.biznumrecord"));
        newEntry.set("eorg", orgId);
        newEntry.set("eperiod", periodId);

        //设置凭证分录扩展字段
        setEntryExpandField(newEntry, srcEntryRow, glVoucherField);
    }


    /**
     * For each key, stores the source column entries.<key> as a long into the id field that
     * GLField.id_ builds for that key.
     */
    public static void setCommonAssistFields(List<String> targetCommonAssistKeys, DynamicObject newEntry, Row srcEntryRow) {
        for (String targetCommonAssistKey : targetCommonAssistKeys) {
            newEntry.set(GLField.id_(targetCommonAssistKey), srcEntryRow.getLong("entries." + targetCommonAssistKey));
        }
    }

    /**
     * Copies every configured entry field by name from its full source column; a null
     * glVoucherField copies nothing. Base data fields also get a <name>_id long, so both the value
     * and the id are filled.
     */
    private static void setEntryExpandField(DynamicObject newEntry, Row srcEntryRow, GlVoucherField glVoucherField) {
        if (glVoucherField != null) {
            List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
            for (EntryFieldInfo entryFieldInfo : allEntryFieldInfos) {
                //屏蔽掉公共辅助项
                if (entryFieldInfo.getName().startsWith("comassist")) {
                    continue;
                }
                newEntry.set(entryFieldInfo.getName(), srcEntryRow.get(entryFieldInfo.getFullName()));
                if (entryFieldInfo.isBaseData()) {
                    newEntry.set(entryFieldInfo.getName() + "_id", srcEntryRow.getLong(entryFieldInfo.getFullName()));
                }
            }
        }
    }

    /**
     * Looks up a rate through RateServiceHelper and memoizes it in a map held in ThreadCache, so
     * entries converted on the same thread query each rate only once. A null rate or a null rate
     * value is cached as Optional.empty, so a missing rate is not queried again either.
     */
    private static Optional<ExchangeRate> getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
        Map<String, Optional<ExchangeRate>> rateMap = (Map) ThreadCache.get("SynBookVoucherService_getExchangeRate", () -> new HashMap(16));

        // The key joins table, source, target and Date.toString; e.g. table 10 with currencies 1
        // and 2 gives 10_1_2_ followed by the date text.
        String rateKey = String.join("_", exchangeTableID.toString(), sourceCurrencyID.toString(), targetCurrencyID.toString(), date.toString());

        return rateMap.computeIfAbsent(rateKey, k -> {
            ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(sourceCurrencyID, targetCurrencyID, exchangeTableID, date);
            if (exchangeRate != null && exchangeRate.getValue() != null) {
                return Optional.of(exchangeRate);
            } else {
                return Optional.empty();
            }
        });
    }

    /**
     * Copies the main and supplementary cash flow items and amounts. When the books belong to
     * different orgs, a main item missing in the target org aborts the whole method and leaves
     * every cash flow field unset. A missing supplementary item is only cleared, with its amount
     * set to zero.
     */
    public static void setMainAndSuppCf(DynamicObject newEntry, Row srcEntryRow, VoucherConvertInfo voucherConvertInfo, Long srcVid, Date bookeddate, BigDecimal synration) throws Exception {
        // 现金流量相关字段设置
        BigDecimal mainCfAmount = srcEntryRow.getBigDecimal("entries.maincfamount");
        BigDecimal suppCfAmount = srcEntryRow.getBigDecimal("entries.suppcfamount");
        Long mainCfItemId = srcEntryRow.getLong("entries.maincfitem");
        Long suppCfItemId = srcEntryRow.getLong("entries.suppcfitem");

        // 现金流量项目复制,如果两个账簿之间组织不一致，则需要判断现金流量项是否在目标组织有维护，没维护则不复制，若账簿组织一致则不用判断
        VoucherConvertInfo.GLBook destBook = voucherConvertInfo.getDestBook();
        if (voucherConvertInfo.isCrossOrg() && mainCfItemId > 0
                && null == VoucherUtils.getCFitem(destBook.getBookOrgId(), mainCfItemId)) {
            return;
        }
        if (voucherConvertInfo.isCrossOrg() && suppCfItemId > 0
                && null == VoucherUtils.getCFitem(destBook.getBookOrgId(), suppCfItemId)) {
            suppCfItemId = 0L;
            suppCfAmount = BigDecimal.ZERO;
        }
        newEntry.set("maincfitem", mainCfItemId);
        newEntry.set("maincfassgrp", srcEntryRow.getLong("entries.maincfassgrp"));
        newEntry.set("suppcfitem", suppCfItemId);

        // The original-currency cash flow fields are copied unscaled, and only when the service
        // reports the feature enabled for the target org, book type and booked date.
        if (GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class)
                .enableState(destBook.getBookOrgId(), destBook.getBookTypeId(), bookeddate)) {
            // 启用原币现金流金额
            newEntry.set("maincfcurrency_id", srcEntryRow.getLong("entries.maincfcurrency"));
            newEntry.set("maincforiamount", srcEntryRow.getBigDecimal("entries.maincforiamount"));
            newEntry.set("suppcforiamount", srcEntryRow.getBigDecimal("entries.suppcforiamount"));
        }

        if (voucherConvertInfo.needCalcLocal()) {
            // 重算本位币时只按比例换算非零的现金流量金额，不做精度处理
            if (BigDecimal.ZERO.compareTo(mainCfAmount) != 0) {
                mainCfAmount = mainCfAmount.multiply(synration);
                newEntry.set("maincfamount", mainCfAmount);
            }
            if (BigDecimal.ZERO.compareTo(suppCfAmount) != 0) {
                suppCfAmount = suppCfAmount.multiply(synration);
                newEntry.set("suppcfamount", suppCfAmount);
            }
        } else {
            // 不重算本位币
            int amtprecision = destBook.getLocCurrency().getInt("amtprecision");
            mainCfAmount = mainCfAmount.multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP);
            suppCfAmount = suppCfAmount.multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP);
            newEntry.set("maincfamount", mainCfAmount);
            newEntry.set("suppcfamount", suppCfAmount);
        }
    }

    /**
     * Maps precisionaccount to a legacy BigDecimal rounding-mode int for setScale(int, int): "2"
     * gives 1 (ROUND_DOWN), "3" gives 0 (ROUND_UP) and anything else gives 4 (ROUND_HALF_UP). E.g.
     * 2.345 at precision 2 becomes 2.34, 2.35 and 2.35 respectively.
     */
    public static int transPrecisionProcessing(String precisionAccount){
        switch (precisionAccount){
            case "2":return 1;
            case "3":return 0;
            default: return 4;
        }
    }

}
