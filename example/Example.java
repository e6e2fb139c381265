import ch.qos.logback.classic.LoggerContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Logs each line of standard input, then stops Logback so that the archive is written and closed.
public class Example {
    public static void main(String[] args) {
        Logger log = LoggerFactory.getLogger(Example.class);
        new BufferedReader(new InputStreamReader(System.in)).lines().forEach(log::info);
        ((LoggerContext)LoggerFactory.getILoggerFactory()).stop();
    }
}
