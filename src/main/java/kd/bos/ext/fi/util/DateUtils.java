/*
 * Date helper giving today's date at midnight.
 */
package kd.bos.ext.fi.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Today, with the time of day cleared.
     */
    public static Date getCurrentDate() {
        return org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DATE);
    }
}
