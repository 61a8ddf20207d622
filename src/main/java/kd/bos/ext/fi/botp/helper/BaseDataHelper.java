/*
 * Base data lookups: whether a settlement type is virtual, and the exchange rate a rate table
 * gives for a currency pair on a date.
 */
package kd.bos.ext.fi.botp.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class BaseDataHelper {

    /**
     * A settlement type is virtual when it is flagged isvirtual; no settlement type is not virtual.
     */
    public static boolean isSettleTypeVirtual(DynamicObject settletype) {
        return settletype != null && settletype.getBoolean("isvirtual");
    }

    /**
     * The quotation and rate of the exchange rate table for the currency pair, from the rate with
     * the latest effective date on or before the date.
     */
    public static Pair<String, BigDecimal> getExchangeRateByTable(long srcCurrencyId, long destCurrencyId, long orgId,
                                                                Date date, long exrateTableId) {
        // Source and destination are matched in that direction, so USD to CNY and CNY to USD are
        // separate rows with their own quotation.
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and("srccurrency", "=", srcCurrencyId).and("destcurrency", "=", destCurrencyId);
        DynamicObject rate = Arrays.stream(BusinessDataServiceHelper.load("bd_exrate",
                "srccurrency,destcurrency,effectdate,quotation,rate", filter.toArray()))
            .filter(o -> !o.getDate("effectdate").after(date))
            .max(Comparator.comparing(o -> o.getDate("effectdate")))
            .orElseThrow(() -> new KDBizException(ResManager.loadKDString("汇率表中没有%s到%s在%tF生效的汇率。",
                "BaseDataHelper_0", "bos-ext-fi", srcCurrencyId, destCurrencyId, date)));
        return Pair.of(rate.getString("quotation"), rate.getBigDecimal("rate"));
    }
}
