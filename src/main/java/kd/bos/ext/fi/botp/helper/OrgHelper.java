/*
 * Finds each bill's base currency with one cas_cashmgtinit query for all the bills' orgs, then
 * matches each bill to its org's currency.
 */
package kd.bos.ext.fi.botp.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    /**
     * Each bill's base currency, the currency of its org's cash management init. Bills whose org
     * has none are absent.
     */
    public static Map<DynamicObject, DynamicObject> batchGetBaseCurrency(List<DynamicObject> bills) {
        // Bills without an org add no id, so they never receive a currency.
        List<Object> orgIds = bills.stream().map(bill -> bill.get("org_id")).filter(Objects::nonNull)
            .collect(Collectors.toList());
        Map<Object, DynamicObject> orgToCurrency = new HashMap<>(4);
        for (DynamicObject init : BusinessDataServiceHelper.load("cas_cashmgtinit", "org,currency",
            new QFilter("org", "in", orgIds).toArray())) {
            // Inits without a currency are skipped, so bills of those orgs stay out of the result;
            // if an org has two inits, the one loaded later overwrites.
            if (init.getDynamicObject("currency") != null) {
                orgToCurrency.put(init.get("org_id"), init.getDynamicObject("currency"));
            }
        }
        Map<DynamicObject, DynamicObject> result = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            // Looks up by the same org_id key taken from the bill.
            DynamicObject currency = orgToCurrency.get(bill.get("org_id"));
            if (currency != null) {
                result.put(bill, currency);
            }
        }
        return result;
    }
}
