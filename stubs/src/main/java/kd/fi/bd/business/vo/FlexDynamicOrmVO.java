// Stand-in for the finance base-data module's dynamic flex entity: the entity type with its flex
// fields, the fields to select and the filters on their values.
package kd.fi.bd.business.vo;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FlexDynamicOrmVO {

    private final MainEntityType mainEntityType;

    private final List<String> selectFields;

    private final List<QFilter> filters;

    public FlexDynamicOrmVO(MainEntityType mainEntityType, List<String> selectFields, List<QFilter> filters) {
        this.mainEntityType = mainEntityType;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
