/*
 * Fills the payment bills (cas_paybill) produced by a source-to-target conversion and checks the
 * data the conversion reads. Before data loads, it checks the group-by rule for some source types,
 * rejects merged pushes that mix the letter-of-credit settlement category, and drops bills or
 * entries whose supplier is on payment hold from the query. afterCreateTarget empties each
 * target's exchangerate, so afterConvert always works out a new rate unless a later step sets one.
 * afterConvert then batch-loads payees, addresses, currencies, settlement types, bill types, orgs
 * and rate tables for all target bills. It first makes one pass to collect payee bank ids and then
 * a second pass that fills payee, payer account, rates, payment channel, settlement-currency
 * fields and amounts bill by bill. calculateAmt accumulates its totals in the instance fields
 * actPayAmtSum, localAmtSum and isEmpty.
 */
package kd.bos.ext.fi.botp.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.botp.enums.AsstActTypeEnum;
import kd.bos.ext.fi.botp.enums.PaymentChannelEnum;
import kd.bos.ext.fi.botp.enums.SettleMentTypeEnum;
import kd.bos.ext.fi.botp.helper.BaseDataHelper;
import kd.bos.ext.fi.botp.helper.CasHelper;
import kd.bos.ext.fi.botp.helper.CasPayeeOrPayerHelper;
import kd.bos.ext.fi.botp.helper.OrgHelper;
import kd.bos.ext.fi.botp.helper.QuotationHelper;
import kd.bos.ext.fi.botp.helper.SystemStatusCtrolHelper;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * One instance keeps its running amount totals in fields between calls of calculateAmt, so the
 * amounts it writes depend on the order in which bills are processed inside afterConvert.
 */
public class PaymentBillConvertPlugin extends AbstractConvertPlugIn {

    private static Log logger = LogFactory.getLog(PaymentBillConvertPlugin.class);
    /**
     * Running sum of entry actual amounts (e_actamt), added to by calculateAmt and written to each
     * bill's actpayamt. afterConvert sets it back to zero before each bill only when the
     * conversion yields more than one bill.
     */
    private BigDecimal actPayAmtSum = BigDecimal.ZERO;
    /**
     * Running sum of entry local amounts (e_localamt), built up like actPayAmtSum and written to
     * localamt only when the isEmpty latch is set.
     */
    private BigDecimal localAmtSum = BigDecimal.ZERO;
    /**
     * Turns true when a bill arrives with an empty localamt, which is then filled with the computed
     * sum; afterConvert resets it with the running totals, so a later bill keeps its mapped localamt.
     */
    private AtomicBoolean isEmpty = new AtomicBoolean(false);

    /**
     * For the five listed source types, hands the conversion rule to
     * BOTPHelper.checkGroupByModeStrategy before grouping is built. Any other source type gets no
     * check.
     */
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        String sourceEntityNumber = getSrcMainType().getName();
        if ("ap_finapbill".equals(sourceEntityNumber) || "ap_payapply".equals(sourceEntityNumber)
            || "ar_finarbill".equals(sourceEntityNumber) || "sctm_scpo".equals(sourceEntityNumber)
            || "pm_purorderbill".equals(sourceEntityNumber)) {
            // Any validation failure comes from the helper. This method adds no condition of its
            // own.
            BOTPHelper.checkGroupByModeStrategy(this.getRule());
        }
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        // The parent handler runs first, so the source rows and field properties below are the
        // ones it leaves in the event.
        super.afterGetSourceData(e);
        String srcEntityNumber = getSrcMainType().getName();
        String tgtEntityNumber = getTgtMainType().getName();
        ConvertRuleElement rule = this.getRule();

        /* 付款申请单单据转换规则的源单（原）分录分录行策略为”合并“ */
        if ("cas_payapplybill".equals(srcEntityNumber) && "cas_paybill".equals(tgtEntityNumber)
            && (rule.getGroupByPolicy().getGroupByMode().getValue() == 0 || BOTPHelper.ruleEntryMergePush(rule))) {
            // This block is reached only for cas_payapplybill pushed into cas_paybill when the
            // rule's group-by mode value is 0 or BOTPHelper reports an entry-merge push. Rows that
            // are pushed one by one are not checked.
            List<DynamicObject> sourceRows = e.getSourceRows();
            Map<String, DynamicProperty> fldProperties = e.getFldProperties();
            // Reads each row's settlement-type category through the rule's field property mapping.
            // A row without a value adds null to the set, and that null counts as a separate
            // category below.
            Set<String> settleTypeSet = sourceRows.stream().map(src -> (String)fldProperties.get("entry_settlementtype.settlementtype").getValue(src))
                    .collect(Collectors.toSet());
            String creditErrorMsg = ResManager.loadKDString("付款明细的结算方式类别涉及“信用证开立”时，不同结算方式类别或不同结算号的数据不支持合并下推，请分批下推。"
                    , "PaymentBillConvertPlugin_0", "bos-ext-fi", new Object[0]);
            /* 待付款明细包含结算方式类别为“信用证开立”时，不同结算方式类别或不同结算号的数据不支持合并下推，请分批下推。 */
            if (settleTypeSet.size() > 1 && settleTypeSet.contains("16")) {
                // Rejects a mix of categories that includes "16", the category named in the error
                // message. For example, {"16","2"} has size 2 and fails, and so does {"16", null}.
                throw new KDBizException(creditErrorMsg);
            } else if (settleTypeSet.contains("16")) {
                // All rows share category "16" here, so the settlement numbers must also agree.
                // {"LC1"} passes and {"LC1","LC2"} is rejected with the same message.
                Set<String> creditSettletNumberSet = sourceRows.stream().map(s -> (String) fldProperties.get(
                	        "entry_settletnumber")
                        .getValue(s)).collect(Collectors.toSet());
                /* 待付款明细包含结算方式类别为“信用证开立”时，不同结算方式类别或不同结算号的数据不支持合并下推，请分批下推。 */
                if (creditSettletNumberSet.size() > 1) {
                    throw new KDBizException(creditErrorMsg);
                }
            }
        }

    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Runs the parent first, then edits the filter list of the source query in place, so
        // whatever it removes or adds changes which source data the conversion loads.
        super.afterBuildQueryParemeter(e);
        String srcEntityName = getSrcMainType().getName();
        if (!"ap_finapbill".equals(srcEntityName) && !"ap_payapply".equals(srcEntityName) ) {
            return;
        }
        // This is the live filter list of the event. Both the value swap and the added entry
        // filter below take effect on the query that is about to run.
        List<QFilter> filters = e.getQFilters();
        // Collects the entry ids of ap_payapply that may still be converted. It stays empty when
        // every entry is held.
        Set<Long> entryIds = new HashSet<>(2);
        // Set only on the ap_payapply path, so the entry filter is added for that source type
        // alone.
        boolean entriesChecked = false;
        //过滤客商属性 存在付款挂起的行不转换到付款单
        for (QFilter filter : filters) {
            // Only the first filter on property "id" is processed. The loop breaks right after it,
            // so any later id filters are left as they are.
            if (!"id".equals(filter.getProperty())) {
                continue;
            }
            // The filter's own set of bill ids is edited directly. Removing an id here removes
            // that bill from the query once the value is written back.
            Set<Long> billIds = (Set<Long>) filter.getValue();
            // ap_finapbill keeps the counterparty type and id on its header and entries under
            // detailentry, while ap_payapply keeps them on each entry. The four keys pick the
            // matching paths.
            String entityKey = "ap_finapbill".equals(srcEntityName)? "ap_finapbill" : "ap_payapply" ;
            String entryId = "ap_finapbill".equals(srcEntityName)? "detailentry.id" : "entry.id" ;
            String asstactTypeKey = "ap_finapbill".equals(srcEntityName)? "asstacttype" : "entry.e_asstacttype" ;
            String asstactKey = "ap_finapbill".equals(srcEntityName)? "asstact" : "entry.e_asstact" ;
            // Selecting an entry id field gives one result row per entry, so a header-level
            // counterparty on ap_finapbill repeats on every row of its bill.
            DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id," + entryId + "," + asstactTypeKey + "," + asstactKey,
                    new QFilter[]{new QFilter("id", "in", billIds)});
            // Nothing was found for the ids, so the filters are left untouched and no entry filter
            // is added.
            if (ObjectUtils.isEmpty(bills)) {
                return;
            }
            // Only counterparties whose type is bd_supplier are checked for a hold. Customers and
            // other types always pass.
            Set<Object> supplierIds = bills.stream()
                    .filter(supplier -> "bd_supplier".equals(supplier.get(asstactTypeKey)))
                    .map(supplier -> supplier.get(asstactKey))
                    .collect(Collectors.toSet());
            // Returns the ids, out of the suppliers found above, whose payhold flag is true.
            // Membership in this list decides what gets dropped.
            List<Object> payHoldSupplierPks = QueryServiceHelper.queryPrimaryKeys("bd_supplier",
                    new QFilter[]{new QFilter("payhold", "=", Boolean.TRUE),
                            new QFilter("id", "in", supplierIds)}, "", -1);
            if ("ap_finapbill".equals(srcEntityName)) {
                for (DynamicObject bill: bills) {
                    // For ap_finapbill the whole bill is removed as soon as any of its rows names
                    // a held supplier. Because the supplier sits on the header, every row of a
                    // bill gives the same answer.
                    if ("bd_supplier".equals(bill.getString(asstactTypeKey)) && payHoldSupplierPks.contains(bill.getLong(asstactKey))) {
                        billIds.remove(bill.getLong("id"));
                    }
                }
                // Writes the reduced id set back as the filter value, so held bills never reach
                // the conversion.
                filter.__setValue(billIds);
            }else {
                // For ap_payapply the bill ids stay and individual entries are filtered instead.
                // For example, entries e1 (held supplier S1) and e2 (supplier S2 not held) leave
                // entryIds = {e2}.
                entriesChecked = true;
                for (DynamicObject bill: bills) {
                    if ("bd_supplier".equals(bill.getString(asstactTypeKey)) && payHoldSupplierPks.contains(bill.getLong(asstactKey))) {
                         continue;
                    }
                    entryIds.add(bill.getLong(entryId));
                }
            }
            // Stops after the first id filter. The entry filter is added outside the loop so the
            // list is not changed while it is being iterated.
            break;
        }
        // Once the entries are checked the filter is added even when empty, so bills whose every
        // entry is held load no entry.
        if (entriesChecked) {
            filters.add(new QFilter("entry.id", "in", entryIds));
        }
    }

    /*
     * @param e void
     * @Description 下推付款
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Runs after the target bills exist. It loads the shared base data once for all bills and
        // then fills each bill in a fixed order: payee, org codes, currencies, payer account, pay
        // country, rate table, rates, channel, settlement-currency defaults, amounts and fund-flow
        // item, then project and contract data.
        logger.info("执行下推付款处理BOTP");
        super.afterConvert(e);
        // The target type's name is used as the entity key to find the extended data entities that
        // hold the converted bills.
        String targetEntityNumber = getTgtMainType().getName();

        // 付款单数据集
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        // The supplier columns include the bank entry's commissionbearer and currency because
        // setFeePayerDefaultValue reads them later from supplierIdMap.
        String selectProperties = "id,number,type,"
            + "entry_bank.isdefault_bank,"
            + "entry_bank.commissionbearer,"
            + "entry_bank.currency,"
            + "entry_bank.bankaccount,entry_bank.bank,"
            + "entry_bank.accountname,entry_address.supplieraddress";
        /** 供应商 **/
        Map<Long, DynamicObject> supplierIdMap = queryDynamicObjectMap(billDataEntitys,AsstActTypeEnum.SUPPLIER.getValue(),selectProperties);
        // The customer columns have no commissionbearer, because the fee-payer default only ever
        // looks up suppliers.
        selectProperties = "id,number,type,"
            + "entry_bank.isdefault_bank,"
            + "entry_bank.bankaccount,entry_bank.bank,"
            + "entry_bank.accountname,entry_address.customeraddress";
        /** 客户 **/
        Map<Long, DynamicObject> customerIdMap = queryDynamicObjectMap(billDataEntitys, AsstActTypeEnum.CUSTOMER.getValue(),selectProperties);

        /** 供应商和客户合并 **/
        Map<Long, DynamicObject> payeeDynamicObjects;
        // Supplier entries are added into the customer map, so a supplier and a customer that
        // share an id resolve to the supplier record. Note that customerIdMap itself is changed
        // here.
        if (customerIdMap != null && supplierIdMap != null) {
            customerIdMap.putAll(supplierIdMap);
            payeeDynamicObjects = customerIdMap;
        } else if (customerIdMap == null) {
            payeeDynamicObjects = supplierIdMap;
        } else {
            payeeDynamicObjects = customerIdMap;
        }

        // 款单地址信息
        Set<Object> addressIdSet = new HashSet<>(4);
        // Address ids come from the entry_address rows of every loaded supplier and customer.
        addressIdSet.addAll(getAddressIdSet(supplierIdMap, "supplieraddress"));
        addressIdSet.addAll(getAddressIdSet(customerIdMap, "customeraddress"));
        // Only default addresses are kept, so a payee whose linked address is not the default
        // finds no address entry.
        Map<Long, DynamicObject> addressDynamicObject = getAddressMap(addressIdSet);

        // 币种
        Map<Long, DynamicObject> currencyIdMap = queryCurrencyMap(billDataEntitys);

        // 结算方式
        Map<Long, DynamicObject> settleTypeIdMap = getIdMapDynamicObject(billDataEntitys,"bd_settlementtype","settletype");

        //单据类型
        Map<Long, DynamicObject> paymentTypeMap = getIdMapDynamicObject(billDataEntitys,"cas_paymentbilltype","paymenttype");

        //应付单
        Map<Object, DynamicObject> finApBillMap = getFinApBill(billDataEntitys);

        // 组织
        Map<Long, DynamicObject> orgMap = getIdMapDynamicObject(billDataEntitys, "bos_org", "org");
        // 付款方银行
        Map<Long, DynamicObject> finOrgInfoMap = getIdMapDynamicObject(billDataEntitys,"bd_finorginfo","payerbank");
        // Caches the ap_003 parameter per settlement org, so getApParam is called once per
        // distinct org even when many bills share it.
        Map<Long, Integer> settleParamMap = new HashMap<>(billDataEntitys.length);
        // 付款单数据转换
        List<DynamicObject> targetBills = Arrays.stream(billDataEntitys).map(o -> o.getDataEntity())
            .collect(Collectors.toList());
        // Base currency per bill object. A bill missing from the result stops the whole conversion
        // with an exception inside the loop.
        Map<DynamicObject, DynamicObject> billToCurrency = OrgHelper.batchGetBaseCurrency(targetBills);
        // Default rate table per bill, read from the cash-management init record of the bill's
        // org. A null table is only fatal when the bill has no exratetable of its own.
        Map<DynamicObject, DynamicObject> billToExrateTable = batchGetDefaultExrateTable(targetBills);

        Set<Long> payeeBankIds = new HashSet<>(billDataEntitys.length);
        Map<Object, DynamicObject> payeeBankMap = new HashMap<>(billDataEntitys.length);
        // First pass, which only collects payee bank ids so that all banks can be loaded in one
        // query before any bill is filled.
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // 收集收款银行
            dealSupplePayeeInfo(targetBill, payeeDynamicObjects, addressDynamicObject, payeeBankIds);
        }

        // With no bank ids the query is skipped and the map stays empty, so supplePayeeInfo then
        // fills no bank details.
        if(payeeBankIds.size() > 0){
            payeeBankMap = BusinessDataServiceHelper.loadFromCache("bd_bebank", 
                "id,name,number,country.name,country.id,country.number,provincetxt,citytxt,union_number,swift_code,routingnum,other_code,address_eng"
                ,new QFilter[]{new QFilter("id", "in", payeeBankIds)});
        }


        // Second pass, which fills each bill. The steps depend on one another: the rate must be
        // set before setDiffPayInfo, and both must be set before calculateAmt.
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();

            // 收款方信息补充
            supplePayeeInfo(targetBill, payeeDynamicObjects, addressDynamicObject, payeeBankMap);

            // 加载  统一信用代码、组织编码值
            DynamicObject org = targetBill.getDynamicObject("org");
            // A bill without an org skips every header step below, including rates and amounts.
            // Only the project and contract fill at the end still runs for it.
            if (org != null) {
                long orgId = org.getLong("id");
                // If the org is not found in orgMap, the credit code and payer number are left
                // unchanged.
                DynamicObject targetOrg = orgMap.get(orgId);
                if (null != targetOrg) {
                    targetBill.set("uniformsocialcreditcode",
                        targetOrg.getString("uniformsocialcreditcode"));
                    targetBill.set("payernumber", targetOrg.getString("number"));
                }
                // 本位币
                DynamicObject baseCurrency = billToCurrency.get(targetBill);
                // Missing base currency means cash management has not been initialised for the
                // org. The exception aborts the conversion for all bills, not only this one.
                if (baseCurrency == null) {
                    String msg = String.format(
                        ResManager.loadKDString("组织:%s，请先完成出纳/资金结算初始化设置！", "SystemStatusCtrolHelper_2", "fi-cas-common", new Object[0]),
                        CasHelper.getLocalValue(org, "name"));
                    logger.error(msg);
                    throw new KDBizException(msg);
                }
                targetBill.set("basecurrency", baseCurrency);

                // Replaces the referenced currency with the fully loaded record. If the id is not
                // in currencyIdMap, the bill keeps its reference but the local variable becomes
                // null, which then drives the fee payer, the account filter and the rate logic.
                DynamicObject currency = targetBill.getDynamicObject("currency");
                if (currency != null) {
                    currency = currencyIdMap.get(currency.getPkValue());
                    if (CasHelper.isNotEmpty(currency)) {
                        targetBill.set("currency", currency);
                    }
                }

                // 费用承担方
                setFeePayerDefaultValue(targetBill, currency, supplierIdMap);
                // The settlement currency is swapped for its full record in the same way as the
                // payment currency, for the precision and id reads in setDiffPayInfo and
                // calculateDpAmt.
                DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
                if (dpCurrency != null) {
                    dpCurrency = currencyIdMap.get(dpCurrency.getPkValue());
                    if (CasHelper.isNotEmpty(dpCurrency)) {
                        targetBill.set("dpcurrency", dpCurrency);
                    }
                }

                // If the settlement type is not in the map, the local becomes null. Later checks
                // then treat the bill as having no settlement type, while the field itself keeps
                // its original reference.
                DynamicObject settletype = targetBill.getDynamicObject("settletype");
                if (settletype != null) {
                    settletype = settleTypeIdMap.get(settletype.getPkValue());
                    if (CasHelper.isNotEmpty(settletype)) {
                        targetBill.set("settletype", settletype);
                    }
                }

                // 默认设置账号、开户组织、开户银行
                DynamicObject payerAcctBank = targetBill.getDynamicObject("payeracctbank");
                // A mapped payer account is reloaded with the virtual flag. If the settlement type
                // is virtual and the account is not, both the account and payerbank are cleared
                // and nothing is looked up in their place.
                if (payerAcctBank != null) {
                    payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(),
                        "bd_accountbanks",
                        "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface,isvirtual");
                    boolean isvirtual = payerAcctBank.getBoolean("isvirtual");
                    if (BaseDataHelper.isSettleTypeVirtual(settletype) && !isvirtual) {
                        payerAcctBank = null;
                        targetBill.set("payeracctbank", payerAcctBank);
                        targetBill.set("payerbank", payerAcctBank);
                    }
                } else {
                    // Without a mapped account, cash settlement (MONEY) gets no default account.
                    // Every other case, including a null settlement type, searches for the org's
                    // default paying account.
                    if (settletype != null
                        && SettleMentTypeEnum.MONEY.getValue().equals(settletype.getString("settlementtype"))) {
                        // 现金不找默认付款账号
                        payerAcctBank = null;
                    } else {
                        // Filters on the org as account owner, the default-pay flag and normal
                        // status. The currency condition is added only when the bill's currency
                        // resolved.
                        QFilter filter = new QFilter("company", "=", org.getPkValue());
                        QFilter recFilter = new QFilter("isdefaultpay", "=", true);
                        QFilter statusFilter = new QFilter("acctstatus", "=", "normal");// 账户状态
                        QFilter currFilter = null;
                        if (CasHelper.isNotEmpty(currency)) {
                            currFilter = new QFilter("currency.fbasedataid.id", "=", currency.getPkValue());
                        }

                        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks",
                            "id,bankaccountnumber,bank,isdefaultpay,openorg,isopenbank,issetbankinterface,isvirtual",
                            new QFilter[] {filter, recFilter, statusFilter, currFilter});

                        if (accountBanks != null && accountBanks.length > 0) {
                            // Only the first matching account is considered. Its virtual flag must
                            // match the settlement type, otherwise no account is chosen even if a
                            // later result would fit. For example, virtual settlement and a
                            // non-virtual first account leave payerAcctBank null.
                            boolean isvirtual = accountBanks[0].getBoolean("isvirtual");
                            // 结算方式为虚拟账户时 默认付款账户应该为虚拟账户,其他情况不是虚拟账户
                            if ((BaseDataHelper.isSettleTypeVirtual(settletype) && isvirtual)
                                || (!BaseDataHelper.isSettleTypeVirtual(settletype) && !isvirtual)) {
                                payerAcctBank = accountBanks[0];
                            }
                        }
                    }
                }
                // A chosen account supplies payerbank and openorg only where they are empty.
                // setSettleorg then copies openorg down to the entries, which is where the
                // settleorg read near the end comes from.
                if (CasHelper.isNotEmpty(payerAcctBank)) {
                    targetBill.set("payeracctbank", payerAcctBank);
                    setValueIfAbsent(targetBill, "payerbank",
                        payerAcctBank.getDynamicObject("bank"));
                    setValueIfAbsent(targetBill, "openorg",
                        payerAcctBank.getDynamicObject("openorg"));
                    setSettleorg(targetBill);
                }

                // 设置付款国家
                setPayCountryValue(targetBill, finOrgInfoMap);

                // 自动匹配单据的汇率表和汇率日期
                if (CasHelper.isEmpty(targetBill.getDynamicObject("exratetable"))) {
                    // The default table is used only when the bill has none. A missing table
                    // throws the same initialisation error as the base-currency check.
                    DynamicObject exrateTable = billToExrateTable.get(targetBill);
                    if (exrateTable == null) {
                        String msg = String.format(
                                ResManager.loadKDString("组织:%s，请先完成出纳/资金结算初始化设置！", "SystemStatusCtrolHelper_2", "fi-cas-common", new Object[0]),
                                CasHelper.getLocalValue(org, "name"));
                        logger.error(msg);
                        throw new KDBizException(msg);
                    }
                    targetBill.set("exratetable", exrateTable);
                }

                // The rate date defaults to today, and that date is the one used for the table
                // lookup below.
                setValueIfAbsent(targetBill, "exratedate", DateUtils.getCurrentDate());
                BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
                // exchangerate is normally empty here because afterCreateTarget cleared it. The
                // rate starts at 1 with quotation "0", which is what stays when the two currencies
                // are the same, either currency is missing, or there is no table.
                if (CasHelper.isEmpty(exchangeRate)) {
                    exchangeRate = BigDecimal.ONE;
                    String payquotation = "0";
                    if (currency != null && baseCurrency != null) {
                        long srcCurrencyId = currency.getLong("id");
                        long destCurrencyId = baseCurrency.getLong("id");
                        boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                        if (isCurrencyDifferent) {
                            Date exrateDate = targetBill.getDate("exratedate");
                            DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                            if (CasHelper.isNotEmpty(exrateTable)) {
                                // The lookup converts from the bill currency to the base currency
                                // on the table and date chosen above. The left side of the pair
                                // becomes payquotation and the right side the rate.
                                Pair<String, BigDecimal> exchangeRateByTable = BaseDataHelper.getExchangeRateByTable(
                                    srcCurrencyId, destCurrencyId, orgId, exrateDate,exrateTable.getLong("id"));
                                exchangeRate = exchangeRateByTable.getRight();
                                payquotation = exchangeRateByTable.getLeft();
                            }
                        }
                    }
                    targetBill.set("exchangerate", exchangeRate);
                    targetBill.set("payquotation", payquotation);
                } else {
                    // A rate that is already set is kept, and payquotation defaults to "0" if it
                    // is empty.
                    setValueIfAbsent(targetBill, "payquotation", "0");
                }

                // 自动匹配单据的付款渠道
                if (CasHelper.isEmpty(targetBill.getString("paymentchannel"))) {
                    // The channel is derived only when the bill has none. A channel mapped from
                    // the source is never overwritten.
                    setPaymentChannelValue(targetBill, payerAcctBank);
                }

                // 设置币种差异的默认值
                setDiffPayInfo(targetBill, orgId);

                // 多张单据时，每张单据重新累计主表金额
                if (billDataEntitys.length > 1) {
                    // With several bills the totals restart for each one, so each bill sums only
                    // its own entries. For example, two bills of 100 each get actpayamt 100, not
                    // 100 and then 200.
                    actPayAmtSum = BigDecimal.ZERO;
                    localAmtSum = BigDecimal.ZERO;
                    isEmpty.set(false);
                }

                // Reads exchangerate, payquotation, agreedrate and dpexchangerate set above, then
                // writes the entry amounts, actpayamt, localamt and the settlement-currency
                // amounts.
                calculateAmt(targetBill);

                // 设置资金流向项目
                DynamicObject paymentType = targetBill.getDynamicObject("paymenttype");
                // The bill type is swapped for its full record so that its fundflowitem can be
                // read as the entry default.
                if (paymentType != null) {
                    paymentType = paymentTypeMap.get(paymentType.getPkValue());
                    fillFundflowItem(targetBill, paymentType.getDynamicObject("fundflowitem"));
                }
            }

            // 按结算组织的应付参数补充项目与合同信息
            DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
            // Only the first entry's settleorg decides whether project and contract data are
            // copied, and that value applies to all entries of the bill.
            if (entry.size() > 0) {
                // 结算组织
                DynamicObject settleOrg = entry.get(0).getDynamicObject("settleorg");
                if (settleOrg != null) {
                    Long orgPk = settleOrg.getLong("id");
                    // The cache key is the org id. A value of 2 turns the project and contract
                    // copy on, and any other value, including the default 1, leaves it off.
                    Integer param = settleParamMap.get(orgPk);
                    if (param == null) {
                        param = getApParam(orgPk, "ap_003");
                        settleParamMap.put(orgPk, param);
                    }
                    if (param.intValue() == 2) {
                        setValueProjectAndContract(targetBill, finApBillMap);
                    }
                }
            }
        }
    }

    @Override
    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
        // 清空目标付款单的汇率，由afterConvert重新计算
        if (e.getTargetExtDataEntitySet() != null &&
            e.getTargetExtDataEntitySet().getExtDataEntityMap() != null &&
            e.getTargetExtDataEntitySet().getExtDataEntityMap().containsKey("cas_paybill")) {
            // Only targets stored under cas_paybill are touched. Any other target type keeps its
            // mapped rate.
            List<ExtendedDataEntity> extendedDataEntities = e.getTargetExtDataEntitySet().getExtDataEntityMap().get("cas_paybill");
            if (extendedDataEntities != null) {
                extendedDataEntities.forEach(extendedDataEntity -> {
                    DynamicObject targetBill = extendedDataEntity.getDataEntity();
                    // The property check avoids setting a field that the target type does not
                    // have.
                    if (targetBill.containsProperty("exchangerate")) {
                        targetBill.set("exchangerate", null);
                    }
                });
            }
        }
        // The parent handler runs after the rate is cleared, so it sees the emptied value.
        super.afterCreateTarget(e);
    }

    private Map<Long, DynamicObject> getAcctBankMap(ExtendedDataEntity[] billDataEntitys) {

        Set<Object> idSet = Arrays.stream(billDataEntitys).map(o -> {
            DynamicObject targetBill = o.getDataEntity();
            DynamicObject payerAcctBank = targetBill.getDynamicObject("payeracctbank");
            return getPkValue(payerAcctBank);
        }).collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", idSet);
        String selectProperty = "id,bankaccountnumber,company,bank,isdefaultpay,openorg,isopenbank,issetbankinterface";
        DynamicObject[] ownAccountBanks = BusinessDataServiceHelper.load("bd_accountbanks",selectProperty,new QFilter[]{idFilter});
        Map<Long, DynamicObject> ownAccountMap = Arrays.stream(ownAccountBanks).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // 付款账户为空重新查询默认账号
        Set<Object> orgIdSet = Arrays.stream(billDataEntitys).map(o -> {
            DynamicObject targetBill = o.getDataEntity();
            DynamicObject org = targetBill.getDynamicObject("org");
            return getPkValue(org);
        }).collect(Collectors.toSet());
        QFilter filter = new QFilter("company", "in", orgIdSet);
        QFilter recFilter = new QFilter("isdefaultpay", "=", true);
        QFilter statusFilter = new QFilter("acctstatus", "=", "normal");// 账户状态
        QFilter notOwnFilter = new QFilter("id", "not in", idSet);
        DynamicObject[] defaultAccountBanks = BusinessDataServiceHelper.load("bd_accountbanks", selectProperty,
            new QFilter[] {filter, recFilter, statusFilter,notOwnFilter});
        Map<Long, DynamicObject> defaultAccountMap = Arrays.stream(defaultAccountBanks).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        defaultAccountMap.putAll(ownAccountMap);
        return defaultAccountMap;
    }

    /**
     * Collects the id held in propertyName on every bill, loads the full records of entityName by
     * those ids and keys them by long id. Bills without the field add null to the id set.
     */
    private Map<Long, DynamicObject> getIdMapDynamicObject(ExtendedDataEntity[] billDataEntitys,
                                                           String entityName, String propertyName) {
        Set<Object> idSet = Arrays.stream(billDataEntitys).map(o -> {
            DynamicObject targetBill = o.getDataEntity();
            DynamicObject value = targetBill.getDynamicObject(propertyName);
            return getPkValue(value);
        }).collect(Collectors.toSet());
        // Loading by primary keys returns only records that exist, so an id not found simply has
        // no entry in the map.
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(idSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType(entityName));
        return Arrays.stream(dataEntities).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }


    /**
     * Null-safe primary key read, so bills that lack a reference add null instead of failing the
     * stream.
     */
    private Object getPkValue(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getPkValue();
    }

    //币种
    private Map<Long, DynamicObject> queryCurrencyMap(ExtendedDataEntity[] billDataEntitys) {
        // Gathers both the payment currency and the settlement currency so that one load covers
        // every lookup in afterConvert.
        Set<Object> currencyIds = Arrays.stream(billDataEntitys).map(o -> {
            DynamicObject targetBill = o.getDataEntity();
            DynamicObject currency = targetBill.getDynamicObject("currency");
            return getPkValue(currency);
        }).collect(Collectors.toSet());
        Set<Object> dpCurrencyIds = Arrays.stream(billDataEntitys).map(o -> {
            DynamicObject targetBill = o.getDataEntity();
            DynamicObject currency = targetBill.getDynamicObject("dpcurrency");
            return getPkValue(currency);
        }).collect(Collectors.toSet());
        Set<Object> idSet = new HashSet<>(4);
        idSet.addAll(currencyIds);
        idSet.addAll(dpCurrencyIds);
        DynamicObject[] currencies = BusinessDataServiceHelper.load(idSet.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("bd_currency"));

        return Arrays.stream(currencies).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }


    //款单地址信息
    private Map<Long, DynamicObject> getAddressMap(Set<Object> addressIdSet) {

        // An empty id set returns an empty map without running a query.
        Map<Long, DynamicObject> result = new HashMap<>(4);
        if (addressIdSet.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", addressIdSet);
            // Only addresses flagged as default are kept. Other linked addresses are dropped even
            // when they are referenced.
            qFilter.and("default", "=", Boolean.TRUE);
            DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address","id,default,detailaddress,addemail",
                    new QFilter[] {qFilter});
            result = Arrays.stream(addresses).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        }
        return result;
    }


    private Map<Object, DynamicObject> getFinApBill(ExtendedDataEntity[] billDataEntitys) {

        Map<Object, DynamicObject> result = new HashMap<>(4);
        // Bills not sourced from ap_finapbill map to null. The loop below skips that null, so only
        // source bill ids from ap_finapbill entries are queried.
        Set<Set<Long>> sourceBillIdSets = Arrays.stream(billDataEntitys).map(o -> {
            DynamicObject targetBill = o.getDataEntity();
            String sourType = targetBill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourType)) {
                DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
                return entry.stream().map(row-> row.getLong("e_sourcebillid")).collect(Collectors.toSet());
            }
            return null;
        }).collect(Collectors.toSet());
        Set<Long> idSet = new HashSet<>(4);
        if (sourceBillIdSets.size() > 0) {
            for (Set<Long> item: sourceBillIdSets) {
                if (item != null) {
                    idSet.addAll(item);
                }
            }
        }
        if (idSet.size() > 0) {
            DynamicObject[] finBills = BusinessDataServiceHelper.load("ap_finapbill",
                    "id,detailentry.e_conbillentity,detailentry.e_conbillnumber,detailentry.e_conbillrownum,"
                            + "detailentry.e_conbillid,detailentry.e_conbillentryid,detailentry.e_contract,detailentry.project",
                    new QFilter[] {new QFilter("id", "in", idSet)});
            for (DynamicObject finBill: finBills) {
                DynamicObjectCollection finEntry = finBill.getDynamicObjectCollection("detailentry");
                // Keeps only the first detail entry of each source bill. Project and contract data
                // therefore always come from that row, and bills with no detail rows get no entry.
                if (result.get(finBill.get("id")) == null && finEntry.size() > 0) {
                    result.put(finBill.get("id"), finEntry.get(0));
                }
            }
        }
        return result;
    }


    /**
     * Reads the raw id of each payee address through the "_id" suffix on addressPropName, so the
     * address records themselves do not need loading here.
     */
    private Set<Object> getAddressIdSet(Map<Long, DynamicObject> payeeDynamicObjects, String addressPropName) {
        Set<Object> addressIds = new HashSet<>();
        for (Map.Entry<Long, DynamicObject> entry : payeeDynamicObjects.entrySet()) {
            DynamicObject obj = entry.getValue();
            DynamicObjectCollection addressls = obj.getDynamicObjectCollection("entry_address");
            for (DynamicObject address : addressls) {
                addressIds.add(address.get(addressPropName + "_id"));
            }
        }
        return addressIds;
    }

    //供应商、客户
    private Map<Long, DynamicObject> queryDynamicObjectMap(ExtendedDataEntity[] billDataEntitys,
                                                           String entityName, String selectProperties) {
        // Each bill contributes its payee only when payeetype matches the entity requested. The
        // other bills contribute null to the id set.
        Set<Object> idSet = Arrays.stream(billDataEntitys).map(o -> {
            DynamicObject targetBill = o.getDataEntity();
            Object payeeType = targetBill.get("payeetype");
            Object payee = targetBill.get("payee");
            if (entityName.equalsIgnoreCase(AsstActTypeEnum.SUPPLIER.getValue())) {
                if (CasPayeeOrPayerHelper.isSupplier(payeeType)) {
                    return payee;
                }
                return null;
            } else {
                if (CasPayeeOrPayerHelper.isCustomer(payeeType)) {
                    return payee;
                }
                return null;
            }
        }).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", idSet);
        // Loads the selected columns of the matching payees. The map is keyed by long id and
        // looked up later with each bill's payee value.
        DynamicObject[] payeeObjects = BusinessDataServiceHelper.load(entityName,selectProperties, new QFilter[] {qFilter});
        return Arrays.stream(payeeObjects).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
    }

    private void clearPayeeInfo(DynamicObject targetBill) {
        targetBill.set("payeebanknum", null);
        targetBill.set("payeeaccformid", null);
        targetBill.set("payeeacctbank", null);
        targetBill.set("payeebank", null);
        targetBill.set("payeebankname", null);
        targetBill.set("reccountry", null);
        targetBill.set("recprovince", null);
        targetBill.set("reccity", null);
        targetBill.set("recbanknumber", null);
        targetBill.set("recswiftcode", null);
        targetBill.set("recroutingnum", null);
        targetBill.set("recothercode", null);
        targetBill.set("recbankaddress", null);
    }


    /**
     * Works out a default channel from the bill's settlement type and the chosen payer account. It
     * is called from afterConvert only when paymentchannel is empty.
     */
    private void setPaymentChannelValue(DynamicObject targetBill, DynamicObject payerAcctBank) {
        String defChannel = "";
        DynamicObject settletype = targetBill.getDynamicObject("settletype");
        // 付款渠道规则：有付款账户且结算方式为空或为COLLECT类别时，根据付款账户是否开通网银、银企互联确定，都未开通则为柜台。
        // 其它情况默认设置柜台。
        if (payerAcctBank == null || (settletype != null
            && !SettleMentTypeEnum.COLLECT.getValue().equals(settletype.getString("settlementtype")))) {
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        } else {
            // Online banking takes priority over a bank-enterprise link. For example, an account
            // with both isopenbank and issetbankinterface set gets ONLINEBANK.
            if (payerAcctBank.getBoolean("isopenbank")) {
                defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
            } else if (payerAcctBank.getBoolean("issetbankinterface")) {
                defChannel = PaymentChannelEnum.BEI.getValue();
            } else {
                defChannel = PaymentChannelEnum.COUNTER.getValue();
            }
        }

        // 支付标识类型为1且付款渠道为空时，默认柜台
        DynamicObject paymentIdentify = targetBill.getDynamicObject("paymentidentify");
        // When called from afterConvert the channel is already empty, so a payment identify of
        // type "1" alone forces COUNTER, whatever was derived above.
        String paymentChannel = targetBill.getString("paymentchannel");
        if ((null != paymentIdentify && "1".equals(paymentIdentify.getString("type"))) && CasHelper.isEmpty(paymentChannel)) {
            defChannel = PaymentChannelEnum.COUNTER.getValue();
        }
        targetBill.set("paymentchannel", defChannel);
    }


    private void setDefaultExratetable(DynamicObject targetBill, Long orgId) {
        DynamicObject exchangeRateTable = null;
        try {
             exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        } catch (Exception e) {
            logger.error(e);
        }
        targetBill.set("exratetable", exchangeRateTable);
    }

    //汇率表
    private Map<DynamicObject, DynamicObject> batchGetDefaultExrateTable(List<DynamicObject> bills) {
        // Bills with no org map straight to null. Only bills that have an org take part in the
        // batch query.
        Map<DynamicObject, DynamicObject> billToExrateTable = new HashMap<>(4);
        List<DynamicObject> newBills = new ArrayList<>(4);
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            if(org!= null){
                newBills.add(bill);
            }else {
                billToExrateTable.put(bill, null);
            }
        }

        //批量查询
        Map<DynamicObject, Long> objToOrgId = newBills.stream().collect(Collectors.toMap(Function.identity(), o -> o.getDynamicObject("org").getLong("id")));
        // One query reads the cash-management init records for all orgs at once, selecting only
        // the org and its exrate table.
        QFilter qFilterId = new QFilter("org", "in", objToOrgId.values());
        DynamicObject[] cashMgtInits = BusinessDataServiceHelper.load("cas_cashmgtinit",
                "org,exratetable",
                qFilterId.toArray());
        // If two init records share an org, the later one wins when the map is filled.
        Map<Long, DynamicObject> orgIdToExrateTable = Arrays.stream(cashMgtInits).filter(o -> o.getDynamicObject("org") != null)
                .collect(HashMap::new,
                        (map, item) -> {
                            map.put(item.getDynamicObject("org").getLong("id"), item.getDynamicObject("exratetable"));},
                        HashMap::putAll);

        // Each bill gets its org's table, or null when the org has no init record or a null table.
        // afterConvert turns that null into an error when the bill has no table of its own.
        for (Map.Entry<DynamicObject, Long> entry : objToOrgId.entrySet()) {
            Long id = entry.getValue();
            if (orgIdToExrateTable.get(id) == null) {
                billToExrateTable.put(entry.getKey(), null);
            } else {
                billToExrateTable.put(entry.getKey(), orgIdToExrateTable.get(id));
            }
        }
        return billToExrateTable;
    }

    //设置币种差异默认值
    private void setDiffPayInfo(DynamicObject targetBill, Long orgId) {
        // The settlement-currency rate table and date always follow the main ones, so the
        // settlement rate below is looked up with the same table and date.
        targetBill.set("dpexratetable", targetBill.get("exratetable"));
        targetBill.set("dpexratedate", targetBill.get("exratedate"));
        DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
        // In multi-currency mode the settlement rate converts dpcurrency to the base currency, and
        // the agreed rate converts the payment currency to dpcurrency. Each starts at 1 and "0"
        // and is replaced only by a table lookup between two different currencies.
        if (targetBill.getBoolean("isdiffcur") && CasHelper.isNotEmpty(dpCurrency)) {
            BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
            if (CasHelper.isEmpty(dpExchangeRate)) {
                dpExchangeRate = BigDecimal.ONE;
                String dppayquotation = "0";
                DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
                if (CasHelper.isNotEmpty(baseCurrency)) {
                    long srcCurrencyId = dpCurrency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = targetBill.getDate("dpexratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("dpexratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            Pair<String, BigDecimal> exchangeRateByTable = BaseDataHelper.getExchangeRateByTable(
                                srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                            dpExchangeRate = exchangeRateByTable.getRight();
                            dppayquotation = exchangeRateByTable.getLeft();
                        }
                    }
                }

                targetBill.set("dpexchangerate", dpExchangeRate);
                targetBill.set("dppayquotation", dppayquotation);
            }
            // Covers the case where dpexchangerate was already set, so dppayquotation still gets
            // the "0" default.
            setValueIfAbsent(targetBill, "dppayquotation", "0");
            BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
            if (CasHelper.isEmpty(agreedRate)) {
                agreedRate = BigDecimal.ONE;
                String agreedquotation = "0";
                DynamicObject currency = targetBill.getDynamicObject("currency");
                if (CasHelper.isNotEmpty(currency)) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = dpCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = targetBill.getDate("exratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            Pair<String, BigDecimal> exchangeRateByTable = BaseDataHelper.getExchangeRateByTable(
                                srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                            agreedRate = exchangeRateByTable.getRight();
                            agreedquotation = exchangeRateByTable.getLeft();
                        }
                    }
                }

                targetBill.set("agreedrate", agreedRate);
                targetBill.set("agreedquotation", agreedquotation);

            }
            // Same default for agreedquotation when agreedrate was mapped from the source.
            setValueIfAbsent(targetBill, "agreedquotation", "0");
        } else {
            // Without multi-currency, the settlement side copies the payment currency, rate and
            // quotation, and the agreed rate is 1. calculateDpAmt then gives dpamt equal to
            // actpayamt converted at 1.
            targetBill.set("dpcurrency", targetBill.get("currency"));
            targetBill.set("dpexchangerate", targetBill.get("exchangerate"));
            targetBill.set("dppayquotation", targetBill.get("payquotation"));
            targetBill.set("agreedrate", BigDecimal.ONE);
            setValueIfAbsent(targetBill, "agreedquotation", "0");
        }
    }

    //计算主表金额, 考虑下推生成多张付款的情况
    private void calculateAmt(DynamicObject targetBill) {
        // Conversions use the base currency's amtprecision as the rounding scale, or 10 places
        // when the bill has no base currency.
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
        String payquotation = targetBill.getString("payquotation");
        // 默认小数位
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        // For each entry, empty local amounts are derived from their foreign amounts, and e_actamt
        // defaults to payable minus discount. For example, payable 100 and discount 5 give 95.
        for (DynamicObject rowInfo : entry) {
            BigDecimal payAmount = rowInfo.getBigDecimal("e_payableamt");
            // 本位币金额
            BigDecimal payablelocamt = rowInfo.getBigDecimal("e_payablelocamt");
            if (payAmount != null && CasHelper.isEmpty(payablelocamt)) {
                BigDecimal payLocAmt = QuotationHelper.callToCurrency(payAmount, exchangeRate, payquotation, round);
                rowInfo.set("e_payablelocamt", payLocAmt);
            }

            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            // 本位币金额
            BigDecimal discountlocamt = rowInfo.getBigDecimal("e_discountlocamt");
            if (discountAmt != null && CasHelper.isEmpty(discountlocamt)) {
                BigDecimal disLocAmt = QuotationHelper.callToCurrency(discountAmt, exchangeRate, payquotation, round);
                rowInfo.set("e_discountlocamt", disLocAmt);
            }

            BigDecimal actAmt = rowInfo.getBigDecimal("e_actamt");
            if (payAmount != null && discountAmt != null && CasHelper.isEmpty(actAmt)) {
                actAmt = payAmount.subtract(discountAmt);
                rowInfo.set("e_actamt", actAmt);
            }

            // Read again so that a mapped e_actamt and a computed one are summed the same way.
            actAmt = rowInfo.getBigDecimal("e_actamt");
            sumAmt = sumAmt.add(actAmt);

            // 本位币金额
            BigDecimal actLocalAmt = rowInfo.getBigDecimal("e_localamt");
            if (CasHelper.isEmpty(actLocalAmt)) {
                BigDecimal actLocAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, payquotation, round);
                rowInfo.set("e_localamt", actLocAmt);
            }
            // Read again so that the sum uses the mapped local amount when it was present, or the
            // converted one otherwise.
            actLocalAmt = rowInfo.getBigDecimal("e_localamt");

            sumLocalAmt = sumLocalAmt.add(actLocalAmt);

            // The unsettled and unlock amounts both start at the payable amount, not the actual
            // amount after discount.
            rowInfo.set("e_unsettledamt", payAmount);
            rowInfo.set("e_unlockamt", payAmount);
        }
        // Adds this bill's sums to the running totals. actpayamt is always overwritten, while
        // localamt is overwritten only through the isEmpty latch.
        actPayAmtSum = actPayAmtSum.add(sumAmt);
        localAmtSum = localAmtSum.add(sumLocalAmt);
        targetBill.set("actpayamt", actPayAmtSum);
        // 本位币金额
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");
        if (CasHelper.isEmpty(localAmt)) {
            isEmpty.compareAndSet(false, true);
        }
        if (isEmpty.get()) {
            targetBill.set("localamt", localAmtSum);
        }
        // Runs last because it reads the actpayamt and localamt just written.
        calculateDpAmt(targetBill);
    }

    //结算币金额相关字段计算
    private void calculateDpAmt(DynamicObject targetBill) {
        // 结算币金额
        DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
        // Derives the settlement-currency amounts from actpayamt and localamt. Each target field
        // is filled only when it is empty.
        DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
        DynamicObject currency = targetBill.getDynamicObject("currency");
        BigDecimal actPayAmt = targetBill.getBigDecimal("actpayamt");
        String agreedquotation = targetBill.getString("agreedquotation");
        String dppayquotation = targetBill.getString("dppayquotation");

        // Rounds only the local copy to the payment currency's precision. For example, 100.125 at
        // 2 places becomes 100.13 for dpamt, while actpayamt on the bill stays unrounded.
        if (currency != null) {
            actPayAmt = actPayAmt.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
        }

        // 本位币金额
        BigDecimal localAmt = targetBill.getBigDecimal("localamt");
        // 约定汇率
        BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
        // 结算汇率
        BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
        BigDecimal applyAmount = targetBill.getBigDecimal("applyamount");
        // With no applyamount, applylocalamt is forced to zero. Otherwise it is derived only when
        // empty, using the settlement rate and the dpcurrency precision, or 10 places.
        if (CasHelper.isEmpty(applyAmount)) {
            targetBill.set("applylocalamt", BigDecimal.ZERO);
        } else {
            BigDecimal applyLocalAmount = targetBill.getBigDecimal("applylocalamt");
            if (CasHelper.isEmpty(applyLocalAmount)) {
                if (dpcurrency != null) {
                    applyLocalAmount = QuotationHelper.callToCurrency(applyAmount, dpExchangeRate, dppayquotation,
                            dpcurrency.getInt("amtprecision"));
                } else {
                    applyLocalAmount = QuotationHelper.callToCurrency(applyAmount, dpExchangeRate, dppayquotation, 10);
                }
                targetBill.set("applylocalamt", applyLocalAmount);
            }
        }

        // An agreed rate of zero stops here, leaving dpamt, dplocalamt and lossamt as they were
        // mapped.
        if (agreedRate.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal oldDpAmt = targetBill.getBigDecimal("dpamt");
        BigDecimal dpAmt = oldDpAmt;
        // dpamt is the rounded actual payment converted at the agreed rate. A mapped dpamt is kept
        // and used for dplocalamt as it is.
        if (CasHelper.isEmpty(oldDpAmt)) {
            if (dpcurrency != null) {
                dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation,
                        dpcurrency.getInt("amtprecision"));
            } else {
                dpAmt = QuotationHelper.callToCurrency(actPayAmt, agreedRate, agreedquotation, 10);
            }
            targetBill.set("dpamt", dpAmt);
        }

        // 结算币本位币
        BigDecimal oldDpLocalAmt = targetBill.getBigDecimal("dplocalamt");
        BigDecimal dpLocalAmt = oldDpLocalAmt;
        // dplocalamt converts dpamt at the settlement rate, rounded to the base currency's
        // precision or 10 places.
        if (CasHelper.isEmpty(oldDpLocalAmt)) {
            if (basecurrency != null) {
                dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation,
                        basecurrency.getInt("amtprecision"));
            } else {
                dpLocalAmt = QuotationHelper.callToCurrency(dpAmt, dpExchangeRate, dppayquotation, 10);
            }
            targetBill.set("dplocalamt", dpLocalAmt);
        }

        // 收损本位币
        // 本位币金额减去结算币本位币，即两种不同汇率所算出的本位币的差异值。
        BigDecimal oldLossAmt = targetBill.getBigDecimal("lossamt");
        // For example, localamt 700 and dplocalamt 690 give lossamt 10. A mapped lossamt is kept.
        if (CasHelper.isEmpty(oldLossAmt)) {
            targetBill.set("lossamt", localAmt.subtract(dpLocalAmt));
        }
    }

    //设置付款国家
    private void setPayCountryValue(DynamicObject targetBill, Map<Long, DynamicObject> finOrgInfoMap) {
        // Only a bill with a payer bank and no pay country is filled. computeIfAbsent adds each
        // finance-org record it loads to the shared map, so a bank used by several bills is loaded
        // once.
        DynamicObject payerBank = targetBill.getDynamicObject("payerbank");
        if (payerBank != null && CasHelper.isEmpty(targetBill.getDynamicObject("paycountry"))) {
            payerBank = finOrgInfoMap.computeIfAbsent(payerBank.getLong("id"),
                id -> BusinessDataServiceHelper.loadSingleFromCache(id, "bd_finorginfo", "id,country"));
            if (CasHelper.isNotEmpty(payerBank)) {
                targetBill.set("paycountry", payerBank.getDynamicObject("country"));
            }
        }
    }

    /**
     * Calls the payee helper with the same inputs as supplePayeeInfo, but keeps only the payeebank
     * id. The ids collected here therefore match the ones the second pass looks up in
     * payeeBankMap.
     */
    private void dealSupplePayeeInfo(DynamicObject targetBill, 
        Map<Long, DynamicObject> payeeDynamicObjects, Map<Long, DynamicObject> addressDynamicObject,
        Set<Long> payeeBankIds) {
        
        Object payee = targetBill.get("payee");
        //收款方类别
        Object payeeType = targetBill.get("payeetype");
        String billName = targetBill.getDataEntityType().getName();
        Object payeeBankNum = targetBill.get("payeebanknum");
        
        // The payee value is used as the key into the merged supplier and customer map. Payees of
        // other types find nothing and pass null to the helper.
        DynamicObject payeeDynamicObject = payeeDynamicObjects.get(payee);
        Map<String, Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payeeBankNum, payee, payeeType,
                billName, payeeDynamicObject, addressDynamicObject);      
        if (resultMap.size() > 0) {
            DynamicObject payeebank = (DynamicObject) resultMap.get("payeebank");
            if (!CasHelper.isEmpty(payeebank)) {
                payeeBankIds.add(payeebank.getLong("id"));
            }
        }
    }
    //供应商、客户、其他
    private void supplePayeeInfo(DynamicObject targetBill, Map<Long, DynamicObject> payeeDynamicObjects,
                                 Map<Long, DynamicObject> addressDynamicObject, Map<Object, DynamicObject> payeeBankMap) {
        Object payee = targetBill.get("payee");
        //收款方类别
        Object payeeType = targetBill.get("payeetype");
        // The payee name is read before the fill below, so isPersonPay receives the name the bill
        // had on entry, and it only logs it.
        String payeeName = targetBill.getString("payeename");
        String billName = targetBill.getDataEntityType().getName();
        Object payeeBankNum = targetBill.get("payeebanknum");

        DynamicObject payeeDynamicObject = payeeDynamicObjects.get(payee);
        Map<String, Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payeeBankNum, payee, payeeType,
                billName, payeeDynamicObject, addressDynamicObject);
        // A non-empty helper result fills account number, account name, email, address, payee
        // number and name, and each only where the bill is empty.
        if (resultMap.size() > 0) {
            Object bankaccount = resultMap.get("payeebanknum");
            Object accountname = resultMap.get("accountname");

            DynamicObject payeebank = (DynamicObject) resultMap.get("payeebank");
            
            setValueIfAbsent(targetBill, "payeebanknum", bankaccount);
            setValueIfAbsent(targetBill, "recaccbankname", accountname);
            setValueIfAbsent(targetBill, "recemail", resultMap.get("payeeemail"));
            setValueIfAbsent(targetBill, "recaddress", resultMap.get("payeeaddress"));
            setValueIfAbsent(targetBill, "payeenumber", resultMap.get("payeenumber"));
            setValueIfAbsent(targetBill, "payeename", resultMap.get("payeename"));
            if (!CasHelper.isEmpty(payeebank)) {
                // Swaps the helper's bank reference for the full bd_bebank record loaded in one
                // batch. A bank missing from that map leaves all bank detail fields untouched.
                payeebank = payeeBankMap.get(payeebank.getPkValue());
                if (CasHelper.isNotEmpty(payeebank)) {
                    setValueIfAbsent(targetBill, "payeebank", payeebank);
                    setValueIfAbsent(targetBill, "payeebankname", payeebank.getString("name"));
                    // reccountry receives the bank's country id rather than a record.
                    setValueIfAbsent(targetBill, "reccountry", payeebank.getLong("country.id"));
                    setValueIfAbsent(targetBill, "recprovince", payeebank.getString("provincetxt"));
                    setValueIfAbsent(targetBill, "reccity", payeebank.getString("citytxt"));
                    setValueIfAbsent(targetBill, "recbanknumber", payeebank.getString("union_number"));
                    setValueIfAbsent(targetBill, "recswiftcode", payeebank.getString("swift_code"));
                    setValueIfAbsent(targetBill, "recroutingnum", payeebank.getString("routingnum"));
                    setValueIfAbsent(targetBill, "recothercode", payeebank.getString("other_code"));
                    setValueIfAbsent(targetBill, "recbankaddress", payeebank.getString("address_eng"));
                }
            } 
            
        }else {
            // 员工或者其他，填充收款方编码
            resultMap = CasPayeeOrPayerHelper.getUserOrOrgNumber(payee, payeeType);
            // Used when the payee helper returns nothing, such as for users or orgs. Only the
            // payee number is filled.
            if (!resultMap.isEmpty()) {
                setValueIfAbsent(targetBill, "payeenumber", resultMap.get("payeenumber"));
            }
        }
        // ispersonpay is always recomputed and set, unlike the fields above, which are filled only
        // when absent.
        Long payeeLong = targetBill.getLong("payee");
        String payeeTypeString = targetBill.getString("payeetype");
        targetBill.set("ispersonpay", isPersonPay(payeeTypeString, payeeLong, payeeName, payeeDynamicObject));
    }

    // 付款单分录的结算组织默认为付款账户的开户组织
    private void setSettleorg(DynamicObject targetBill) {
        // Copies the header openorg into every entry whose settleorg is empty. afterConvert later
        // reads the first entry's settleorg for the ap_003 parameter.
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        DynamicObject openorg = targetBill.getDynamicObject("openorg");
        for (DynamicObject rowInfo : entry) {
            setValueIfAbsent(rowInfo, "settleorg", openorg);
        }
    }

    /**
     * Emptiness is judged by CasHelper.isEmpty, so a mapped non-empty value is never overwritten.
     */
    private void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        if (CasHelper.isEmpty(targetBill.get(key))) {
            targetBill.set(key, value);
        }
    }

    // 设置费用承担方默认值：收款方类别为供应商，且有币种、收款方和收款账号时，取供应商银行信息的费用承担方
    // 其它情况默认为 01。
    private void setFeePayerDefaultValue(DynamicObject targetBill, DynamicObject baseCurrency,
                                         Map<Long, DynamicObject> supplierIdMap) {
        // afterConvert passes the bill's resolved currency here, so a currency missing from the
        // loaded map keeps the default "01".
        String value = "01";
        String payeeType = targetBill.get("payeetype").toString();
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
            // The payee id is parsed from the payee field's string form so it can be used as a key
            // into supplierIdMap.
            Long payeeId = Long.valueOf(targetBill.get("payee").toString());
            String payeeBankNum = targetBill.getString("payeebanknum");
            if (null != baseCurrency && CasHelper.isNotEmpty(payeeId)
                && CasHelper.isNotEmpty(payeeBankNum)) {
                DynamicObject supplier = supplierIdMap.get(payeeId);
                if (Objects.nonNull(supplier)) {
                    // A zero is put in front of the supplier bank's commissionbearer, so "2"
                    // becomes "02". A null value falls back to "01".
                    value = Optional.ofNullable(supplier.getString("entry_bank.commissionbearer"))
                        .map(commissionbearer -> String.format("0%s", commissionbearer))
                        .orElseGet(() -> "01");
                }
            }
        }
        targetBill.set("feepayer", value);
    }

    /**
     * Each entry whose e_fundflowitem is empty receives the bill type's default fund-flow item. A
     * null default leaves the entries unchanged.
     */
    private void fillFundflowItem(DynamicObject targetBill, DynamicObject defaultFundsItem) {
        // 分录带入默认资金流向项目
        if (defaultFundsItem == null) {
            return;
        }
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        if (entry != null && entry.size() > 0) {
            for (DynamicObject row : entry) {
                setValueIfAbsent(row, "e_fundflowitem", defaultFundsItem);
            }
            return;
        }
    }

    /**
     * Decides from the payee type: an empty type or bos_user counts as personal, and bos_org or
     * other does not. Suppliers and customers with payee 0 are not personal, and otherwise are
     * personal only when their loaded record's type is "4".
     */
    private boolean isPersonPay(String payeeType, Long payee, String payeeName, DynamicObject payeeObject) {
        logger.info("付款单是否对私付款判断：payeeType={}，payee={},payeeName={}", payeeType, payee, payeeName);
        if (StringUtils.isEmpty(payeeType)) {
            // 类别为空视为个人
            return true;
        }
        // 用户视为个人
        if ("bos_user".equals(payeeType)) {
            return true;
        }
        if ("bd_supplier".equals(payeeType) || "bd_customer".equals(payeeType)) {
            // 供应商、客户：无收款方时非个人，否则按类型是否为4判断
            if (payee == 0L) {
                return false;
            } else {
                // A supplier or customer whose record was not loaded falls through to the final
                // return, and so counts as personal, as does any type not listed.
                if (payeeObject != null) {
                    return "4".equals(payeeObject.getString("type"));
                }
            }
        } else if ("bos_org".equals(payeeType)) {
            // 收款类别为组织时非个人
            return false;
        } else if ("other".equals(payeeType)) {
            // 其他默认为非个人付款
            return false;
        }
        return true;
    }

    // 设置项目、合同、合同单据类型、合同单据编码、合同单据ID
    private void setValueProjectAndContract(DynamicObject targetBill, Map<Object,
        DynamicObject> projectAndContractInfoMap) {
        // Only bills sourced from ap_finapbill are filled. Each entry looks up its source bill's
        // first detail row, and each target field is set only when it is empty.
        String sourType = targetBill.getString("sourcebilltype");
        DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
        if ("ap_finapbill".equals(sourType)) {
            for (DynamicObject row : entry) {
                Object srcBillId = row.get("e_sourcebillid");
                DynamicObject info = projectAndContractInfoMap.get(srcBillId);
                if (!ObjectUtils.isEmpty(info)) {
                    if (CasHelper.isEmpty(row.get("project"))) {
                        row.set("project", info.get("project"));
                    }
                    if (CasHelper.isEmpty(row.get("contractnumber"))) {
                        // The contract number field takes the source row's e_contract value.
                        row.set("contractnumber", info.get("e_contract"));
                    }
                    if (CasHelper.isEmpty(row.get("conbillentity"))) {
                        row.set("conbillentity", info.get("e_conbillentity"));
                    }
                    if (CasHelper.isEmpty(row.get("conbillnumber"))) {
                        row.set("conbillnumber", info.get("e_conbillnumber"));
                    }
                    if (CasHelper.isEmpty(row.get("conbillid"))) {
                        row.set("conbillid", info.get("e_conbillid"));
                    }
                }
            }
        }
    }

    // 读取组织的应用参数，未设置时默认为1
    private static int getApParam(Object orgPk, String param) {
        // Defaults to 1 when the parameter has no value. A stored value that is not an integer
        // makes Integer.parseInt throw.
        int result = 1;
        AppParam appParam = new AppParam("+HKZHSKFXOX", Long.parseLong(orgPk.toString()));
        // The parameter is read under the accounting org view of the given org id.
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        Object settleParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
        if (settleParam != null) {
            result = Integer.parseInt(settleParam.toString());
        }
        return result;
    }

}
