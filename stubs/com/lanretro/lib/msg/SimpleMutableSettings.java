// Stand-in for the maker's library.
package com.lanretro.lib.msg;

import java.util.HashMap;
import java.util.Map;

public class SimpleMutableSettings implements Settings {
    private final Map<String, Object> map = new HashMap<>();

    public SimpleMutableSettings put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public Object get(String key, Object fallback) {
        Object value = map.get(key);
        return value != null ? value : fallback;
    }

    public Map<String, Object> toMap() {
        return map;
    }
}
