/*
 * Tests PaymentBillConvertPlugin by calling its events directly against an in-memory store.
 * store() empties and refills the store before each test: org 100 with base currency CNY and rate
 * table 10, USD to CNY direct 7, CNY to USD indirect 8, a supplier with a default bank row and
 * address, a default payer account and a bank transfer settlement type. Tests then add records or
 * change saved ones before calling convert, and defaultPayerAccountFollowsTheSettlementType shows
 * that conversion sees a field set on a saved object after saving.
 */
package kd.bos.ext.fi.botp.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class PaymentBillConvertPluginTest {

    /**
     * Saved records kept so tests can check identity with assertSame or change a field after
     * saving.
     */
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject org;
    private DynamicObject table;
    private DynamicObject payeeBank;
    private DynamicObject supplier;
    private DynamicObject transfer;
    private DynamicObject account;
    private DynamicObject payerBank;
    private DynamicObject init;

    static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    static DynamicObjectCollection rows(DynamicObject... rows) {
        // Double-brace initialisation: an anonymous subclass that fills itself when created.
        return new DynamicObjectCollection() {{ addAll(Arrays.asList(rows)); }};
    }

    static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    static PaymentBillConvertPlugin plugin(String source, String target, ConvertRuleElement rule) {
        PaymentBillConvertPlugin plugin = new PaymentBillConvertPlugin();
        // The source type decides which of the plug-in's checks apply, so tests build a new
        // plug-in for each source.
        plugin.initialize(EntityMetadataCache.getDataEntityType(source), EntityMetadataCache.getDataEntityType(target), rule);
        return plugin;
    }

    static ConvertRuleElement mergeRule() {
        ConvertRuleElement rule = new ConvertRuleElement();
        // GroupByMode.Merge is the rule setting the grouping check refuses for checked sources.
        rule.getGroupByPolicy().setGroupByMode(GroupByMode.Merge);
        return rule;
    }

    @BeforeEach
    void store() {
        // Empties the store so no record left by one test reaches another.
        BusinessDataServiceHelper.clear();
        cny = obj("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2);
        usd = obj("bd_currency", "id", 2L, "number", "USD", "amtprecision", 2);
        org = obj("bos_org", "id", 100L, "number", "ORG-100", "name", new OrmLocaleValue("华东公司"), "uniformsocialcreditcode", "9131");
        table = obj("bd_exratetable", "id", 10L);
        payeeBank = obj("bd_bebank", "id", 300L, "name", "工商银行", "country", obj("bd_country", "id", 86L), "provincetxt", "上海",
            "citytxt", "上海", "union_number", "1022", "swift_code", "ICBK", "routingnum", "R1", "other_code", "O1", "address_eng", "Pudong");
        DynamicObject address = obj("bd_address", "id", 400L, "default", true, "detailaddress", "浦东1号", "addemail", "a@b.c");
        // The bank row has commissionbearer "2", which the test expects to give feepayer "02".
        supplier = obj("bd_supplier", "id", 500L, "number", "S-500", "name", new OrmLocaleValue("供应商"), "type", "1",
            "entry_bank", rows(obj("bank", "bankaccount", "6222", "accountname", "供应商账户", "bank", payeeBank,
                "isdefault_bank", true, "commissionbearer", "2")),
            "entry_address", rows(obj("address", "supplieraddress", address)));
        transfer = obj("bd_settlementtype", "id", 700L, "settlementtype", "2");
        payerBank = obj("bd_finorginfo", "id", 900L, "country", obj("bd_country", "id", 1L));
        account = obj("bd_accountbanks", "id", 800L, "bankaccountnumber", "3100", "company", org, "isdefaultpay", true,
            "acctstatus", "normal", "bank", payerBank, "openorg", org, "isopenbank", true,
            "currency", rows(obj("cur", "fbasedataid", usd), obj("cur", "fbasedataid", cny)));
        init = obj("cas_cashmgtinit", "id", 1L, "org", org, "currency", cny, "exratetable", table);
        // With USD to CNY direct 7, 100 USD becomes 700.00 CNY; with CNY to USD indirect 8, 135
        // CNY becomes 135 / 8 = 16.88 USD.
        BusinessDataServiceHelper.save(cny, usd, org, table, payeeBank, address, supplier, transfer, payerBank, account, init,
            obj("bd_exrate", "exratetable", table, "srccurrency", usd, "destcurrency", cny, "effectdate", new Date(0),
                "quotation", "0", "rate", dec("7")),
            obj("bd_exrate", "exratetable", table, "srccurrency", cny, "destcurrency", usd, "effectdate", new Date(0),
                "quotation", "1", "rate", dec("8")));
    }

    /** A bill in USD to the supplier, by bank transfer, with rows of 100 less 5 discount and of 40. */
    DynamicObject bill() {
        return obj("cas_paybill", "org", org, "currency", usd, "payeetype", "bd_supplier", "payee", 500L, "settletype", transfer,
            "payerbank", payerBank, "entry", rows(obj("e", "e_payableamt", dec("100"), "e_discountamt", dec("5")),
                obj("e", "e_payableamt", dec("40"))));
    }

    /**
     * Runs only afterCreateTarget and afterConvert, with a fresh plug-in whose source is
     * ap_finapbill, on all the bills filed under cas_paybill.
     */
    static void convert(DynamicObject... bills) {
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        targets.getExtDataEntityMap().put("cas_paybill", Arrays.stream(bills).map(ExtendedDataEntity::new).collect(Collectors.toList()));
        PaymentBillConvertPlugin plugin = plugin("ap_finapbill", "cas_paybill", new ConvertRuleElement());
        plugin.afterCreateTarget(new AfterCreateTargetEventArgs(targets));
        plugin.afterConvert(new AfterConvertEventArgs(targets));
    }

    @Test
    void groupingCheckRefusesMergingRulesForTheCheckedSourcesOnly() {
        BeforeBuildGroupModeEventArgs args = new BeforeBuildGroupModeEventArgs();
        for (String source : new String[] {"ap_finapbill", "ap_payapply", "ar_finarbill", "sctm_scpo", "pm_purorderbill"}) {
            // Each checked source is refused with a merging rule and passes with the default rule.
            assertThrows(KDBizException.class, () -> plugin(source, "cas_paybill", mergeRule()).beforeBuildGroupMode(args), source);
            plugin(source, "cas_paybill", new ConvertRuleElement()).beforeBuildGroupMode(args);
        }
        ConvertRuleElement entryMerge = new ConvertRuleElement();
        // Entry merge alone, with the default group-by mode, is also refused.
        entryMerge.getGroupByPolicy().setMergeEntry(true);
        assertThrows(KDBizException.class, () -> plugin("ap_finapbill", "cas_paybill", entryMerge).beforeBuildGroupMode(args));
        // cas_payapplybill is not among the checked sources, so merging passes.
        plugin("cas_payapplybill", "cas_paybill", mergeRule()).beforeBuildGroupMode(args);
    }

    /**
     * Builds cas_payapplybill source rows from pairs of settlement category and settlement number,
     * with a property map naming both fields.
     */
    static void pushApplyRows(ConvertRuleElement rule, String... categoryAndNumbers) {
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (int i = 0; i < categoryAndNumbers.length; i += 2) {
            sourceRows.add(obj("cas_payapplybill", "entry_settlementtype.settlementtype", categoryAndNumbers[i],
                "entry_settletnumber", categoryAndNumbers[i + 1]));
        }
        Map<String, DynamicProperty> properties = new HashMap<>();
        for (String name : new String[] {"entry_settlementtype.settlementtype", "entry_settletnumber"}) {
            DynamicProperty property = new DynamicProperty();
            property.setName(name);
            properties.put(name, property);
        }
        plugin("cas_payapplybill", "cas_paybill", rule).afterGetSourceData(new AfterGetSourceDataEventArgs(sourceRows, properties));
    }

    @Test
    void letterOfCreditRowsMergeOnlyWithOneCategoryAndOneNumber() {
        // Under a merging rule, a category "16" row mixed with a category "2" row is refused, and
        // so are two "16" rows with different numbers.
        assertThrows(KDBizException.class, () -> pushApplyRows(mergeRule(), "16", "LC1", "2", "LC1"));
        assertThrows(KDBizException.class, () -> pushApplyRows(mergeRule(), "16", "LC1", "16", "LC2"));
        pushApplyRows(mergeRule(), "16", "LC1", "16", "LC1");
        // Same category and number merge; without merging, differing numbers pass.
        pushApplyRows(new ConvertRuleElement(), "16", "LC1", "16", "LC2");
    }

    @Test
    void suppliersOnPaymentHoldLeaveTheSourceQuery() {
        DynamicObject held = obj("bd_supplier", "id", 501L, "payhold", true);
        // Fin bill 1 belongs to the held supplier and bill 2 does not; apply bill 3 has held row
        // 31 and free row 32, and apply bill 4 has only a held row.
        BusinessDataServiceHelper.save(held,
            obj("ap_finapbill", "id", 1L, "asstacttype", "bd_supplier", "asstact", held, "detailentry", rows(obj("d", "id", 11L))),
            obj("ap_finapbill", "id", 2L, "asstacttype", "bd_supplier", "asstact", supplier, "detailentry", rows(obj("d", "id", 21L))),
            obj("ap_payapply", "id", 3L, "entry", rows(obj("e", "id", 31L, "e_asstacttype", "bd_supplier", "e_asstact", held),
                obj("e", "id", 32L, "e_asstacttype", "bd_supplier", "e_asstact", supplier))),
            obj("ap_payapply", "id", 4L, "entry", rows(obj("e", "id", 41L, "e_asstacttype", "bd_supplier", "e_asstact", held))));
        List<QFilter> finFilters = new ArrayList<>(Collections.singletonList(new QFilter("id", "in", new HashSet<>(Arrays.asList(1L, 2L)))));
        plugin("ap_finapbill", "cas_paybill", new ConvertRuleElement()).afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(finFilters));
        // The "id in" set shrinks in place from {1, 2} to {2} and no filter is added.
        assertEquals(Collections.singleton(2L), finFilters.get(0).getValue());
        assertEquals(1, finFilters.size());

        List<QFilter> otherFiltersFirst = new ArrayList<>(Arrays.asList(new QFilter("billstatus", "=", "C"),
            new QFilter("org", "in", new HashSet<>(Collections.singletonList(100L))),
            new QFilter("id", "in", new HashSet<>(Arrays.asList(1L, 2L)))));
        plugin("ap_finapbill", "cas_paybill", new ConvertRuleElement()).afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(otherFiltersFirst));
        // The id filter is found in third place and edited there; the other filters stay as they
        // were.
        assertEquals(Collections.singleton(2L), otherFiltersFirst.get(2).getValue());

        List<QFilter> applyFilters = new ArrayList<>(Collections.singletonList(new QFilter("id", "in", new HashSet<>(Collections.singletonList(3L)))));
        plugin("ap_payapply", "cas_paybill", new ConvertRuleElement()).afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(applyFilters));
        assertEquals(Collections.singleton(3L), applyFilters.get(0).getValue());
        // For ap_payapply, header ids stay and an entry.id filter holding only the free rows is
        // appended.
        assertEquals("entry.id", applyFilters.get(1).getProperty());
        assertEquals(Collections.singleton(32L), applyFilters.get(1).getValue());

        List<QFilter> allHeld = new ArrayList<>(Collections.singletonList(new QFilter("id", "in", new HashSet<>(Collections.singletonList(4L)))));
        plugin("ap_payapply", "cas_paybill", new ConvertRuleElement()).afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(allHeld));
        // With every row held, the appended filter has an empty set, so nothing matches.
        assertEquals(Collections.emptySet(), allHeld.get(1).getValue());
    }

    @Test
    void afterCreateTargetClearsTheRateOfPaymentBillsOnly() {
        DynamicObject payBill = obj("cas_paybill", "exchangerate", dec("6.5"));
        DynamicObject other = obj("cas_recbill", "exchangerate", dec("6.5"));
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        targets.getExtDataEntityMap().put("cas_paybill", Collections.singletonList(new ExtendedDataEntity(payBill)));
        targets.getExtDataEntityMap().put("cas_recbill", Collections.singletonList(new ExtendedDataEntity(other)));
        plugin("ap_finapbill", "cas_paybill", new ConvertRuleElement()).afterCreateTarget(new AfterCreateTargetEventArgs(targets));
        // Only bills under cas_paybill lose their rate; the cas_recbill one keeps 6.5.
        assertNull(payBill.get("exchangerate"));
        assertEquals(dec("6.5"), other.get("exchangerate"));
    }

    @Test
    void payeeDataComesFromTheSuppliersBankRowBankAndDefaultAddress() {
        DynamicObject bill = bill();
        // A bos_user payee, whose number comes from the saved user 5.
        DynamicObject user = obj("cas_paybill", "org", org, "currency", cny, "payeetype", "bos_user", "payee", 5L, "entry", rows());
        BusinessDataServiceHelper.save(obj("bos_user", "id", 5L, "number", "U-5"));
        convert(bill, user);
        // Values pair with fields by index; reccountry holds the country id 86, recaddress and
        // recemail come from the address, and a supplier gives ispersonpay false.
        Object[] expected = {"6222", "供应商账户", payeeBank, "工商银行", 86L, "上海", "上海", "1022", "ICBK", "R1", "O1", "Pudong",
            "S-500", "供应商", "浦东1号", "a@b.c", false};
        String[] fields = {"payeebanknum", "recaccbankname", "payeebank", "payeebankname", "reccountry", "recprovince", "reccity",
            "recbanknumber", "recswiftcode", "recroutingnum", "recothercode", "recbankaddress", "payeenumber", "payeename",
            "recaddress", "recemail", "ispersonpay"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(expected[i], bill.get(fields[i]), fields[i]);
        }
        assertEquals("U-5", user.get("payeenumber"));
        // A user payee counts as a personal payment.
        assertEquals(true, user.get("ispersonpay"));
    }

    @Test
    void payerDataComesFromTheOrgAndItsDefaultAccount() {
        DynamicObject bill = bill();
        // Cleared so the plug-in fills it from the default account's bank.
        bill.set("payerbank", null);
        convert(bill);
        assertEquals("9131", bill.get("uniformsocialcreditcode"));
        assertEquals("ORG-100", bill.get("payernumber"));
        assertSame(cny, bill.get("basecurrency"));
        // "02" comes from the default bank row's commissionbearer "2".
        assertEquals("02", bill.get("feepayer"));
        assertSame(account, bill.get("payeracctbank"));
        assertSame(payerBank, bill.get("payerbank"));
        assertSame(org, bill.get("openorg"));
        // settle org is filled on every row, the second one included.
        assertSame(org, bill.getDynamicObjectCollection("entry").get(1).get("settleorg"));
        // Payer country 1 comes from payerBank's country, not from the payee bank's 86.
        assertEquals(1L, bill.getLong("paycountry.id"));
        assertEquals("onlinebank", bill.get("paymentchannel"));

        // Supplier 502 has no default bank row and the bill names no account, so no row is chosen
        // and the second row's commissionbearer is never read: feepayer is "01".
        BusinessDataServiceHelper.save(obj("bd_supplier", "id", 502L, "entry_bank", rows(obj("bank", "bankaccount", "6223"),
            obj("bank", "bankaccount", "6224", "commissionbearer", "2"))));
        DynamicObject noDefaultBankRow = bill();
        noDefaultBankRow.set("payee", 502L);
        convert(noDefaultBankRow);
        assertEquals("01", noDefaultBankRow.get("feepayer"));

        DynamicObject unknownSupplier = bill();
        // Supplier 503 was never saved, which also gives "01".
        unknownSupplier.set("payee", 503L);
        convert(unknownSupplier);
        assertEquals("01", unknownSupplier.get("feepayer"));
    }

    @Test
    void noBaseCurrencyRefusesTheBillNamingItsOrg() {
        init.set("currency", null);
        KDBizException error = assertThrows(KDBizException.class, () -> convert(bill()));
        // The message names the org by its locale name.
        assertTrue(error.getMessage().contains("华东公司"), error.getMessage());
    }

    @Test
    void defaultPayerAccountFollowsTheSettlementType() {
        DynamicObject cash = obj("bd_settlementtype", "id", 701L, "settlementtype", "1");
        // Cash is category "1"; the virtual type is category "2" with isvirtual set.
        DynamicObject virtual = obj("bd_settlementtype", "id", 702L, "settlementtype", "2", "isvirtual", true);
        BusinessDataServiceHelper.save(cash, virtual);
        DynamicObject byCash = bill();
        byCash.set("settletype", cash);
        DynamicObject byVirtual = bill();
        byVirtual.set("settletype", virtual);
        convert(byCash, byVirtual);
        assertNull(byCash.get("payeracctbank"));
        assertEquals("counter", byCash.get("paymentchannel"));
        // Neither bill gets a payer account while the default account is not virtual.
        assertNull(byVirtual.get("payeracctbank"));

        // Once the account is virtual, a virtual settlement type picks it.
        account.set("isvirtual", true);
        DynamicObject virtualAgain = bill();
        virtualAgain.set("settletype", virtual);
        convert(virtualAgain);
        assertSame(account, virtualAgain.get("payeracctbank"));
    }

    @Test
    void paymentChannelFollowsTheAccountsBankLinks() {
        // Without online banking but with a bank interface the channel is "bei"; without both it
        // is "counter".
        account.set("isopenbank", false);
        account.set("issetbankinterface", true);
        DynamicObject bei = bill();
        convert(bei);
        assertEquals("bei", bei.get("paymentchannel"));
        account.set("issetbankinterface", false);
        DynamicObject counter = bill();
        convert(counter);
        assertEquals("counter", counter.get("paymentchannel"));
    }

    @Test
    void ratesAndAmountsComeFromTheOrgsRateTable() {
        DynamicObject foreign = bill();
        DynamicObject local = bill();
        local.set("currency", cny);
        convert(foreign, local);
        assertSame(table, foreign.get("exratetable"));
        assertTrue(foreign.getDate("exratedate").getTime() <= System.currentTimeMillis());
        assertEquals(dec("7"), foreign.get("exchangerate"));
        assertEquals("0", foreign.get("payquotation"));
        assertEquals(BigDecimal.ONE, local.get("exchangerate"));
        DynamicObjectCollection entry = foreign.getDynamicObjectCollection("entry");
        // Row 1 is 100 - 5 = 95 USD, so e_localamt is 95 × 7 = 665.00 and e_payablelocamt is 100 ×
        // 7 = 700.00.
        assertEquals(dec("95"), entry.get(0).get("e_actamt"));
        assertEquals(dec("665.00"), entry.get(0).get("e_localamt"));
        assertEquals(dec("700.00"), entry.get(0).get("e_payablelocamt"));
        // actpayamt is 95 + 40 = 135, so localamt is 135 × 7 = 945.00; dpamt equals it at scale 2
        // because the settlement currency is the same, and lossamt is 0.00.
        assertEquals(dec("135"), foreign.get("actpayamt"));
        assertEquals(dec("945.00"), foreign.get("localamt"));
        assertEquals(dec("135.00"), foreign.get("dpamt"));
        assertEquals(dec("945.00"), foreign.get("dplocalamt"));
        assertEquals(dec("0.00"), foreign.get("lossamt"));
        assertEquals(BigDecimal.ZERO, foreign.get("applylocalamt"));
    }

    @Test
    void differingSettlementCurrencyTakesItsOwnRates() {
        // A CNY bill settled in USD, with an applied amount of 10.
        DynamicObject bill = bill();
        bill.set("currency", cny);
        bill.set("isdiffcur", true);
        bill.set("dpcurrency", usd);
        bill.set("applyamount", dec("10"));
        convert(bill);
        // dpexchangerate is USD to CNY 7, and agreedrate is CNY to USD indirect 8 with its
        // quotation "1".
        assertEquals(dec("7"), bill.get("dpexchangerate"));
        assertEquals(dec("8"), bill.get("agreedrate"));
        assertEquals("1", bill.get("agreedquotation"));
        // applylocalamt is 10 × 7 = 70.00; dpamt is 135 / 8 = 16.875, rounded to 16.88; dplocalamt
        // is 16.88 × 7 = 118.16; lossamt is 135 - 118.16 = 16.84.
        assertEquals(dec("70.00"), bill.get("applylocalamt"));
        assertEquals(dec("16.88"), bill.get("dpamt"));
        assertEquals(dec("118.16"), bill.get("dplocalamt"));
        assertEquals(dec("16.84"), bill.get("lossamt"));

        DynamicObject mapped = bill();
        // A dpamt already mapped onto the bill is kept, giving 20 × 7 = 140.00.
        mapped.set("dpamt", dec("20"));
        convert(mapped);
        assertEquals(dec("140.00"), mapped.get("dplocalamt"));
    }

    @Test
    void missingRateTableRefusesTheBill() {
        init.set("exratetable", null);
        assertThrows(KDBizException.class, () -> convert(bill()));
    }

    @Test
    void entriesTakeFundFlowItemAndApContractDataWhenTheSettleOrgAsksForIt() {
        DynamicObject item = obj("cas_fundflowitem", "id", 1100L);
        DynamicObject project = obj("bd_project", "id", 1200L);
        BusinessDataServiceHelper.save(obj("cas_paymentbilltype", "id", 1000L, "fundflowitem", item),
            obj("ap_finapbill", "id", 2000L, "detailentry", rows(obj("d", "project", project, "e_contract", "HT-01",
                "e_conbillentity", "conm", "e_conbillnumber", "HT-01", "e_conbillid", 3000L))));
        SystemParamServiceHelper.setAppParameter("+HKZHSKFXOX", 100L, "ap_003", "2");
        DynamicObject bill = bill();
        // The bill's payment type has no fund flow item; it is found through the saved type with
        // the same id 1000.
        bill.set("paymenttype", obj("cas_paymentbilltype", "id", 1000L));
        bill.set("sourcebilltype", "ap_finapbill");
        bill.getDynamicObjectCollection("entry").forEach(row -> row.set("e_sourcebillid", 2000L));
        convert(bill);
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(1);
        // The second row too gets the fund flow item, project and contract fields from source bill
        // 2000's detail row.
        assertSame(item, row.get("e_fundflowitem"));
        assertSame(project, row.get("project"));
        assertEquals(Arrays.asList("HT-01", "conm", "HT-01", 3000L), Arrays.asList(row.get("contractnumber"),
            row.get("conbillentity"), row.get("conbillnumber"), row.get("conbillid")));

        // With the parameter set to "1", the rows do not even gain the project field.
        SystemParamServiceHelper.setAppParameter("+HKZHSKFXOX", 100L, "ap_003", "1");
        DynamicObject off = bill();
        off.set("sourcebilltype", "ap_finapbill");
        off.getDynamicObjectCollection("entry").forEach(r -> r.set("e_sourcebillid", 2000L));
        convert(off);
        assertFalse(off.getDynamicObjectCollection("entry").get(0).containsProperty("project"));
    }
}
