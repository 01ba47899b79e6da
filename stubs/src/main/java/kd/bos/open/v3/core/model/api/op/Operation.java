// Stand-in for the open API's operation of a configuration: its operation number.
package kd.bos.open.v3.core.model.api.op;

public class Operation {

    private final String number;

    public Operation(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
