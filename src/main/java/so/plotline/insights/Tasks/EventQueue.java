package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.QueuedEvent;
import so.plotline.insights.Network.EventSender;

/**
 * Holds queued events in memory and sends all of them as one batch, a short time after the first
 * of them arrives.
 */
public class EventQueue {
    public static final long FLUSH_DELAY_MS = 5000;

    private static final List<QueuedEvent> queue = new ArrayList<>();

    public static void enqueue(QueuedEvent event) {
        synchronized (queue) {
            queue.add(event);
            // The first event of a batch posts its flush; later ones ride along
            if (queue.size() == 1) {
                DebugHelper.startDebugThread();
                DebugHelper.debugHandler.postDelayed(EventQueue::flush, FLUSH_DELAY_MS);
            }
        }
    }

    private static void flush() {
        List<QueuedEvent> batch;
        synchronized (queue) {
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        JSONArray events = new JSONArray();
        for (QueuedEvent event : batch) {
            events.put(event.getEvent());
        }
        EventSender.sendEvents(events, batch);
    }
}
