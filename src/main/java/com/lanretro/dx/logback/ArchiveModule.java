/*
 * Consumes the shared message queue on its own thread and writes each message to an ArchiveWriter,
 * stamped with the current time and optionally flattened. A single-thread scheduler offers a
 * HeartbeatMessage every few seconds, so the writer is flushed even when no events arrive.
 * Message.Shutdown or an interrupt ends the loop. The lifecycle hooks run in order: init opens the
 * archive and writer, started begins the archive monitor, and terminated stops the monitor and
 * closes the writer. shutdown uses the executor that start creates, so start must run first.
 */
package com.lanretro.dx.logback;

import com.lanretro.archive.Archive;
import com.lanretro.archive.ArchiveWriter;
import com.lanretro.lib.app.Module;
import com.lanretro.lib.app.RunnableModule;
import com.lanretro.lib.msg.HeartbeatMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ArchiveModule extends RunnableModule implements Module.Consumer
{
    private static final Logger logger = LoggerFactory.getLogger(ArchiveModule.class);

    private ScheduledExecutorService executor;
    /**
     * Seconds. The first heartbeat comes 5 s after start, then one every 5 s.
     */
    private static final int interval = 5;

    private final Queue<Message> queue;
    private final Archive archive;
    private final ArchiveWriter writer;
    private final boolean flatten;

    ArchiveModule(Settings config, Queue<Message> queue)
    {
        super(config);

        this.queue = queue;
        // Receives the whole settings map, including name, home, purge_after, max_archive_size and
        // indexed_fields.
        this.archive = Archive.configure(config.toMap());

        if(logger.isInfoEnabled())
            logger.info("using directory: {}", archive);
        
        this.writer = new ArchiveWriter(archive);
        // Defaults to false. ArchiveAppender puts no flatten key, so its maps are written as they
        // are.
        this.flatten = (Boolean)config.get("flatten", false);
    }

    @Override
    public void init() throws Exception
    {
        super.init();
        try {
            this.archive.init();
            // The writer is initialised after the archive it was built on.
            this.writer.init();

        } catch(IOException e) {
            logger.error("failed to create archive: {}", this.archive, e);
            // Rethrown so ArchiveAppender reports the failure and does not start.
            throw e;
        }
    }

    @Override
    public void shutdown()
    {
        executor.shutdown();
        super.shutdown();
    }

    @Override
    protected void started()
    {
        super.started();
        // The monitor runs only from this hook until terminated stops it.
        this.archive.startMonitor();
    }

    @Override
    public void start()
    {
        super.start();
        executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Heartbeat"));
        executor.scheduleAtFixedRate(() -> queue.offer(new HeartbeatMessage()), interval, interval, TimeUnit.SECONDS);
    }
    
    @Override
    protected void terminated()
    {
        this.archive.stopMonitor();
        try {
            // Closed after the monitor stops. A close failure is logged but does not prevent
            // super.terminated.
            this.writer.close();

        } catch(IOException e) {
            logger.warn("failed to close archive: {}", this.archive, e);
        }

        super.terminated();
    }

    protected final void run(Thread thread)
    {
        Message msg;

        while(true)
        {
            try {
                msg = queue.get();

                if (msg instanceof HeartbeatMessage) {
                    // Heartbeats carry no data and only trigger a flush at the current time.
                    writer.flush(System.currentTimeMillis());

                } else if (msg == Message.Shutdown) {
                    logger.warn("Shutdown archive: {}", archive);
                    return;
    
                } else {
                    writer.write(System.currentTimeMillis(), transform(msg.toMap()));
                }

            } catch(IOException e) {
                // Wrapped in an Error, which escapes the catch-all below and ends the thread
                // instead of skipping the message.
                throw new Error("Archive '" + archive + "' write failure", e);

            } catch(InterruptedException e) {
                // Interruption ends the writer loop like a shutdown message
                logger.warn("Shutdown archive: {}", archive);
                return;

            } catch(Exception e) {
                // Any other failure loses only this message, and the loop continues.
                logger.warn("failed to write to archive: {}", archive, e);
            }
        }
    }

    private Map<String, Object> transform(Map<String, Object> map)
    {
        return (flatten) ? Maps.flatten(map) : map;
    }
}
