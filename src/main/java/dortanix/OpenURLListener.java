/*
 * Takes open-URL events and hands each URL to a newly started OpenURLThread.
 */
package dortanix;

import dortanix.hidden.events.JWOSXEventListener;

class OpenURLListener implements JWOSXEventListener {

    public void openURL(String url) {
        OpenURLThread t = new OpenURLThread(this, url);
        t.start();
    }

}
