/*
 * Builds a complete in-memory store of base data, then calls PaymentBillConvertPlugin's events one
 * after another on two cas_paybill targets and prints what they hold afterwards. obj and rows
 * build the records, and save puts them where the plug-in's lookups through
 * BusinessDataServiceHelper find them. The filter list and the targets set are each handed to the
 * plug-in and printed later, so the output shows what the plug-in changed in place. Everything
 * runs once in main and keeps no state between runs.
 */
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.ext.fi.botp.convert.PaymentBillConvertPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Does the conversion engine's part for PaymentBillConvertPlugin: base data into the store, two payment bills
 * pushed down from an AP finance bill, the plug-in's events in the engine's order, then the filled fields.
 */
public class PaymentBillConvertExample {

    /**
     * Sets fields from alternating name and value arguments; an odd count fails on nameValues[i +
     * 1] with ArrayIndexOutOfBoundsException, and a name that is not a String fails the cast.
     */
    static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        return object;
    }

    /**
     * Wraps records into the collection type that entry fields such as entry_bank and detailentry
     * hold.
     */
    static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    public static void main(String[] args) {
        // Both currencies have amtprecision 2; USD is the supplier bill's currency and CNY becomes
        // the org's base currency through the cas_cashmgtinit record saved below.
        DynamicObject cny = obj("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2);
        DynamicObject usd = obj("bd_currency", "id", 2L, "number", "USD", "amtprecision", 2);
        // The name is an OrmLocaleValue so it reads as locale text; the test expects the bill's
        // uniformsocialcreditcode to be copied from this org.
        DynamicObject org = obj("bos_org", "id", 100L, "number", "ORG-100", "name", new OrmLocaleValue("华东公司"),
            "uniformsocialcreditcode", "91310000MA1FL00000");
        DynamicObject table = obj("bd_exratetable", "id", 10L);
        DynamicObject country = obj("bd_country", "id", 86L);
        // The bank's name, country, province, city, union number, swift code, routing number,
        // other code and English address are what the test expects in the bill's rec* fields;
        // routingnum and other_code are empty text here.
        DynamicObject payeeBank = obj("bd_bebank", "id", 300L, "name", "工商银行上海分行", "country", country,
            "provincetxt", "上海", "citytxt", "上海", "union_number", "102290000000", "swift_code", "ICBKCNBJSHI",
            "routingnum", "", "other_code", "", "address_eng", "Pudong, Shanghai");
        // The payee helper reads addemail and detailaddress from this address once the supplier's
        // address row points to it.
        DynamicObject address = obj("bd_address", "id", 400L, "default", true, "detailaddress", "上海市浦东新区1号",
            "addemail", "pay@supplier.example");
        // One bank row, marked default, so it is chosen when the bill names no payee account; by
        // the test, its commissionbearer "2" gives feepayer "02", and payhold false keeps bill
        // 2000 in the source query.
        DynamicObject supplier = obj("bd_supplier", "id", 500L, "number", "S-500", "name", new OrmLocaleValue("上海供应商"),
            "type", "1", "payhold", false,
            "entry_bank", rows(obj("bd_supplier_bank", "bankaccount", "6222000011112222", "accountname", "上海供应商",
                "bank", payeeBank, "isdefault_bank", true, "commissionbearer", "2")),
            "entry_address", rows(obj("bd_supplier_address", "supplieraddress", address)));
        // The customer bill's payee data comes from this record, because that bill's payeetype is
        // bd_customer and its payee id is 600.
        DynamicObject customer = obj("bd_customer", "id", 600L, "number", "C-600", "name", new OrmLocaleValue("王五"),
            "type", "4", "entry_bank", rows(obj("bd_customer_bank", "bankaccount", "6217000033334444",
                "accountname", "王五", "bank", payeeBank, "isdefault_bank", true)));
        // Settlement category "2" is COLLECT in SettleMentTypeEnum and "1" is MONEY; by the test,
        // the cash type leaves payeracctbank empty and gives paymentchannel "counter".
        DynamicObject transfer = obj("bd_settlementtype", "id", 700L, "settlementtype", "2");
        DynamicObject cash = obj("bd_settlementtype", "id", 701L, "settlementtype", "1");
        // The test shows paycountry taken from this payer bank's country, not from the payee
        // bank's.
        DynamicObject payerBank = obj("bd_finorginfo", "id", 900L, "country", country);
        // The org's default pay account in normal status, with isopenbank true, which the test
        // maps to paymentchannel "onlinebank"; it lists USD and CNY among its currencies.
        DynamicObject account = obj("bd_accountbanks", "id", 800L, "bankaccountnumber", "31001234", "company", org,
            "isdefaultpay", true, "acctstatus", "normal", "bank", payerBank, "openorg", org, "isopenbank", true,
            "currency", rows(obj("bd_accountbanks_currency", "fbasedataid", usd), obj("bd_accountbanks_currency", "fbasedataid", cny)));
        DynamicObject fundFlowItem = obj("cas_fundflowitem", "id", 1100L, "number", "FF-01");
        // The payment type's fund flow item is what entries take when the app parameter set below
        // is "2".
        DynamicObject paymentType = obj("cas_paymentbilltype", "id", 1000L, "fundflowitem", fundFlowItem);
        DynamicObject project = obj("bd_project", "id", 1200L, "number", "PRJ-01");
        // Source bill 2000 with a supplier counterparty; payment rows whose e_sourcebillid is 2000
        // receive its detail row's project and contract data.
        DynamicObject finApBill = obj("ap_finapbill", "id", 2000L, "asstacttype", "bd_supplier", "asstact", supplier,
            "detailentry", rows(obj("ap_finapbill_entry", "id", 2001L, "project", project, "e_contract", "HT-01",
                "e_conbillentity", "conm_purcontract", "e_conbillnumber", "HT-01", "e_conbillid", 3000L)));
        // The cashmgtinit record ties org 100 to base currency CNY and rate table 10; the USD to
        // CNY rate 7.1 is direct (quotation "0") and its effective date lies before any run date,
        // so it always applies. By the arithmetic the test checks, row 1 gives e_actamt 100 - 5 =
        // 95 and e_localamt 95 × 7.1 = 674.50, row 2 gives 40 × 7.1 = 284.00, and actpayamt is
        // 135.
        BusinessDataServiceHelper.save(cny, usd, org, table, payeeBank, address, supplier, customer, transfer, cash,
            payerBank, account, paymentType, finApBill,
            obj("cas_cashmgtinit", "id", 1L, "org", org, "currency", cny, "exratetable", table),
            obj("bd_exrate", "id", 1L, "exratetable", table, "srccurrency", usd, "destcurrency", cny,
                "effectdate", new Date(0), "quotation", "0", "rate", new BigDecimal("7.1")));
        // Sets ap_003 to "2" for org 100; by the test, with "2" entries take the fund flow item
        // and contract data, and with "1" they do not.
        SystemParamServiceHelper.setAppParameter("+HKZHSKFXOX", 100L, "ap_003", "2");

        // Exchange rate 6.5 is cleared by afterCreateTarget and replaced with the table rate; both
        // rows point to source bill 2000.
        DynamicObject toSupplier = obj("cas_paybill", "org", org, "currency", usd, "payeetype", "bd_supplier",
            "payee", 500L, "settletype", transfer, "paymenttype", paymentType, "payerbank", payerBank,
            "exchangerate", new BigDecimal("6.5"), "sourcebilltype", "ap_finapbill",
            "entry", rows(obj("cas_paybill_entry", "e_payableamt", new BigDecimal("100"), "e_discountamt", new BigDecimal("5"),
                "e_sourcebillid", 2000L), obj("cas_paybill_entry", "e_payableamt", new BigDecimal("40"), "e_sourcebillid", 2000L)));
        // Cash settlement in the base currency CNY, so by the test the rate becomes one and no
        // payer account is filled.
        DynamicObject toCustomer = obj("cas_paybill", "org", org, "currency", cny, "payeetype", "bd_customer",
            "payee", 600L, "settletype", cash, "paymenttype", paymentType,
            "entry", rows(obj("cas_paybill_entry", "e_payableamt", new BigDecimal("50"))));
        List<ExtendedDataEntity> bills = Arrays.asList(new ExtendedDataEntity(toSupplier), new ExtendedDataEntity(toCustomer));
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        // Bills must sit under the key cas_paybill, because afterCreateTarget changes only the
        // bills filed under that key.
        targets.getExtDataEntityMap().put("cas_paybill", bills);

        PaymentBillConvertPlugin plugin = new PaymentBillConvertPlugin();
        // The default rule does not merge, so beforeBuildGroupMode lets this conversion through.
        plugin.initialize(EntityMetadataCache.getDataEntityType("ap_finapbill"),
            EntityMetadataCache.getDataEntityType("cas_paybill"), new ConvertRuleElement());
        // A mutable list because the plug-in edits it: for ap_finapbill it removes held suppliers'
        // bill ids from the "id in" set, and for ap_payapply it appends an entry.id filter.
        List<QFilter> filters = new ArrayList<>(Collections.singletonList(
            new QFilter("id", "in", new HashSet<>(Collections.singletonList(2000L)))));
        plugin.beforeBuildGroupMode(new BeforeBuildGroupModeEventArgs());
        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(filters));
        // The property map is empty.
        plugin.afterGetSourceData(new AfterGetSourceDataEventArgs(Collections.singletonList(finApBill), Collections.emptyMap()));
        plugin.afterCreateTarget(new AfterCreateTargetEventArgs(targets));
        plugin.afterConvert(new AfterConvertEventArgs(targets));

        // Dotted names such as basecurrency.number read a field of the referenced record.
        String[] header = {"payeebanknum", "recaccbankname", "payeebankname", "reccountry", "recprovince", "reccity",
            "recbanknumber", "recswiftcode", "recbankaddress", "payeenumber", "payeename", "recaddress", "recemail",
            "ispersonpay", "uniformsocialcreditcode", "payernumber", "basecurrency.number", "feepayer",
            "payeracctbank.bankaccountnumber", "payerbank.id", "openorg.number", "paycountry.id", "exratetable.id",
            "exratedate", "exchangerate", "payquotation", "paymentchannel", "dpcurrency.number", "agreedrate",
            "actpayamt", "localamt", "dpamt", "dplocalamt", "lossamt", "applylocalamt"};
        String[] entry = {"e_actamt", "e_localamt", "e_payablelocamt", "e_unsettledamt", "settleorg.number",
            "e_fundflowitem.number", "project.number", "contractnumber", "conbillentity", "conbillnumber", "conbillid"};
        // Still one filter holding id 2000, since the supplier is not on payment hold.
        System.out.println("Source filters: " + filters.size() + ", bill ids " + filters.get(0).getValue());
        for (ExtendedDataEntity bill : bills) {
            DynamicObject target = bill.getDataEntity();
            System.out.println("Payment bill to " + target.get("payeetype") + " " + target.get("payee") + ":");
            for (String field : header) {
                System.out.println("  " + field + " = " + target.get(field));
            }
            // One printed line per entry row, with the fund flow item, settle org and contract
            // fields the plug-in filled.
            for (DynamicObject row : target.getDynamicObjectCollection("entry")) {
                StringBuilder line = new StringBuilder("  entry:");
                for (String field : entry) {
                    line.append(' ').append(field).append('=').append(row.get(field));
                }
                System.out.println(line);
            }
        }
    }
}
