// Stand-in for the finance base-data module's common assist value object.
package kd.fi.bd.business.vo.comassist;

public class CommonAssistProperty {

    private String number;

    private String name;

    private String valueSource;

    private long assistantType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    public long getAssistantType() {
        return assistantType;
    }

    public void setAssistantType(long assistantType) {
        this.assistantType = assistantType;
    }
}
