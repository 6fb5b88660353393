/*
 * Static helpers that log debug output and turn debug, analytics and widget lifecycle events into
 * JSON event objects for sending. The events are built on one background HandlerThread that starts
 * on first use. postEvent sends a whitelisted event at once through EventSender, or queues it in
 * EventQueue when the metric events type is "ALL". trackAnalytics keeps only enabled codes and
 * drops repeats using a process-wide key set, while trackWidgetLifecycle always queues its event.
 */
package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Models.QueuedEvent;
import so.plotline.insights.Network.EventSender;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventQueue;

public class DebugHelper {
    /**
     * Both fields are volatile so that other threads see the thread and handler that
     * startDebugThread sets.
     */
    public static volatile HandlerThread debugThread;
    public static volatile Handler debugHandler;

    //Map to handle unique logged events
    public static final ConcurrentHashMap<String, Boolean> loggedEventKeys = new ConcurrentHashMap<>();

    /**
     * Synchronized so that callers racing on first use create only one thread. A thread that has
     * died is replaced, and its handler is replaced with it.
     */
    public static synchronized void startDebugThread() {
        if (debugThread == null || !debugThread.isAlive()) {
            debugThread = new HandlerThread("DebugEventThread");
            debugThread.start();
            debugHandler = new Handler(debugThread.getLooper());
        }
    }

    /**
     * Only the four ids below count toward the key, so events that differ only in other props
     * share a key. For example, a code X with props {flowId:"f1", reason:"r"} gives "X:f1:::r",
     * and null props give "X::::".
     */
    public static String buildEventKey(AnalyticsCode code, Map<String, String> props) {
        StringBuilder sb = new StringBuilder(code.name());
        
        // Include all key analytics identifiers to prevent duplicate events
        String[] keyIds = {"flowId", "stepId", "studyId", "reason"};
        
        for (String id : keyIds) {
            String value = (props != null && props.get(id) != null) ? props.get(id) : "";
            sb.append(":").append(value);
        }
        
        return sb.toString();
    }

    /**
     * Returns true only for the caller that adds the key first, because putIfAbsent is atomic on
     * the ConcurrentHashMap.
     */
    public static boolean tryRegisterEventKey(String key) {
        // putIfAbsent returns null if the key was NOT present, 
        // and returns the OLD value if it WAS present.
        return loggedEventKeys.putIfAbsent(key, true) == null;
    }

    /**
     * Writes only when the shared instance enables debug, and prefixes the message with epoch
     * milliseconds.
     */
    public static void log(String msg) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            Log.d("Plotline", System.currentTimeMillis() + ", " + msg);
        }
    }

    /**
     * Writes the full stack trace as one log entry, but only when debug is enabled.
     */
    public static void logException(Exception e) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();

            Log.d("Plotline", System.currentTimeMillis() + ", " + sStackTrace);
        }
    }

    public static void logException(Throwable e) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();

            Log.d("Plotline", System.currentTimeMillis() + ", " + sStackTrace);
        }
    }

    /**
     * Calls startDebugThread first so that debugHandler is set before post. The props map is read
     * when the task runs on the debug thread, not when this method is called.
     */
    public static void postEvent(String eventName, String category, Map<String, ?> newProps) {
        startDebugThread();

        // Send event asynchronously
        debugHandler.post(() -> {
            try {
                JSONArray eventArr = new JSONArray();
                JSONObject eventObj = new JSONObject()
                        .put("eventName", eventName);

                JSONObject props = new JSONObject().put("category", category);
                if (newProps != null && !newProps.isEmpty()) {
                    for (String propKey : newProps.keySet()) {
                        Object propValue = newProps.get(propKey);
                        // Props with null values are left out, and a prop key of "category"
                        // replaces the category set just above.
                        if (propValue != null) {
                            props.put(propKey, propValue);
                        }
                    }
                }
                eventObj.put("properties", props);

                // A whitelisted name is sent at once as a one-element array. Otherwise the event
                // is queued only when the type is "ALL", and in every other case it is dropped.
                if (Plotline.getInstance().getMetricEvents().contains(eventName)) { // Whitelist events
                    eventArr.put(eventObj);
                    EventSender.sendEvents(eventArr, null);
                } else if (Plotline.getInstance().getMetricEventsType().equals("ALL")) {
                    EventQueue.enqueue(new QueuedEvent(eventObj));
                }
            } catch (Exception e) {
                logException(e);
            }
        });
    }

    public static void sendDebugEvent(DebugCode code, Map<String, String> props) {
        try {
            // The category is the code name, and the event is posted only when debug events are
            // enabled.
            if (Plotline.getInstance().getShouldEnableDebugEvents()) {
                postEvent("Plotline Debug Event", code.name(), props);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public static boolean isAnalyticsEnabled(AnalyticsCode analyticsCode) {
        try {
            return Plotline.getInstance().getEnabledAnalyticsCodes().contains(analyticsCode.name());
        } catch (Exception e) {
            // Any failure, such as a null code or null list, counts as disabled.
            return false;
        }
    }

    public static void trackAnalytics(AnalyticsCode code, Map<String, Object> props) {
        try {
            // Skip if event is not enabled
            if (!isAnalyticsEnabled(code)) {
                return;
            }
            
            // Check for duplicate
            Map<String, String> keyProps = new HashMap<>();
            // Values are turned into strings for the key, and null values are skipped, so they end
            // up as empty parts of the key.
            if (props != null) {
                for (String key : props.keySet()) {
                     Object value = props.get(key);
                    if (value != null) {
                        keyProps.put(key, value.toString());
                    }
                }
            }
            String eventKey = buildEventKey(code, keyProps);
            if (!tryRegisterEventKey(eventKey)) {
                // Skip duplicate event
                return;
            }
            
            // The original typed props are posted, not the string copies used to build the key.
            postEvent("Plotline Analytics Event", code.name(), props);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
 * Widget lifecycle tracking, active regardless of debug settings.
 */
    public static void trackWidgetLifecycle(AnalyticsCode code, Map<String, Object> additionalData) {
        try {
            // The data is copied on the caller's thread, so the task works from this snapshot. The
            // three puts below come after putAll, so they replace any matching keys in
            // additionalData.
            Map<String, Object> eventData = new HashMap<>();
            if (additionalData != null) {
                eventData.putAll(additionalData);
            }
            eventData.put("timestamp", System.currentTimeMillis());
            // Records the caller's thread, because this value is read before the task moves to the
            // debug thread.
            eventData.put("thread", Thread.currentThread().getName());
            eventData.put("analyticsCode", code.name());
            
            // Ensure the event is always sent regardless of debug settings
            startDebugThread();
            // No enabled check, dedup or whitelist applies here.
            debugHandler.post(() -> {
                try {
                    JSONObject eventObj = new JSONObject()
                            .put("eventName", "Plotline Widget Lifecycle");

                    JSONObject props = new JSONObject().put("category", "EXAMPLECO_WIDGET_LOGS");
                    for (String key : eventData.keySet()) {
                        Object value = eventData.get(key);
                        if (value != null) {
                            props.put(key, value);
                        }
                    }
                    eventObj.put("properties", props);

                    // Always queue widget lifecycle events
                    EventQueue.enqueue(new QueuedEvent(eventObj));
                    
                } catch (Exception e) {
                    logException(e);
                }
            });
            
            // Also log locally for debugging
            log("WIDGET_LIFECYCLE: " + code.name() + " | " + eventData.toString());
            
        } catch (Exception e) {
            logException(e);
        }
    }
}
