// Stand-in for the platform's main entity type. A dynamic type may add flex fields: assist
// dimensions read through the entity's assgrp column from gl_assist_bd, by an inner join (only
// rows that have the dimension) or an outer one.
package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, Boolean> flexFields;

    public MainEntityType(String name) {
        this(name, Collections.emptyMap());
    }

    /** @param flexFields flex field (lower case) -> whether it is joined inner */
    public MainEntityType(String name, Map<String, Boolean> flexFields) {
        super(name);
        this.flexFields = flexFields;
    }

    public Map<String, Boolean> getFlexFields() {
        return flexFields;
    }
}
