// Stand-in for the finance base-data module's common assist of a book: its field seq
// (comassist<seq>) and the entity its values come from.
package kd.fi.bd.vo;

public class CommonAssist {

    public final String valueSource;

    private final int seq;

    public CommonAssist(int seq, String valueSource) {
        this.seq = seq;
        this.valueSource = valueSource;
    }

    public int getSeq() {
        return seq;
    }
}
