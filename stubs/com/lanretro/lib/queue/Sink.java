// Stand-in for the maker's library.
package com.lanretro.lib.queue;

public interface Sink<T> {
    void put(T t) throws InterruptedException;

    static <T> Sink<T> nullSink() {
        return t -> {};
    }
}
