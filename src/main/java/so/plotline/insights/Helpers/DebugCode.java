package so.plotline.insights.Helpers;

/**
 * Failures of the SDK that sendDebugEvent reports.
 */
public enum DebugCode {
    EVENT_SEND_FAILED,
    CONFIG_FETCH_FAILED,
    WIDGET_RENDER_FAILED
}
