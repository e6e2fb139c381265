// Stand-in for the maker's library: a bounded queue.
package com.lanretro.lib.queue;

import java.util.concurrent.ArrayBlockingQueue;

public class BlockingQueue<T> extends ArrayBlockingQueue<T> implements Queue<T> {
    public BlockingQueue(String name, int capacity) {
        super(capacity);
    }

    // Hands out what is queued before it answers an interrupt.
    public T get() throws InterruptedException {
        T t = poll();
        return t != null ? t : take();
    }
}
