// Stand-in for the maker's library: a module that puts messages into a sink.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

import java.util.Optional;

import org.slf4j.LoggerFactory;

public abstract class ProducerModule extends RunnableModule {
    private final Sink<Message> sink;

    public ProducerModule(Settings config, Sink<Message> sink) {
        super(config);
        this.sink = sink;
    }

    protected void put(Message msg) throws InterruptedException {
        sink.put(msg);
    }

    // A producer here has one sink, whatever the name.
    protected Optional<Sink<Message>> getSink(String name) {
        return Optional.ofNullable(sink);
    }

    protected void sendShutdownMessage(Sink<Message> sink) throws InterruptedException {
        sink.put(Message.Shutdown);
    }

    protected void initiateAbnormalExit(String format, Object... args) {
        LoggerFactory.getLogger(getClass()).error(String.format(format, args));
        System.exit(1);
    }
}
