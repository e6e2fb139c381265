// Stand-in for the maker's library.
package com.lanretro.lib.msg;

import java.util.Map;

public record SimpleMessage(Map<String, Object> toMap) implements Message {}
