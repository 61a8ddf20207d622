/*
 * Reads an org's exchange rate table from its cash management init.
 */
package kd.bos.ext.fi.botp.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemStatusCtrolHelper {

    /**
     * The exchange rate table of the org's cash management init, null when it has none.
     */
    public static DynamicObject getExrateTable(Long orgId) {
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,exratetable",
            new QFilter("org", "=", orgId).toArray());
        // Only the first init loaded is used; the result is also null when that init has no table.
        return inits.length == 0 ? null : inits[0].getDynamicObject("exratetable");
    }
}
