package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * An event waiting in EventQueue for the next batch.
 */
public class QueuedEvent {
    private final JSONObject event;

    public QueuedEvent(JSONObject event) {
        this.event = event;
    }

    public JSONObject getEvent() {
        return event;
    }
}
