// Stand-in for the maker's library.
package com.lanretro.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    // Nested maps become one level, their keys joined with dots.
    @SuppressWarnings("unchecked")
    public static Map<String, Object> flatten(Map<String, Object> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            if(v instanceof Map)
                flatten((Map<String, Object>)v).forEach((key, value) -> out.put(k + "." + key, value));
            else
                out.put(k, v);
        });
        return out;
    }
}
