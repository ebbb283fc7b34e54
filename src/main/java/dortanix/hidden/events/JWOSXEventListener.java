/*
 * Callback that receives a URL the application is asked to open.
 */
package dortanix.hidden.events;

public interface JWOSXEventListener {
    public void openURL(String url);
}
