/*
 * Wraps the dimension value ids of one category so that
 * LoopExcuteAcctMapBalanceQueryHandle.matches can test membership; each instance takes the next
 * number from a per-thread counter, which only toString uses.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Set;

/**
 * 按分类取数的维度值集合：一个分类（标准#分类）包含的维度值ID。
 * 同一取数任务内按创建顺序编号，每个任务开始时重新编号
 */
public class AssistIdCollectionType {

    /**
     * A ThreadLocal lets fetches on different threads number independently; on a reused thread the
     * count carries on until rebuildIndex resets it.
     */
    private static final ThreadLocal<Integer> NEXT_INDEX = ThreadLocal.withInitial(() -> 0);

    private final int index;

    private final Set<Long> ids;

    public AssistIdCollectionType(Set<Long> ids) {
        this.index = NEXT_INDEX.get();
        NEXT_INDEX.set(index + 1);
        this.ids = ids;
    }

    public Set<Long> getIds() {
        return ids;
    }

    /**
     * 当前线程重新从0编号
     */
    public static void rebuildIndex() {
        NEXT_INDEX.set(0);
    }

    @Override
    public String toString() {
        return "AssistIdCollection#" + index + ids;
    }
}
