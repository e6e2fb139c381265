// Stand-in for the maker's library: a message is a map of fields.
package com.lanretro.lib.msg;

import java.util.Map;

public interface Message {
    // Tells a consumer to stop; compared by identity.
    Message Shutdown = Map::of;

    Map<String, Object> toMap();
}
