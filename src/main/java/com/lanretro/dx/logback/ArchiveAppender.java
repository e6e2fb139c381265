/*
 * Runs as a logging appender that feeds an on-disk archive instead of formatting text. Its setters
 * collect the archive settings. start turns them into one settings object and builds, initialises
 * and starts an ArchiveModule that drains the shared GlobalQueue. When a port is set, it also
 * starts a loopback UDP server that feeds the same queue. append wraps each event map in a message
 * and queues it, and the archive thread writes it.
 */
package com.lanretro.dx.logback;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleMutableSettings;
import com.lanretro.lib.util.Strings;

import java.net.InetAddress;
import java.util.Map;

public class ArchiveAppender extends IcdxAppender
{
    // The archive directory.
    private String directory;
    /**
     * False by default, so append waits for queue space rather than taking the non-waiting path.
     */
    private boolean neverBlock = false;

    public void setNeverBlock(boolean b)
    {
        neverBlock = b;
    }

    public void setDirectory(String directory)
    {
        // A null value keeps the previous setting. Surrounding spaces are trimmed, so a blank
        // value becomes empty and start rejects it.
        if(directory != null)
            this.directory = directory.trim();
    }

    // The archive indexed fields
    private String indexed = "category_id,type_id,id,event_id,severity_id,device_name,device_ip,product_name,product_ver,feature_name,feature_type,feature_uid,feature_ver";

    public void setIndexed(String indexed)
    {
        if(indexed != null)
            this.indexed = indexed.trim();
    }

    // The archive retention policy
    private int retention = 7;

    public void setRetention(int days)
    {
        // No range check: the value goes to the archive as purge_after.
        retention = days;
    }

    /**
     * Left at 0 unless set, and passed as max_archive_size.
     */
    private int maxSize;

    public void setMaxSize(int maxSize)
    {
        this.maxSize = maxSize;
    }

    /**
     * 0 by default, so no UDP server starts unless a positive port is configured.
     */
    private int port;

    public void setPort(int port)
    {
        this.port = port;
    }

    private ArchiveModule archive;
    private NetworkServer server;

    @Override
    public void start()
    {
        // Guards against building a second archive module over the same queue.
        if(isStarted())
            return;

        // Without a directory the appender logs an error and stays stopped.
        if(Strings.isEmpty(directory)) {
            addError("Missing archive directory");
            return;
        }
        
        try {
            // These keys become the map that Archive.configure reads in ArchiveModule.
            Settings config = new SimpleMutableSettings()
                .put("name", getName())
                .put("home", directory)
                .put("purge_after", retention)
                .put("max_archive_size", maxSize)
                .put("indexed_fields", indexed);

            addInfo("Starting archive module: " + directory);
            
            archive = new ArchiveModule(config, GlobalQueue.queue);
            archive.init();
            archive.start();
            // super.start runs only after the module is running, so a failed init leaves the
            // appender stopped and stop then does nothing.
            super.start();

        } catch(Exception e) {
            addError("Archive init failed.", e);
            return;
        }

        // A server failure is only a warning. The archive keeps running and takes events through
        // append alone.
        if (port > 0) {
            try {
                addInfo(String.format("Starting network server - listening on %s:%d", 
                    InetAddress.getLoopbackAddress(), port));

                    server = new NetworkServer(new SimpleMutableSettings()
                    .put("name", "UDP Server").put("port", port), GlobalQueue.queue);
                server.init();
                server.start();

            } catch(Exception e) {
                addWarn("Unable to create the UDP Server.", e);
            }
        }
    }

    @Override
    public void stop()
    {
        if(isStarted()) {
            // Producers are stopped before the archive module, which is the queue's consumer.
            super.stop();
            if(server != null)
                server.shutdown();

            archive.shutdown();
        }
    }

    protected void append(Map<String, Object> data)
    {
        try {
            Message msg = new SimpleMessage(data);
            if (neverBlock) {
                // offer is used when neverBlock is set, and put is used otherwise.
                GlobalQueue.offer(msg);
    
            } else {
                GlobalQueue.put(msg);
            }

        } catch(InterruptedException e) {
            // The event is not queued. The interrupt flag is restored so the logging thread still
            // sees it.
            Thread.currentThread().interrupt();
        } 
    }
}
