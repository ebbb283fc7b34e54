/*
 * Acts as the single shared receiver for URL-open requests. Requests that arrive before a listener
 * is registered are kept in a FixedSizeLinkedList built with size 10. They are replayed to the
 * listener once it is set, or popped one at a time by getRequestedURL. One lock on that list
 * serializes queuing, replay and polling.
 */
package dortanix.hidden.events;

import utils.progtools.collections.FixedSizeLinkedList;

public class JWMacOSEventManager implements JWOSXEventListener {
    public static final JWMacOSEventManager INSTANCE = new JWMacOSEventManager();
    private FixedSizeLinkedList<String> urlRequestList = new FixedSizeLinkedList<String>(10);
    private JWOSXEventListener urlHandler = null;
    private JWMacOSEventManager() {}
    public void openURL(String url) {
        // A null URL is dropped before logging or queuing.
        if (url == null) return;
        System.out.println("[DortaNix] Received URL request: " + url + " to " + this);
        synchronized (urlRequestList) {
            // Queue requests until a handler is registered
            if (urlHandler == null) {
                System.out.println("[DortaNix] No handler specified. Adding to list [" + urlRequestList.size() + "]");
                urlRequestList.put(url);
            } else {
                System.out.println("[DortaNix] Notifying handler " + urlHandler);
                urlHandler.openURL(url);
            }
        }
    }
    /**
     * Replaces any earlier listener and hands it every queued URL while holding the lock, so a
     * concurrent openURL cannot interleave with the replay.
     */
    public void setOSXEventListener(JWOSXEventListener listener) {
        System.out.println("[DortaNix] Setting OSX Event Listener: " + listener);
        synchronized (urlRequestList) {
            this.urlHandler = listener;
            while (!urlRequestList.isEmpty()) {
                urlHandler.openURL(urlRequestList.pop());
            }
        }
    }
    /**
     * Lets a caller poll queued URLs without registering a listener. Returns null when nothing is
     * queued.
     */
    public String getRequestedURL() {
        synchronized (urlRequestList) {
            if (urlRequestList.size() > 0) {
                return urlRequestList.pop();
            } else {
                return null;
            }
        }
    }
}
