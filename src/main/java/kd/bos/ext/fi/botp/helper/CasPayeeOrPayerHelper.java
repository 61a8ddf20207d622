/*
 * Turns a loaded supplier or customer into the payee fields of a payment bill, and finds the
 * number of a user or org payee. getPayeeOrPayerInfo works only on what the caller passes in, the
 * payee record and a map from address id to address, while getUserOrOrgNumber loads its payee
 * itself. Both return a map keyed by payee field names, empty when the type does not apply.
 */
package kd.bos.ext.fi.botp.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.botp.enums.AsstActTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CasPayeeOrPayerHelper {

    public static boolean isSupplier(Object payeeType) {
        return AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType);
    }

    public static boolean isCustomer(Object payeeType) {
        return AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType);
    }

    /**
     * Payee data of a loaded supplier or customer: the bank row whose account is payeeBankNum,
     * else the default bank row (the account is empty text when neither is found), and the
     * default address among the given addresses. Empty for
     * other payee types or a payee that is not loaded.
     */
    public static Map<String, Object> getPayeeOrPayerInfo(Object payeeBankNum, Object payee, Object payeeType,
                                                          String billName, DynamicObject payeeObject,
                                                          Map<Long, DynamicObject> addressMap) {
        Map<String, Object> result = new HashMap<>(8);
        // && binds tighter than ||, so this returns the empty map when the payee record is null or
        // its type is neither supplier nor customer.
        if (payeeObject == null || !isSupplier(payeeType) && !isCustomer(payeeType)) {
            return result;
        }
        DynamicObject bankRow = null;
        // An account match wins and ends the loop; until one is found, the first default row is
        // kept, because later default rows fail the bankRow == null test. For rows A (default) and
        // B, account B gives B and an empty account gives A.
        for (DynamicObject row : payeeObject.getDynamicObjectCollection("entry_bank")) {
            if (CasHelper.isNotEmpty(payeeBankNum) && payeeBankNum.equals(row.getString("bankaccount"))) {
                bankRow = row;
                break;
            }
            if (bankRow == null && row.getBoolean("isdefault_bank")) {
                bankRow = row;
            }
        }
        // Empty text rather than null when no row matched and none is default; accountname and
        // payeebank are then left out.
        result.put("payeebanknum", bankRow == null ? "" : bankRow.getString("bankaccount"));
        if (bankRow != null) {
            result.put("accountname", bankRow.getString("accountname"));
            result.put("payeebank", bankRow.getDynamicObject("bank"));
        }
        // The address row's id field depends on the payee type; the address must already be in
        // addressMap to be found.
        String addressKey = isSupplier(payeeType) ? "supplieraddress_id" : "customeraddress_id";
        for (DynamicObject row : payeeObject.getDynamicObjectCollection("entry_address")) {
            // Every address found overwrites email and address, so with several the last one found
            // wins.
            DynamicObject address = addressMap.get(row.get(addressKey));
            if (address != null) {
                result.put("payeeemail", address.getString("addemail"));
                result.put("payeeaddress", address.getString("detailaddress"));
            }
        }
        result.put("payeenumber", payeeObject.getString("number"));
        // The name is read as text in the current language.
        result.put("payeename", CasHelper.getLocalValue(payeeObject, "name"));
        return result;
    }

    /**
     * The number of a user or org payee; empty for other payee types or a payee not found.
     */
    public static Map<String, Object> getUserOrOrgNumber(Object payee, Object payeeType) {
        Map<String, Object> result = new HashMap<>(1);
        if ("bos_user".equals(payeeType) || "bos_org".equals(payeeType)) {
            // The String cast runs only after equals has matched payeeType to a String.
            DynamicObject payeeObject = BusinessDataServiceHelper.loadSingleFromCache(payee, (String) payeeType, "id,number");
            if (payeeObject != null) {
                result.put("payeenumber", payeeObject.getString("number"));
            }
        }
        return result;
    }
}
