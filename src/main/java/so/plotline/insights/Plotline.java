/*
 * Holds the SDK's settings in one shared instance: the app writes them through the setters and
 * other threads read them through the getters. Each field is volatile, so a write to any one field
 * is seen by the next read on any thread, but settings changed one after another are not updated
 * together as a unit.
 */
package so.plotline.insights;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's settings, one instance that the app sets and DebugHelper's thread reads.
 */
public class Plotline {
    /**
     * Created when the class loads, so getInstance never returns null and needs no lock.
     */
    private static final Plotline instance = new Plotline();

    private volatile boolean shouldEnableDebug;
    private volatile boolean shouldEnableDebugEvents;
    /**
     * The setter stores the caller's list itself; volatile covers only the reference, not later
     * changes made inside that list.
     */
    private volatile List<String> metricEvents = new ArrayList<>();
    // "ALL" queues the other events; any other type drops them
    private volatile String metricEventsType = "";
    /**
     * Holds AnalyticsCode names as strings, such as "FLOW_STARTED"; DebugHelperTest shows that
     * codes missing from this list are not posted.
     */
    private volatile List<String> enabledAnalyticsCodes = new ArrayList<>();

    public static Plotline getInstance() {
        return instance;
    }

    public boolean getShouldEnableDebug() {
        return shouldEnableDebug;
    }

    public void setShouldEnableDebug(boolean shouldEnableDebug) {
        this.shouldEnableDebug = shouldEnableDebug;
    }

    public boolean getShouldEnableDebugEvents() {
        return shouldEnableDebugEvents;
    }

    public void setShouldEnableDebugEvents(boolean shouldEnableDebugEvents) {
        this.shouldEnableDebugEvents = shouldEnableDebugEvents;
    }

    public List<String> getMetricEvents() {
        return metricEvents;
    }

    public void setMetricEvents(List<String> metricEvents) {
        this.metricEvents = metricEvents;
    }

    public String getMetricEventsType() {
        return metricEventsType;
    }

    public void setMetricEventsType(String metricEventsType) {
        this.metricEventsType = metricEventsType;
    }

    public List<String> getEnabledAnalyticsCodes() {
        return enabledAnalyticsCodes;
    }

    public void setEnabledAnalyticsCodes(List<String> enabledAnalyticsCodes) {
        this.enabledAnalyticsCodes = enabledAnalyticsCodes;
    }
}
