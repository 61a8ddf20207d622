/*
 * Value checks and locale text reads shared by the converter helpers.
 */
package kd.bos.ext.fi.botp.helper;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class CasHelper {

    /**
     * Null, blank text, a zero number and an empty collection count as empty.
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            // Whitespace-only text counts as empty because of the trim.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Number) {
            // Going through BigDecimal makes 0, 0L and 0.00 all count as empty, whatever the
            // number type.
            return new BigDecimal(value.toString()).signum() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Any other non-null object, a DynamicObject for one, is never empty.
        return value == null;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * The text of a field in the current language.
     */
    public static String getLocalValue(DynamicObject dataEntity, String key) {
        Object value = dataEntity.get(key);
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        // Anything else gives its toString, and null stays null.
        return value == null ? null : value.toString();
    }
}
