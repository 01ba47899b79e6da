// Stand-in for the platform's compare-type constants.
package kd.bos.orm.query;

public class QCP {

    public static final String in = "in";
}
