// Stand-in for the platform's operation context: what the current thread's operation runs under.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String formName;

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }
}
