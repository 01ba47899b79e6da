// Stand-in for the finance base-data module's dynamic flex entity builder: the entity gains one
// field for each flex, named as the flex, holding the value of that dimension in the row's assist
// group; a non-empty value set filters on it.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;

public class FlexDynamicOrmBuildHelper {

    public static FlexDynamicOrmVO build(String entityName, Map<String, Set<Object>> flexToValues, OrmJoinType joinType, boolean selectFlex) {
        Map<String, Boolean> flexFields = new LinkedHashMap<>();
        List<String> selectFields = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        flexToValues.forEach((flex, values) -> {
            flexFields.put(flex.toLowerCase(), joinType == OrmJoinType.FORCE_INNER);
            selectFields.add(flex);
            if (values != null && !values.isEmpty()) {
                filters.add(new QFilter(flex, "in", values));
            }
        });
        return new FlexDynamicOrmVO(new MainEntityType(entityName, flexFields), selectFields, filters);
    }
}
