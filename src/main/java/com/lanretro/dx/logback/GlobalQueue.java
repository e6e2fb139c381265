/*
 * Holds the single bounded queue, sized 1024, that links the appender and the UDP server to the
 * archive module. put can wait and throws InterruptedException, while offer is the non-waiting
 * path.
 */
package com.lanretro.dx.logback;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.queue.BlockingQueue;
import com.lanretro.lib.queue.Queue;

final class GlobalQueue {

    private static final int DefaultQueueSize = 1024;

    static final Queue<Message> queue = new BlockingQueue<>("archive-queue", DefaultQueueSize);

    private GlobalQueue() {
    }

    static void put(Message msg) throws InterruptedException {
        queue.put(msg);
    }

    static void offer(Message msg) {
        queue.offer(msg);
    }
}
