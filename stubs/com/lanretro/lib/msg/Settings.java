// Stand-in for the maker's library.
package com.lanretro.lib.msg;

import java.util.Map;

public interface Settings {
    Object get(String key, Object fallback);

    Map<String, Object> toMap();
}
