// Stand-in for the maker's library.
package com.lanretro.lib.msg;

import java.util.Map;

public class HeartbeatMessage implements Message {
    public Map<String, Object> toMap() {
        return Map.of();
    }
}
