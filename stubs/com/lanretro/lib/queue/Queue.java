// Stand-in for the maker's library.
package com.lanretro.lib.queue;

public interface Queue<T> extends Sink<T> {
    T get() throws InterruptedException;

    boolean offer(T t);
}
