/*
 * Multi-key index of values: each key holds a bitset of the positions of the values stored under
 * it. A lookup with a set of keys intersects their bitsets, so it finds the values that were stored
 * under all of those keys (and possibly more). Values are told apart by equals, so adding the same
 * value again only adds keys to it.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BitMap<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 键 -> 值下标位图
     */
    private Map<K, BitSet> keyBitMap;

    /**
     * 值列表，下标即位图中的位
     */
    private List<V> valueList;

    /**
     * 值 -> 下标
     */
    private Map<V, Integer> valueIndexMap;

    public BitMap() {
        this(16);
    }

    public BitMap(int initialCapacity) {
        keyBitMap = new HashMap<>(initialCapacity);
        valueList = new ArrayList<>(initialCapacity);
        valueIndexMap = new HashMap<>(initialCapacity);
    }

    /**
     * Stores value under every key of the set.
     */
    public void addValue(Set<K> keys, V value) {
        int index = indexOf(value);
        for (K key : keys) {
            keyBitMap.computeIfAbsent(key, k -> new BitSet()).set(index);
        }
    }

    /**
     * Stores value under one key.
     */
    public void addValue(K key, V value) {
        addValue(Collections.singleton(key), value);
    }

    private int indexOf(V value) {
        return valueIndexMap.computeIfAbsent(value, v -> {
            valueList.add(v);
            return valueList.size() - 1;
        });
    }

    /**
     * Values stored under all of the keys, in the order they were first added. An empty key set or
     * a key never used gives an empty list.
     */
    public List<V> findList(Set<K> keys) {
        if (keys == null || keys.isEmpty()) {
            return new ArrayList<>(0);
        }
        BitSet result = null;
        for (K key : keys) {
            BitSet bits = keyBitMap.get(key);
            if (bits == null) {
                return new ArrayList<>(0);
            }
            if (result == null) {
                result = (BitSet) bits.clone();
            } else {
                result.and(bits);
            }
        }
        List<V> values = new ArrayList<>(result.cardinality());
        for (int i = result.nextSetBit(0); i >= 0; i = result.nextSetBit(i + 1)) {
            values.add(valueList.get(i));
        }
        return values;
    }

    /**
     * The first value stored under all of the keys, or null.
     */
    public V findOne(Set<K> keys) {
        List<V> values = findList(keys);
        return values.isEmpty() ? null : values.get(0);
    }

    public Set<V> findSet(Set<K> keys) {
        return new LinkedHashSet<>(findList(keys));
    }

    /**
     * All keys the value is stored under; empty when the value is unknown.
     */
    public Set<K> getKeys(V value) {
        Set<K> keys = new LinkedHashSet<>();
        Integer index = valueIndexMap.get(value);
        if (index == null) {
            return keys;
        }
        for (Map.Entry<K, BitSet> entry : keyBitMap.entrySet()) {
            if (entry.getValue().get(index)) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    public boolean isEmpty() {
        return valueList.isEmpty();
    }

    public void clear() {
        keyBitMap.clear();
        valueList.clear();
        valueIndexMap.clear();
    }
}
