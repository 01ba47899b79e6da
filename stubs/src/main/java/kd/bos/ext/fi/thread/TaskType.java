// Stand-in for the finance thread pool's task types.
package kd.bos.ext.fi.thread;

public enum TaskType {
    GL_FORMULA_GET_BALANCE
}
