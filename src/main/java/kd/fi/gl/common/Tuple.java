/*
 * Holds two values in public final fields, each set once by the constructor.
 */
package kd.fi.gl.common;

/**
 * 二元组：两个值的简单载体，字段公开只读
 */
public class Tuple<A, B> {

    public final A item1;

    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
