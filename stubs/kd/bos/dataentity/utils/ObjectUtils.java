// Stand-in for the host platform: null, an empty text or an empty collection is empty.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {

    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
