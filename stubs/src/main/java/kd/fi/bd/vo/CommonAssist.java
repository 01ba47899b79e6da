// Stand-in for the finance base-data module's common assist of a book: its field seq
// (comassist<seq>), the entity its values come from and, for assistant data, their group (else 0).
package kd.fi.bd.vo;

public class CommonAssist {

    public final String valueSource;

    public final long assistantType;

    private final int seq;

    public CommonAssist(int seq, String valueSource, long assistantType) {
        this.seq = seq;
        this.valueSource = valueSource;
        this.assistantType = assistantType;
    }

    public int getSeq() {
        return seq;
    }
}
