/*
 * Polls a properties page named by the failover_update_url launch property to decide whether this
 * app should move to another update server, and relaunches it there if so. getMyTargetURL reads
 * the page, maps each LEVEL_ALIAS key to a server URL that keeps this app's own update path, and
 * picks the server for this app's alias at the level named by use. doCheckNow asks the optional
 * listener for postponements, then relaunchToFailoverURL overrides update_url, forks a new copy
 * and exits the JVM. checkSetup runs one check at startup and may start a single daemon thread
 * that repeats the check every ten seconds using the static listener.
 */
package dortanix;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import dortanix.jwutils.JWSystem;
import dortanix.updater.JWLaunchProperties;

import utils.string.CharStack;

public class FailoverMonitor extends Thread {

    /**
     * Single monitor thread, assigned once by setup, so later setup calls do nothing.
     */
    static FailoverMonitor INSTANCE = null;
    /**
     * Listener used by the polling thread, read on every pass, so a setListener call takes effect
     * at the next check.
     */
    static FailoverListener listener = null;

    private URL url;

    private FailoverMonitor(URL url) {
        this.url = url;
        setDaemon(true);
    }
    

    /**
     * Index where the path begins: the position CharStack reports after popping up to three '/'
     * separators, past protocol and host. getFirst and getLast split the URL at this index.
     */
    private static int getPathIndex(String url) {
        CharStack cs = new CharStack(url);
        cs.popUntil('/', false); // protocol
        cs.popUntil('/', false); // host
        cs.popUntil('/', false); // --> path
        return cs.getIndex();
    }

    private static String getFirst(String url) {
        int index = getPathIndex(url);
        return url.substring(0, index);
    }

    private static String getLast(String url) {
        int index = getPathIndex(url);
        return url.substring(index);
    }

    /**
     * Builds a URL from next's scheme and host with old's path, adding a '/' between them when the
     * prefix lacks one, so a failover target keeps this app's update path.
     */
    public static String make(String old, String next) {
        String first = getFirst(next);
        if (!first.endsWith("/")) {
            first = first + "/";
        }
        return first + getLast(old);
    }

    /**
     * Runs one check against a local page with no listener; if a switch is needed, it relaunches
     * and exits.
     */
    public static void main(String[] args) throws Exception {
        doCheckNow( new URL("http://localhost:8401/shtarget.txt"), null);
    }

    /**
     * Returns null, after a log line, when the property is missing, blank or not a valid URL.
     */
    private static URL getCheckURL()
    {
        String check = JWLaunchProperties.getProperty("failover_update_url");
        if (check == null || check.trim().length() == 0)
        {
        	System.out.println("[HAF] No Failover Check URL specified");
        } else {
        	check = check.trim();
        	if (check.length()>0)
        	{
    	    	System.out.println("[HAF] Using Failover Check URL "+check);
    	    	try
    	    	{
	    	    	return new URL(check);
    	    	} catch (Exception x) 
    	    	{
    	    		System.out.println("[HAF] Unable to use Failover Check URL "+check+": "+x);
    	    	}
        	}
        }    	
    	return null;
    }

    
    /**
     * A needed switch relaunches and exits inside doCheckNow, so the lines after it run only when
     * no switch happens. The thread is set up with a null listener here, so a listener must be
     * assigned with setListener after this call.
     */
    public static void checkSetup(boolean startOngoing) {

    	URL url = getCheckURL();
		if (url!=null)
		{
			try
			{
				System.out.println("[HAF] Checking if immediate failover required...");
				doCheckNow(url, null);
				System.out.println("[HAF] Immediate failover not required, setting up ongoing checks");
		        if (startOngoing)
		        {
		        	setup(url, null);
		        }
			} catch (Exception e)
			{
			}
		}

    }
 
    /**
     * Forced lookup: returns this app's target at the required level even when the app is already
     * there. With no check URL, the failure in openConnection is caught and null is returned.
     */
    public static String checkTargetURL() {

    	URL url = getCheckURL();
		return getMyTargetURL(url,true);
		
    }
   
    
    /**
     * Returns the URL to switch to, or null when none applies or anything fails; with force false,
     * a required level equal to this app's level gives null.
     */
    private static String getMyTargetURL(URL url, boolean force)
    {
    	
    // open up the connection    	
        try {
        	URLConnection connection = url.openConnection();
        	// Caching is off so each poll reads the current page.
        	connection.setUseCaches(false);
            Properties props = new Properties();
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                props.load(in);
            }

            String myUpdateURL = JWSystem.getUpdateURL();
            String useLevel = "unknown";
            String myLevel = "unknown";
            String myAlias = "unknown";

            
            HashMap<String,HashMap<String,String>> levels = new HashMap<String,HashMap<String,String>>(); // level to a map of alias's to targets
            
            try {
            	
            	// A missing use entry throws NullPointerException here, which the handler below
            	// turns into a null result.
            	useLevel = props.getProperty("use").trim();
            	System.out.println("[HAF] Required: "+useLevel);
            	// loop through the properties, checking alias's for target
            	Object[] keys = props.keySet().toArray();
            	// Sorting fixes the key order; if several keys match this app's URL, the last one
            	// in that order sets myLevel and myAlias.
            	Arrays.sort(keys);
            	for (int i = 0; i < keys.length; i++){
            		String key = (String)keys[i];
            		// see if it's a "LEVEL_NAME" form
            		int index = key.indexOf('_');
            		if (index!=-1)
            		{
            			String curTarget = make(myUpdateURL, props.getProperty(key));
            			String curLevel = key.substring(0, index);
            			String curAlias = key.substring(index+1);
                        HashMap<String, String> level = levels.get(curLevel);
                        if (level == null)
                        {
                            level = new HashMap<String, String>();
                            levels.put(curLevel, level);
                        }
                        level.put(curAlias, curTarget);
            			// A match means this key describes the server the app uses now, which
            			// fixes its level and alias.
            			if (curTarget.equals(myUpdateURL))
            			{
            				myLevel = curLevel;
            				myAlias = curAlias;
            				System.out.println("[HAF] *** "+key+"="+curTarget+" ("+curAlias+"/"+curLevel+")");
            			} else {
            				System.out.println("[HAF] "+key+"="+curTarget+" ("+curAlias+"/"+curLevel+")");
            			}
            		}
            	}
            	
            	// compare required to current level
            	System.out.println("[HAF] Status: (alias:"+myAlias+") "+myLevel+" vs "+useLevel);
            	
            	String switchTo = null;
            	if (useLevel.equals(myLevel))
            	{
            		// same as target, do nothing 
            		if (!force)
            			return switchTo;
            	}

            	// Example: with use=backup and primary_eu matching this app, the result is the
            	// backup_eu target. An unknown use level makes levels.get return null and throws
            	// NullPointerException, while a level lacking this alias gives null.
            	switchTo = levels.get(useLevel).get(myAlias);
            	if (force)
            	{
            		System.out.println("[HAF] Target server change forced ("+myAlias+" : "+myUpdateURL+" -> "+switchTo+")");
            		return switchTo;
            	}
            	
            	System.out.println("[HAF] Target server changed ("+myAlias+" : "+myUpdateURL+" -> "+switchTo+")");
            	return switchTo;
            	            	        
            } catch (NullPointerException x)
            {
            	System.out.println("[HAF] Problem reading properties "+x);
            	x.printStackTrace();
            	return null; // something wrong with the properties we read, so don't continue
            } catch (Exception x)
            {
            	System.out.println("[HAF] Problem reading properties "+x);
            	return null; // something wrong with the properties we read, so don't continue
            }
        } catch (Exception x) {
        	x.printStackTrace();
        	return null;
        }
    }
    

    
    /**
     * With a null listener there is no confirmation step and the relaunch happens at once.
     */
    private static void doCheckNow(URL url, FailoverListener listener) {

    	String switchTo = getMyTargetURL(url, false);
		
		try
	    {
        	
			if (switchTo!=null)
			{
            	System.out.println("[HAF] Confirming with listener ("+switchTo+")...");
            	if (listener!=null)
            	{
	            	// A positive result means wait that many milliseconds and ask again; zero or
	            	// less goes ahead with the switch.
	            	long postpone = listener.mustFailoverTo(switchTo);
	            	while (postpone>0)
	            	{
	                	System.out.println("[HAF] Asked to postpone "+postpone+"ms");
	                	
	                	try
	                	{
	                		Thread.sleep(postpone);
	                	} catch (Exception e)
	                	{
	                	}
	                	
	            		postpone = listener.mustFailoverTo(switchTo);
	            	}
            	}

            	// On success this ends the JVM, so the method returns only if the relaunch throws.
            	relaunchToFailoverURL(switchTo, listener);
            	
            } else 	{
        		System.out.println("[HAF] Switch not required ("+switchTo+")");
            	return;
            }
	    	    	
        } catch (Exception x) 
        {
        	x.printStackTrace();
        }
		
    }
    
    
    public static void relaunchToFailoverURL(String switchTo, FailoverListener listener) throws Exception
    {
    	System.out.println("[HAF] Relaunching now");
    	
        // This is set before the listener call, so the listener runs with the new update_url
        // already in place.
        JWLaunchProperties.overrideProperty("update_url", switchTo);

        // ask listener
        if (listener!=null)
        {
        	System.out.println("[HAF] Preparing launch properties for relaunch.");
        	listener.prepareLaunchPropertiesForRelaunch();
        }

    	System.out.println("[HAF] Set my update URL to "+JWSystem.getUpdateURL());
    	
    	String appname = null;
    	try
    	{
    		// If the name lookup fails, null is passed to forkVirtualApp.
    		appname =JWSystem.getMyAppName();
    	} catch (Exception e)
    	{
    	}
    	JWSystem.forkVirtualApp(appname, null, null, false, true);
    	
    	System.out.println("[HAF] Exiting...");

    	// quit shortly, to allow time for launch to start
    	try
    	{
    		Thread.sleep(750);
    	} catch (Exception e)
    	{
    	}
    	
    	System.exit(0);
    }
    
    
    
    /**
     * Only the first call starts the thread and stores its listener; the listener is assigned
     * after start, so the first pass may still see the previous value.
     */
    private static void setup(URL checkPage, FailoverListener listener) {
        if (INSTANCE == null) {
            INSTANCE = new FailoverMonitor(checkPage);
            INSTANCE.start();
            FailoverMonitor.listener = listener;
        }
    }

    public static void setListener(FailoverListener listener) {
        FailoverMonitor.listener = listener;
    }

    public void run() {
        while (true) {
            // Loops until the JVM exits: the thread is a daemon and does not keep the app alive,
            // and a switch exits the JVM from inside this call.
            doCheckNow(this.url, listener);
            try {
                Thread.sleep(10000);
            } catch (Exception e) {
            }
        }


    }

}
