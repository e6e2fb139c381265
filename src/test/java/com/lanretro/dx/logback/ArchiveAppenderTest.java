/*
 * Drives ArchiveAppender through a real Logback context built from XML and checks the UTC day
 * files it leaves in a JUnit temporary directory. Each test calls configure first, which resets
 * the shared context and clears its status list, so appenders and statuses from earlier tests
 * don't leak in. Records are read back as JSON lines from today's .json and .idx files. Start
 * errors and warnings are checked through the status manager.
 */
package com.lanretro.dx.logback;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.*;

class ArchiveAppenderTest {
    private static final ObjectMapper json = new ObjectMapper();
    /**
     * The cast needs Logback bound as the SLF4J backend; LoggerFactory hands every test the same
     * context.
     */
    private final LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
    private final Logger log = LoggerFactory.getLogger("app");

    @TempDir
    Path dir;

    // Configures and starts the context as an application does: ArchiveAppender A, in dir unless
    // settings is null.
    private void configure(String settings) throws Exception {
        // Reset detaches the previous appender A; clearing statuses lets status() see only this
        // run's messages.
        context.reset();
        context.getStatusManager().clear();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        // With settings null no directory element is written at all, which is how the
        // missing-directory error is provoked; otherwise settings follow the directory element.
        configurator.doConfigure(new ByteArrayInputStream(("<configuration><appender name='A' "
            + "class='com.lanretro.dx.logback.ArchiveAppender'>"
            + (settings == null ? "" : "<directory>" + dir + "</directory>" + settings)
            + "</appender><root level='INFO'><appender-ref ref='A'/></root></configuration>").getBytes()));
        context.start();
    }

    /**
     * For example, day(2, ".json") names the file for the UTC date two days before today.
     */
    private Path day(int ago, String ext) {
        return dir.resolve(LocalDate.now(ZoneOffset.UTC).minusDays(ago) + ext);
    }

    private List<Map<String, Object>> lines(String ext) throws Exception {
        // Parses the file as a run of JSON objects, one per line, into maps in file order.
        return json.readerFor(Map.class).<Map<String, Object>>readValues(day(0, ext).toFile()).readAll();
    }

    private Map<String, Object> record(String message) throws Exception {
        // Gives null when no record has that message, which assertNotNull then catches.
        return lines(".json").stream().filter(r -> message.equals(r.get("message"))).findFirst().orElse(null);
    }

    /**
     * Level and text must match exactly, so rewording a status message in the appender breaks
     * these checks.
     */
    private boolean status(int level, String message) {
        return context.getStatusManager().getCopyOfStatusList().stream()
            .anyMatch(s -> s.getLevel() == level && s.getMessage().equals(message));
    }

    private boolean started() {
        return context.getLogger("ROOT").getAppender("A").isStarted();
    }

    // Waits for the heartbeat to flush text into the data file.
    private void awaitFlushed(String text) throws Exception {
        // Polls every 100 ms for up to 8 seconds; readString throws if the data file doesn't exist
        // yet.
        for(long end = System.currentTimeMillis() + 8000; !Files.readString(day(0, ".json")).contains(text); ) {
            assertTrue(System.currentTimeMillis() < end, text + " not flushed");
            Thread.sleep(100);
        }
    }

    @AfterEach
    void stop() {
        context.stop();
    }

    @Test
    void neverBlockOffersSoAnInterruptedLoggerStillArchives() throws Exception {
        configure("<neverBlock>true</neverBlock>");
        // With the flag set before logging, the record must still be archived and the flag must
        // survive; Thread.interrupted() checks that and clears it again.
        Thread.currentThread().interrupt();
        log.info("offered");
        assertTrue(Thread.interrupted());
        context.stop();
        assertNotNull(record("offered"));
    }

    @Test
    void startFailuresLeaveTheAppenderStopped() throws Exception {
        configure(null);
        assertTrue(status(Status.ERROR, "Missing archive directory"));
        assertFalse(started());
        // A regular file given as the directory must make init fail and also leave the appender
        // stopped.
        configure("<directory>" + Files.createFile(dir.resolve("file")) + "</directory>");
        assertTrue(status(Status.ERROR, "Archive init failed."));
        assertFalse(started());
    }

    @Test
    void heartbeatFlushesWhileRunning() throws Exception {
        configure("");
        log.info("beat");
        awaitFlushed("beat");
    }

    @Test
    void purgesByAgeThenBySize() throws Exception {
        // Days 4 and 3 get 1-byte files, days 2 and 1 get 700,000 bytes each, 1,400,000 bytes
        // together.
        for(int ago = 4; ago > 0; ago--)
            Files.write(day(ago, ".json"), new byte[ago < 3 ? 700_000 : 1]);
        configure("<retention>3</retention>");
        context.stop();
        // Under a 3-day retention day 4 is dropped while day 3, on the boundary, is kept.
        assertFalse(Files.exists(day(4, ".json")));
        assertTrue(Files.exists(day(3, ".json")));
        configure("<retention>3</retention><maxSize>1</maxSize>");
        context.stop();
        // The size limit is expected to remove day 3 and then day 2, oldest first, leaving day 1
        // and today's pair, which exists although nothing was logged.
        assertEquals(Set.of(day(1, ".json"), day(0, ".json"), day(0, ".idx")), Files.list(dir).collect(Collectors.toSet()));
    }

    @Test
    void archivesEventFieldsAndIndexThenStopEndsTheModule() throws Exception {
        configure("<indexed>feature_name,category_id</indexed>");
        log.info("i");
        // category_id comes only from the MDC, so only the w event's index entry carries it.
        MDC.put("category_id", "3");
        log.warn("w");
        MDC.clear();
        log.error("e", new IllegalStateException("boom"));
        context.stop();
        // The appender's thread is named after the appender, A, and none may remain after stop.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("A")));

        Map<String, Object> w = record("w"), e = record("e");
        assertEquals(List.of(1, 2, 4), List.of(record("i").get("severity_id"), w.get("severity_id"), e.get("severity_id")));
        assertEquals("app", w.get("feature_name"));
        assertTrue(((String)e.get("exception")).contains("IllegalStateException: boom"));
        assertFalse(w.containsKey("exception"));

        Map<String, Object> entry = lines(".idx").get(1);
        assertEquals(Map.of("offset", entry.get("offset"), "feature_name", "app", "category_id", "3"), entry);
        // Parsing the first JSON value from that offset must give back exactly the w record.
        String data = Files.readString(day(0, ".json")).substring((Integer)entry.get("offset"));
        assertEquals(w, json.readValue(data, Map.class));
    }

    @Test
    void serverArchivesJsonObjectsAndSkipsTheRest() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // Binding port 0 and closing again yields a free port for the appender's UDP server.
        try(DatagramSocket free = new DatagramSocket(0, loopback)) {
            port = free.getLocalPort();
        }
        configure("<port>" + port + "</port>");
        try(DatagramSocket socket = new DatagramSocket()) {
            // "{bad" is not valid JSON and "[1]" is valid but not an object; only the two objects
            // may become records of their own.
            for(String d : List.of("{\"n\":1}", "{bad", "[1]", "{\"n\":2}"))
                socket.send(new DatagramPacket(d.getBytes(), d.length(), loopback, port));
        }
        awaitFlushed("\"n\":2");
        // stop runs on another thread and must return within 3 seconds, so the server must not
        // stay stuck in its receive.
        assertTimeoutPreemptively(Duration.ofSeconds(3), context::stop);
        // Binding the same port again succeeds only if stop released the server's socket.
        new DatagramSocket(port, loopback).close();

        List<Map<String, Object>> records = lines(".json");
        assertEquals(List.of(Map.of("n", 1), Map.of("n", 2)),
            records.stream().filter(r -> !r.containsKey("message")).collect(Collectors.toList()));
        assertTrue(records.stream().anyMatch(r -> String.valueOf(r.get("message")).startsWith("Invalid JSON message: {bad")));
    }

    @Test
    void portInUseWarnsAndStillArchives() throws Exception {
        try(DatagramSocket taken = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The port stays bound through configure, so the appender's bind fails; it must warn
            // and keep archiving.
            configure("<port>" + taken.getLocalPort() + "</port>");
            assertTrue(status(Status.WARN, "Unable to create the UDP Server."));
            log.info("still archived");
            context.stop();
        }
        assertNotNull(record("still archived"));
    }
}
