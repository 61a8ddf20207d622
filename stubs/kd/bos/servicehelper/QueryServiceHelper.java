// Stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** One row per row of the collection that the select fields go through, keyed by the fields as written; a reference is given as its pk. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject object : BusinessDataServiceHelper.find(entityName, filters)) {
            String entry = null;
            for (String field : fields) {
                int dot = field.indexOf('.');
                if (dot > 0 && object.get(field.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = field.substring(0, dot);
                }
            }
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : object.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                DynamicObject flat = new DynamicObject(object.getDataEntityType());
                for (String field : fields) {
                    Object value = entry != null && field.startsWith(entry + ".")
                        ? (row == null ? null : row.get(field.substring(entry.length() + 1))) : object.get(field);
                    flat.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    /**
     * orderBy is ignored, so keys come in store order rather than sorted as on the platform.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.find(entityName, filters).stream().limit(top < 0 ? Long.MAX_VALUE : top)
            .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
