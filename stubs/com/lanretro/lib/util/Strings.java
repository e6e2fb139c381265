// Stand-in for the maker's library.
package com.lanretro.lib.util;

public final class Strings {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
