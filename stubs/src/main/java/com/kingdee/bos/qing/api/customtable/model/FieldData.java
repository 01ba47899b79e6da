// Stand-in for the BI platform's value of one field of a record; the platform hands numbers over
// as BigDecimal.
package com.kingdee.bos.qing.api.customtable.model;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FieldData {

    private final String fieldName;

    private final String qingFieldName;

    private final Object rawValue;

    public FieldData(String fieldName, String qingFieldName, Object rawValue) {
        this.fieldName = fieldName;
        this.qingFieldName = qingFieldName;
        this.rawValue = rawValue;
    }

    @JsonCreator
    static FieldData of(@JsonProperty("fieldName") String fieldName, @JsonProperty("qingFieldName") String qingFieldName,
            @JsonProperty("rawValue") Object rawValue) {
        return new FieldData(fieldName, qingFieldName, rawValue instanceof Number ? new BigDecimal(rawValue.toString()) : rawValue);
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getQingFieldName() {
        return qingFieldName;
    }

    public Object getRawValue() {
        return rawValue;
    }
}
