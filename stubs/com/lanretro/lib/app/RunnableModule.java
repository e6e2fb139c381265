// Stand-in for the maker's library: a module that runs on its own daemon thread.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;

public abstract class RunnableModule implements Module {
    protected final String name;
    private Thread thread;

    public RunnableModule(Settings config) {
        name = (String)config.get("name", getClass().getSimpleName());
    }

    public void init() throws Exception {}

    public void start() {
        thread = new Thread(() -> {
            started();
            try {
                run(Thread.currentThread());
            } catch(InterruptedException e) {
                // Interruption ends the module.
            } finally {
                terminated();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    public void shutdown() {
        thread.interrupt();
        try {
            thread.join(1000);
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected void started() {}

    protected void terminated() {}

    protected abstract void run(Thread self) throws InterruptedException;
}
