// Stand-in for the finance base-data module's common-assist field: the field of a voucher entry
// or balance (comassist1, comassist2, ...) and the common assist it holds.
package kd.fi.bd.business.service.comassist;

import kd.fi.bd.business.vo.comassist.CommonAssistProperty;

public class CommonAssistField {

    private final String key;

    private final CommonAssistProperty property;

    public CommonAssistField(String key, CommonAssistProperty property) {
        this.key = key;
        this.property = property;
    }

    public String getKey() {
        return key;
    }

    public CommonAssistProperty getProperty() {
        return property;
    }
}
