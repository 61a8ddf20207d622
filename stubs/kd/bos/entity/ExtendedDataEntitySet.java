// Stand-in for the host platform: the target bills of a conversion, by entity number.
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> extDataEntityMap = new HashMap<>();

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> entities = extDataEntityMap.get(entityKey);
        return entities == null ? new ExtendedDataEntity[0] : entities.toArray(new ExtendedDataEntity[0]);
    }
}
