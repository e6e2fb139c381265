/*
 * Converts each Logback event into a field map for the subclass's append(Map), which decides where
 * it goes. Device name and address come from one InetAddress resolved when the class loads, and
 * every event shares it.
 */
package com.lanretro.dx.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.AppenderBase;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

// Turns each log event into a map of fields: the MDC entries, then the event's own.
public abstract class IcdxAppender extends AppenderBase<ILoggingEvent>
{
    private static final InetAddress host = localHost();

    private static InetAddress localHost()
    {
        try {
            return InetAddress.getLocalHost();

        } catch(UnknownHostException e) {
            // An unresolvable host name falls back to the loopback address instead of failing
            // class loading.
            return InetAddress.getLoopbackAddress();
        }
    }

    @Override
    protected void append(ILoggingEvent event)
    {
        // Event fields are put after the MDC copy, so an MDC key such as message is overwritten by
        // the event's own value.
        Map<String, Object> data = new HashMap<>(event.getMDCPropertyMap());
        int level = event.getLevel().toInt();
        data.put("time", event.getTimeStamp());
        // ERROR and above give 4, WARN gives 2, and INFO, DEBUG and TRACE all give 1.
        data.put("severity_id", level >= Level.ERROR_INT ? 4 : level >= Level.WARN_INT ? 2 : 1);
        data.put("feature_name", event.getLoggerName());
        data.put("device_name", host.getHostName());
        data.put("device_ip", host.getHostAddress());
        data.put("thread", event.getThreadName());
        data.put("message", event.getFormattedMessage());
        if(event.getThrowableProxy() != null)
            data.put("exception", ThrowableProxyUtil.asString(event.getThrowableProxy()));
        append(data);
    }

    protected abstract void append(Map<String, Object> data);
}
