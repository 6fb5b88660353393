package so.plotline.insights.Helpers;

/**
 * What trackAnalytics and trackWidgetLifecycle report; enabled by name in the settings.
 */
public enum AnalyticsCode {
    FLOW_STARTED,
    STEP_VIEWED,
    STUDY_COMPLETED,
    WIDGET_SHOWN,
    WIDGET_DISMISSED
}
