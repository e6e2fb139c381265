/*
 * Listens for UDP datagrams on the loopback address and turns each one into a message for its
 * sink, which is the shared archive queue. Each datagram must hold a JSON object. Invalid JSON is
 * logged as a warning, and valid JSON that is not an object is logged only at debug level. Either
 * way it is dropped and the loop continues. shutdown closes the socket to unblock receive. A
 * receive error on an open socket sends a shutdown message downstream and requests an abnormal
 * exit.
 */
package com.lanretro.dx.logback;

import com.lanretro.lib.app.ProducerModule;
import com.lanretro.lib.app.RunnableModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.queue.Sink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NetworkServer extends ProducerModule {

    private static final Logger logger = LoggerFactory.getLogger(RunnableModule.class);

    private final DatagramSocket socket;

    NetworkServer(Settings config, Sink<Message> sink) throws SocketException
    {
        super(config, sink);
        // The socket binds in the constructor, so a busy port surfaces as SocketException to
        // ArchiveAppender's warning. Without a port setting it falls back to 9000.
        this.socket = new DatagramSocket((Integer)config.get("port", 9000), InetAddress.getLoopbackAddress());

        logger.info("New UDP server using port: {}", this.socket.getLocalPort());
    }

    @SuppressWarnings("unchecked")
    protected void run(Thread self) throws InterruptedException 
    {
        // 65536 bytes exceeds the largest UDP payload, 65507, so no datagram is truncated.
        byte[] buf = new byte[65536];

        while(!self.isInterrupted()) {
            // A fresh packet each pass resets the length to the full buffer, because receive
            // shrinks it to the last datagram's size.
            DatagramPacket packet = new DatagramPacket(buf, 0, buf.length);

            try {
                this.socket.receive(packet);
                // A top-level JSON array or scalar parses fine but fails this cast, which the
                // ClassCastException branch catches.
                put(new SimpleMessage((Map<String, Object>)JsonParser.to(packet.getData(), packet.getOffset(), packet.getLength())));

            } catch(JsonParseException e) {
                logger.warn("Invalid JSON message: {}", new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8), e);

            } catch(ClassCastException e) {
                if(logger.isDebugEnabled()) {
                    logger.debug("Unexpected JSON (not a JSON Object): {}", 
                        new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8), e);
                }

            } catch(IOException e) {
                // A closed socket means shutdown was called, so the thread ends quietly.
                if(socket.isClosed()) return;
                logger.error("Server receive failure", e);
                sendShutdownMessage(getSink(name).orElse(Sink.nullSink()));
                initiateAbnormalExit("Server failure: %s", e.getMessage());
            }
        }
    }

    public void shutdown()
    {
        // Closing first makes the blocked receive throw, and run treats that as a normal exit.
        socket.close();
        super.shutdown();
    }
}
