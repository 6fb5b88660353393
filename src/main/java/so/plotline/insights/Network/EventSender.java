package so.plotline.insights.Network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.QueuedEvent;
import so.plotline.insights.Tasks.EventQueue;

/**
 * Sends batches of events to the events service.
 */
public class EventSender {
    // The events service's address; the app sets it
    public static String eventsUrl;

    /**
     * POSTs the batch synchronously, on the caller's thread. On failure the queued events that it
     * carries go back into EventQueue.
     */
    public static void sendEvents(JSONArray events, List<QueuedEvent> queuedEvents) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(eventsUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(events.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Events service answered " + status);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            if (queuedEvents != null) {
                for (QueuedEvent event : queuedEvents) {
                    EventQueue.enqueue(event);
                }
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
