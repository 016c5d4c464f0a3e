package net.elrorix.android.analytics;

/**
 * Contract for an analytics back end. An implementation decides which calls it acts on and may
 * leave any of them as a no-op.
 */
public interface Tracker {

    /**
     * Page tracking
     * 
     * @param tag page name
     * @param title page title
     */
    public void track(String tag, String title);

    /**
     * Event/Action tracking
     * 
     * @param tag
     * @param title
     * @param category
     * @param action
     */
    public void trackEvent(String tag, String title, String category, String action);

    /**
     * Event/Action tracking, with label and value
     * 
     * @param tag
     * @param title
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public void trackEvent(String tag, String title, String category, String action, String label, int value);

    /**
     * Install tracking
     * 
     * @param source
     * @param medium
     * @param campaign
     * @param keywords
     */
    public void trackInstall(String source, String medium, String campaign, String keywords);
    
    public void start(android.content.Context context);
    
    public void stop();
}
