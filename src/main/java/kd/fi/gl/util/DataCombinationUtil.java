/*
 * Unions and intersects maps of sets, flattens collection elements one level into a set, and
 * counts Cartesian products with long arithmetic capped at Long.MAX_VALUE. mergeSetAndPut passes
 * its value maps to mergeMapsBySet and hands the one union to every outer key. intersectMaps runs
 * flattenAndCombineSet, which uses flattenElement, on both sides of each shared key.
 * sumCartesianProduct uses add and multiply so totals cap instead of wrapping, and no state is
 * kept between calls.
 */
package kd.fi.gl.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.util.CollectionUtils;

public class DataCombinationUtil {

    /**
     * 按多个Map合并Set，并将得到的目标Map值设置成多个Key
     *
     * @param <K>       Map的外层key类型
     * @param <V>       Map的内层key类型
     * @param <Z>       Map的内层需要合并的set
     * @param inputMap  输入的Map
     * @return 合并Set后的目标Map，输入为空时返回空Map
     */
    public static <K, V, Z> Map<K, Map<V, Set<Z>>> mergeSetAndPut(
            Map<K, Map<V, Set<Z>>> inputMap) {

        // 1. 入参检查
        if (inputMap == null || inputMap.isEmpty()) {
            // A fresh mutable map is returned, so callers never get null.
            return new HashMap<K, Map<V, Set<Z>>>(0);
        }

        // 2. 聚合所有 Map<V, Set<Z>> 的值，得到一个公共的 Map<V, Set<Z>>
        Map<V, Set<Z>> combinedInnerMap = mergeMapsBySet(inputMap.values());

        // 3. 创建最终结果Map，大小为输入Map的size
        Map<K, Map<V, Set<Z>>> resultMap = new HashMap<K, Map<V, Set<Z>>>(inputMap.size());

        // 4. 将公共的 combinedInnerMap 填充到结果Map的每个Key中
        for (K outerKey : inputMap.keySet()) {
            // Every outer key gets the same map instance, so changing it, or one of its sets,
            // through one key shows under all keys; e.g. {A:{x:{1}}, B:{x:{2}, y:{3}}} gives A and
            // B both {x:{1,2}, y:{3}}.
            resultMap.put(outerKey, combinedInnerMap);
        }

        return resultMap;
    }


    /**
     * Unions, per inner key, the sets of all maps into new HashSets, so input sets are not
     * modified by this method; null maps, null keys and null sets are skipped, and an empty
     * collection yields an empty map.
     */
    public static <K, V> Map<K, Set<V>> mergeMapsBySet(Collection<Map<K, Set<V>>> mapColl) {
        if (mapColl == null) {
            throw new IllegalArgumentException("Input collection cannot be null.");
        }

        // 使用一个新的 HashMap 来存储合并后的结果
        Map<K, Set<V>> combinedSetMap = new HashMap<K, Set<V>>(4);

        for (Map<K, Set<V>> innerMap : mapColl) {
            if (innerMap == null) {
                continue;
            }

            // 遍历当前 Map 内的所有条目
            for (Map.Entry<K, Set<V>> entry : innerMap.entrySet()) {
                K key = entry.getKey();
                Set<V> collect = entry.getValue();

                // 跳过键或值为 null 的条目
                if (key == null || collect == null) {
                    continue;
                }

                // 使用 computeIfAbsent 来简化合并逻辑：
                // 如果键存在，获取其对应的 Set；如果键不存在，创建一个新的 HashSet 并放入 combinedSetMap。
                combinedSetMap.computeIfAbsent(key, k -> new HashSet<>(16))
                        .addAll(collect);
            }
        }

        return combinedSetMap;
    }
    /**
     * 两个生成的Map做Set取交集的结果,只有两个Map都包含的key才会参与
     * 输出结果不会为null
     *
     * @param <K>          Map的外层key类型
     * @param <V>          Map的内层key类型
     * @param paramMap     参与交集的map
     * @param comparedMap  被参与交集的map
     * @return 交集的结果
     */
    public static <K, V> Map<K, Set<V>> intersectMaps(Map<K, Set<V>> paramMap,
                                                      Map<K, Set<V>> comparedMap) {

        // A null on either side yields an empty map, not an exception.
        if (paramMap == null || comparedMap == null) {
            return new HashMap<K, Set<V>>(0);
        }

        // 准备一个容器保存结果
        Map<K, Set<V>> intersectedMap = new HashMap<K, Set<V>>(8);

        // Keys present in only one of the two maps never reach the result.
        for (Map.Entry<K, Set<V>> entry : paramMap.entrySet()) {
            K key=entry.getKey();
            // 检查KEY,只有paramMap和comparedMap都存在的KEY才执行合并
            if (comparedMap.containsKey(key)) {
                // 拆包后获取Set
                Set<V> valuesFromMap1 = flattenAndCombineSet(
                        paramMap.get(key));
                // Both sides are flattened into new sets, so the retainAll below changes these
                // copies and not the caller's sets; a null set becomes empty.
                Set<V> valuesFromMap2 = flattenAndCombineSet(
                        comparedMap.get(key));

                // 检查Set是否有一个为空,有一个为空则直接返回空Map
                if(valuesFromMap1.isEmpty() || valuesFromMap2.isEmpty()){
                    // An empty flattened set for any shared key drops every key intersected so far
                    // and ends the method with an empty map.
                    return new HashMap<K, Set<V>>(0);
                // 检查valuesFromMap1是否较小
                }else if (valuesFromMap1.size() < valuesFromMap2.size()) {
                    // retainAll is called on the smaller copy; with sizes 2 and 5, the 2-element
                    // copy keeps only members also in the other.
                    valuesFromMap1.retainAll(valuesFromMap2);
                    intersectedMap.put(key,valuesFromMap1);
                // 否则在valuesFromMap2上取交集
                } else{
                    // Equal sizes land here too, and a key whose sets share nothing is kept with
                    // an empty set.
                    valuesFromMap2.retainAll(valuesFromMap1);
                    intersectedMap.put(key,valuesFromMap2);
                }
            }
        }

        return intersectedMap;
    }


    /**
     * Non-collection elements are kept as they are and collection elements contribute their
     * members, e.g. {1, [2,3]} becomes {1,2,3}.
     */
    public static <V> Set<V> flattenAndCombineSet(Set<V> set) {
        if (set == null) {
            return new HashSet<V>(0);
        }

        // 使用 flatMap() 将每个元素映射到一个 Stream<V>，然后将所有 Stream 合并
        return set.stream()
                .flatMap(DataCombinationUtil::flattenElement)
                .collect(Collectors.toSet());
    }

    /**
     * 辅助方法，用于处理单个元素。
     * 如果元素是集合，则返回其内部元素的流。
     * 否则，返回一个包含该元素的单一元素流。
     *
     * @param element 集合中的一个元素
     * @return 该元素的流
     */
    public static <V> Stream<V> flattenElement(V element) {
        // 我们只关心 V 是集合类型但我们不知道它具体是什么集合类型
        if (element instanceof Collection<?>) {
            // 安全地转换为 Collection<?>
            Collection<?> collection = (Collection<?>) element;

            // 必须确保集合中的元素类型与 V 兼容，这里使用强制类型转换
            try {
                // 返回集合内部元素的流
                @SuppressWarnings("unchecked")
                // 抑制 unchecked 警告，因为这是受控的强制转换
                        Stream<V> stream = collection.stream().map(x -> (V) x);
                // Members are streamed unchanged, so a collection nested inside one stays a single
                // element.
                return stream;
            } catch (ClassCastException e) {
                // 如果集合中的元素类型与 V 不匹配，则抛出异常
                String errorMsg = "Collection element type mismatch! Expected "
                        + element.getClass().getName() + " to be a collection type";
                throw new RuntimeException(errorMsg, e);
            }
        } else {
            // 如果元素不是集合，则认为它本身就是一个我们想要处理的元素
            return Stream.of(element);
        }
    }


    /**
     * 计算二维集合和 Map 构成的笛卡尔积总次数
     * 说明：
     * 1. 统一使用 Collection 接口代替 List，提高通用性。
     * 2. 键对应的值集合为 null 或空时，该键不参与乘积。
     * 3. 明确处理溢出（当结果超过 Long.MAX_VALUE 时，返回 Long.MAX_VALUE）。
     * @param <K>              Map 键的类型
     * @param keysCollection   二维键列表 (Collection of Collections)
     * @param keyToValuesMap   存储键到值列表的映射 (Map of Collections)
     * @return                 笛卡尔积总次数 (Long 类型，防止极端大数溢出)
     */
    public static <K, V> Long sumCartesianProduct(
            Collection<? extends Collection<K>> keysCollection,
            Map<K, ? extends Collection<V>> keyToValuesMap) {

        // 0. 检查输入参数
        if (keysCollection == null || keyToValuesMap == null) {
            // Each sub-collection adds the product of its keys' value counts, and keys with no or
            // empty values act as factor 1: keys [[a,b],[c]] with a having 2 values, b 3 and c
            // none give 2*3 + 1 = 7.
            throw new IllegalArgumentException("None of the arguments can be null.");
        }

        // 初始化总结果为 0，使用 long 类型以支持更大的数值
        long cumulativeCount = 0;

        // 1. 遍历二维集合的每一个子集合
        for (Collection<K> keys : keysCollection) {

            // 当前子集合的笛卡尔积次数，使用 long 类型（累乘乘积）。
            long valueCount = 1;

            // 2. 循环遍历当前子集合中的每一个键
            for (K key : keys) {

                // 3. 在 keyToValuesMap 中寻找键对应的值集合
                Collection<V> values = keyToValuesMap.get(key);

                // 值集合为 null 或空时跳过该键
                if (CollectionUtils.isNotEmpty(values)) {

                    // 4. 执行链式乘积: Cartesian = Cartesian * 每个键对应的值集合的大小
                    // 使用安全乘法检查避免数值溢出
                    valueCount = multiply(valueCount, values.size());

                }
            }

            // 5. 累加当前子集合的笛卡尔积次数到总结果。
            cumulativeCount = add(cumulativeCount,valueCount);

        }

        // 6. 返回总结果
        return cumulativeCount;
    }


    // ----------------------------------------------------------------------
    // 辅助溢出安全检查方法
    // ----------------------------------------------------------------------

    /**
     * 安全 long 加法，防止溢出，溢出时返回 Long.MAX_VALUE
     */
    public static long add(long a, long b) {
        // 检查加法溢出：a > Long.MAX_VALUE - b
        if (a > Long.MAX_VALUE - b) {
            // For nonnegative operands the sum saturates: add(Long.MAX_VALUE - 1, 5) finds MAX-1 >
            // MAX-5 and returns Long.MAX_VALUE.
            return Long.MAX_VALUE;
        }
        return a + b;
    }
    /**
     * 安全 long 乘法，防止溢出，溢出时返回 Long.MAX_VALUE
     */
    public static long multiply(long a, long b) {
        // 如果任一操作数为 0，结果为 0
        if (a == 0 || b == 0) return 0;
        // 检查乘法溢出：如果 a > Long.MAX_VALUE / b
        if (a > Long.MAX_VALUE / b) {
            // For positive operands a > MAX / b means a*b would exceed MAX;
            // multiply(Long.MAX_VALUE / 2 + 1, 2) returns Long.MAX_VALUE, and a capped count times
            // any size of at least 1 stays capped.
            return Long.MAX_VALUE;
        }
        return a * b;
    }
}
