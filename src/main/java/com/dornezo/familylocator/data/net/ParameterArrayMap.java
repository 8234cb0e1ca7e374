package com.dornezo.familylocator.data.net;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

/**
 * ArrayMap that silently skips null or empty values.
 */
public class ParameterArrayMap<K, V> extends ArrayMap<K, V> {

    @Override
    public V put(K key, V value) {
        // A skipped put returns the given value and keeps any earlier entry.
        if (value == null || TextUtils.isEmpty(value.toString())) {
            return value;
        }

        return super.put(key, value);
    }
}
