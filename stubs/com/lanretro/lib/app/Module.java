// Stand-in for the maker's library.
package com.lanretro.lib.app;

public interface Module {
    void init() throws Exception;

    void start();

    void shutdown();

    interface Consumer {}
}
