package dortanix.appletwrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dortanix.InsideApplet;
import dortanix.allplatformwrapper.APWrapperListener;
import dortanix.allplatformwrapper.AllPlatformWrapper;
import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWWindowsOS;

import utils.ostools.SaveDir;
import utils.progtools.URIUtil;
import utils.stream.StreamPiper;
import utils.stream.StreamUtils;
import utils.string.Base64;
import utils.swing.images.ImageHelper;

public class JWAppletWrapper extends JApplet implements APWrapperListener{

	boolean loaded = false;
	boolean stopped = false;
	
	String updateURL;
	
	File master;
	
	AllPlatformWrapper apw;
	
	String gu_version;
	
	public JWAppletWrapper(){
		System.out.println("[JWAppletWrapper] New JWAppletWrapper - "+new Date());
		try{
			setFocusPolicy();
		}catch(Throwable t){
			System.out.println("[JWAppletWrapper] Unable to set focus traversal policy provider.");
		}
	}
	
	/**
	 * Turns off the focus traversal policy provider, called through
	 * reflection so that runtimes without this method don't fail.
	 * @throws Throwable
	 */
	private void setFocusPolicy() throws Throwable{
		Method method = JApplet.class.getMethod("setFocusTraversalPolicyProvider", new Class[]{Boolean.TYPE});
		method.invoke(this, Boolean.FALSE);
	}
	
	public void init() {
		if(stopped){
			return;
		}
		
		// Install a security manager that permits everything, unless the host has one in place
		try{
			if(System.getSecurityManager() == null) System.setSecurityManager(new SecurityManager(){
				public void checkPermission(Permission perm) {
					// allow everything
				}
				public void checkPermission(Permission perm, Object context) {
					// allow everything
				}
			});
		}catch(Throwable t){
			// not being able to replace the security manager is not fatal
			t.printStackTrace();
		}
		extractAndLoadJWNativeAPI();
	}

	public void stop() {
		// not used
	}

	public void destroy() {
		stopped = true;
		try{
			getContentPane().removeAll();
		}catch(Exception t){
			t.printStackTrace();
		}
	}
	
	Object START_LOCK = new Object();
	long started;

	LaunchButton button;
	private String launchText;
	
	class LaunchButton extends JPanel{
		private Color top;
		private Color bottom;
		
		private boolean progressOn = false;
		private double progress = 0;
		
		private JLabel textLabel;
		
		public LaunchButton(String topColor, String bottomColor){

			try{
				top = decodeColor(topColor);
			}catch(Throwable t){
				t.printStackTrace();
				top = new Color(224,234,254);
			}
			
			try{
				bottom = decodeColor(bottomColor);
			}catch(Throwable t){
				t.printStackTrace();
				bottom = new Color(191,212,252);
			}
			setLayout(new BorderLayout());
			textLabel = new JLabel();
			textLabel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
			add("West",textLabel);
			
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		
		/**
		 * A value with a comma is read as "r,g,b", anything else goes to Color.decode. Null input,
		 * fewer than three parts or a part outside 0 to 255 throws, and the constructor then uses
		 * its fallback color.
		 */
		private Color decodeColor(String color){
			if(color.indexOf(',') != -1){
				// color is in constructable form like "200,255,200";
				// strip parentheses or other stray characters around it
				while(color.length() > 0 && !Character.isDigit(color.charAt(0))){
					color = color.substring(1);
				}
				while(color.length() > 0 && !Character.isDigit(color.charAt(color.length() -1))){
					color = color.substring(0, color.length() -1);
				}
				// we can assume this is a RGB color
				String[] rgb = color.split(",");
				int r = Integer.parseInt(rgb[0].trim());
				int g = Integer.parseInt(rgb[1].trim());
				int b = Integer.parseInt(rgb[2].trim());
				return new Color(r,g,b);
			}else{
				return Color.decode(color);
			}
		}
		
		public void setProgress(double value){
			progress = value;
			repaint();
		}
		
		public void setProgressOn(boolean on){
			progressOn = on;
			repaint();
		}
		
		public void setEnabled(boolean enabled){
			super.setEnabled(enabled);
			textLabel.setEnabled(enabled);
			
			if(!enabled){
				setCursor(Cursor.getDefaultCursor());
			}else{
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			repaint();
		}
		
		public void setText(String text){
			textLabel.setText(text);
		}
		
		/**
		 * Weighted brightness of the color, from 0 for black
		 * to 255 for pure white.
		 * @param color
		 * @return
		 */
		private double getLuminance(Color color){
			return (0.299*color.getRed() + 0.587*color.getGreen() + 0.114*color.getBlue());
		}
		
		private Color convertToGray(Color color){
			double luminance = getLuminance(color);
			int g = (int)Math.round(luminance);
			// Dark colors are raised to a light gray so a disabled button never looks darker than
			// an enabled one. The default top (224,234,254) weighs 66.976+137.358+28.956 = 233.29,
			// giving gray 233.
			if(g < 150) g = 200;
			return new Color(g,g,g);
		}
		
		public void paintComponent(Graphics graphics){
			// A copy is painted on so the paint and color set here don't carry over to the
			// caller's Graphics; it is disposed at the end.
			Graphics2D g = (Graphics2D)graphics.create();
			GradientPaint gradientPaint;
			if(isEnabled()){
				gradientPaint = new GradientPaint(0,0,top,0,getHeight(),bottom);
			}else{
				gradientPaint =  new GradientPaint(0,0,convertToGray(top),0,getHeight(),convertToGray(bottom));
			}
			
			g.setPaint(gradientPaint);
			g.fillRect(0,0,getWidth(),getHeight());
		
			if(progressOn){
				int wb = 4;
				int height = 6;
				int arc = height/2;
				// The bar is 6 pixels high and centred vertically. With height 40, totalheight is
				// 23, so the bar runs from y=17 to y=23.
				int totalheight = (getHeight()/2)+(height/2);
				
				g.setColor(Color.WHITE);
				g.fillRoundRect(wb,getHeight() -totalheight,getWidth()-(2*wb)-1,height,arc,arc);
				g.setColor(Color.LIGHT_GRAY);
				// Progress is expected from 0 to 1. With width 200 the track is 191 pixels wide,
				// so 0.5 fills 95 of them.
				int width = (int)(progress*(getWidth()-(2*wb)-1));
				
				g.fillRoundRect(wb,getHeight() -totalheight,width,height,arc,arc);
				g.setColor(Color.LIGHT_GRAY);
				g.drawRoundRect(wb,getHeight() -totalheight,getWidth()-(2*wb)-1,height,arc,arc);
			}
			g.dispose();
		}
	}
	
	public void launchNow(){
		launch.launchNow();
	}
	
	class Launch implements ActionListener, MouseListener{

		boolean haveLaunched = false;
		
		/**
		 * Synchronized with the flag so a click and an auto launch together still start only one
		 * Launcher.
		 */
		public synchronized void launchNow(){
			if(!haveLaunched){
				haveLaunched = true;
				new Launcher().start();
			}
		}

		public void actionPerformed(ActionEvent e){
			launchNow();
			button.setEnabled(false);
			repaint();
		}

		public void mouseClicked(MouseEvent e){}
		public void mouseEntered(MouseEvent e){}
		public void mouseExited(MouseEvent e){}
		/**
		 * Launching is on press, and only once canLaunch has enabled the button.
		 */
		public void mousePressed(MouseEvent e){
			if(button.isEnabled()) actionPerformed(null);
		}
		public void mouseReleased(MouseEvent e){}
	}
	
	class Launcher extends Thread{
		public Launcher(){
		}
		public void run(){
			try{
				// Runs off the event thread so the launch does not block the applet's UI.
				apw.launchNow();
			}catch(Throwable x){
				x.printStackTrace();
			}
		}
	}
	
	static boolean extractedJWNativeAPI = false;
	
	public void extractAndLoadJWNativeAPI(){
		if(!extractedJWNativeAPI){
			String libname = JWNativeAPI.getAppropriateLibName(true);
			System.out.println("[JWAppletWrapper] Trying to load JWNativeAPI lib "+libname);
			try{
				InputStream libStream = getClass().getResourceAsStream("/"+libname);
				if(libStream == null){
					System.out.println("[JWAppletWrapper] native lib "+libname+" is not present on classpath, presumably it is not required for APW installs on this platform");
				}else{
					System.out.println("[JWAppletWrapper] Found input stream for win lib: "+libStream);
					// which then needs saving, and loading
					File tmpdir = new File(System.getProperty("java.io.tmpdir"));
					// The file gets a unique temp name ending in the library name, and is removed
					// when the VM exits.
					File tmpfile = File.createTempFile("jwapplet_wrapper_", "_"+libname, tmpdir);
					tmpfile.deleteOnExit();
					OutputStream out = null;
					try{
						out = new BufferedOutputStream(new FileOutputStream(tmpfile));
						StreamPiper.pipe(libStream, out, true, false, false);
					}catch(Throwable tt){
						tt.printStackTrace();
						// Rethrown only so the outer catch skips System.load; the failure is
						// logged, never passed to the caller.
						throw tt;
					}finally{
						libStream.close();
						if(out != null) out.close();
					}
					
					// System.load needs an absolute path.
					System.load(tmpfile.getAbsoluteFile().getCanonicalPath());
					System.out.println("[JWAppletWrapper] Loaded JWNativeAPI lib "+libname+" OK");
				}
			}catch(Throwable t){
				System.out.println("[JWAppletWrapper] Unable to load win lib from jar.");
				t.printStackTrace();
			}
		}
	}
	
	private Properties staticProperties;
	private Object propertiesLock = new Object();
	
	public String getStaticProperty(String key){
		synchronized(propertiesLock){
			// Properties are read from the jar once. If that fails, the empty set is kept, so
			// later calls return null without retrying.
			if(staticProperties != null){
				return staticProperties.getProperty(key);
			}
			staticProperties = new Properties();
			try{
				InputStream propertiesStream = this.getClass().getResourceAsStream("/static.properties");
				System.out.println("[JWAppletWrapper] Found input stream for static properties: "+propertiesStream);
				staticProperties.loadFromXML(propertiesStream);
				System.out.println("[JWAppletWrapper] Loaded static properties.");
				Iterator keys = staticProperties.keySet().iterator();
				while(keys.hasNext()){
					Object name = keys.next();
					System.out.println(name+" = "+staticProperties.get(name));
				}
			}catch(Throwable t){
				System.out.println("[JWAppletWrapper] Unable to load static properties from jar.");
				t.printStackTrace();
			}
			return staticProperties.getProperty(key);
		}
	}
	
	Properties cmdlineProps;
	public void setCmdlineLaunchProps(Properties props){
		cmdlineProps = props;
	}
	
	String cmdlineBase64png;
	public void setCmdlineBase64SplashPNG(String image){
		cmdlineBase64png = image;
	}
	
	String cmdlineApp;
	boolean cmdlineMatch;
	String cmdlineInstallType;
	public void setCmdlineApp(String app, boolean match, String install){
		cmdlineApp = app;
		cmdlineMatch = match;
		cmdlineInstallType = install;
	}

	String cmdlineURL;
	public void setCmdlineURL(String url){
		cmdlineURL = url;
	}
	
	/**
	 * INSIDE_APPLET is set before loading, so the command line branches in loadProperties run only
	 * when loadProperties is called directly.
	 */
	public void start() {
		InsideApplet.INSIDE_APPLET = true;
		loadProperties();
	}
	
	Launch launch;
	
	public void loadProperties(){
		try{
			getContentPane().setBackground(Color.white);
			// After destroy nothing is loaded.
			if(stopped){
				return;
			}
			started = System.currentTimeMillis();
			synchronized(START_LOCK){
				// Only the first call proceeds; a repeated start, or a start racing
				// loadProperties, returns here.
				if(loaded){
					// start may be called more than once; only load once
					System.out.println("[JWAppletWrapper] Minor Warning: had to ignore start call");
					return;
				}
				loaded = true;
			}
			
			String topColor;
			String bottomColor;
			boolean autoLaunch;
			/**
			 * Static use
			 */
			String appName;
			String matchVersions;
			String installType;
			String reqJavaVersion;
			
			if(InsideApplet.INSIDE_APPLET){
				launchText = getParameter("txt_launchnow");
				topColor = getParameter("gradientTop");
				bottomColor = getParameter("gradientBottom");
				updateURL = getParameter("update_url");
				
				String autoRun = getParameter("auto_run");
				autoLaunch = (autoRun != null && Boolean.parseBoolean(autoRun));
			}else{
				topColor = null; 
				bottomColor = null; 
				updateURL = cmdlineURL; 
				autoLaunch = false;
			}
			
			appName = getStaticProperty("app_name");
			getStaticProperty("min_splash_ms");
			matchVersions = getStaticProperty("match_versions");
			installType = getStaticProperty("install_type");
			reqJavaVersion = getStaticProperty("java_version");
			
			// dynamic stuff
			boolean canOverrideSplash = false;
			String dynamicBase64PNGSplash = null;
			String canOverrideSplashStr = getStaticProperty("can_override_splash");
			if(canOverrideSplashStr != null && canOverrideSplashStr.equals("1")){
				canOverrideSplash = true;
			}
			
			if(canOverrideSplash){
				if(InsideApplet.INSIDE_APPLET){
					System.out.println("[JWAppletWrapper] Can override splash. Checking for embeded image URL...");
					// download it from the provided URL in the parameters
					String imageURL = getParameter("splash_image");
					if(imageURL != null){
						System.out.println("[JWAppletWrapper] Found URL "+imageURL);
						dynamicBase64PNGSplash = downloadAndEncodeImage(imageURL);
					}
				}else{
					// we're using the image provided on the cmdline
					dynamicBase64PNGSplash = cmdlineBase64png;
				}
			}
			if(!InsideApplet.INSIDE_APPLET && cmdlineApp != null){
				appName = cmdlineApp;
				matchVersions = cmdlineMatch +"";
				installType = cmdlineInstallType;
				System.out.println("[JWAppletWrapper] Switching app to "+appName+" (match="+matchVersions+") (type="+installType+")");
			}
			
			// One trailing slash is removed, so "a/b/" becomes "a/b".
			if(updateURL.endsWith("/")){
				updateURL = updateURL.substring(0, updateURL.length() -1);
			}
			System.out.println("[JWAppletWrapper] Update URL is: "+updateURL);
			
			// instantiate the launch
			launch = new Launch();

			// The button exists only inside an applet. canLaunch and setDownloadProgress check the
			// same flag before touching it, and autoLaunch is only true here.
			if(InsideApplet.INSIDE_APPLET){
				Container pane = getContentPane();
				pane.setLayout(new BorderLayout());

				button = new LaunchButton(topColor, bottomColor);
				pane.add("Center", button);
				button.setEnabled(false);
				button.setProgressOn(true);
				button.setProgress(0.0d);
				button.addMouseListener(launch);
			}
			
			Properties lprops = new Properties();
			if(cmdlineProps != null){
				// The caller's Properties object is used as is, so applet parameters copied below
				// are also written into it.
				lprops = cmdlineProps;
			}
			
			/**
			 * Copy over any applet parameters if supplied.
			 */
			try{
				transferAppletParameters(lprops);
			}catch(Throwable t){
				t.printStackTrace();
			}
			
			apw = new AllPlatformWrapper(appName, updateURL, installType, canOverrideSplash, dynamicBase64PNGSplash, matchVersions.trim().equalsIgnoreCase("true"), lprops, false, reqJavaVersion);
			apw.setAPWrapperListener(this);
			
			
			// The folder is per user and named after the app, so different apps don't share one.
			master = new File(SaveDir.getUserSpecificSaveDirWithSlash("DortaNix-"+appName, new SaveDir.WindowPathResolver(){
				public String getShortNameFor(String fullPath){
					System.out.println("[AllPlatformWrapper] Requesting short name for "+fullPath);
					JWWindowsOS winOS = new JWWindowsOS();
					return winOS.getShortPathFormatFor(fullPath);
				}
				public String getEnv(String env, boolean getShortPath){
					JWWindowsOS winOS = new JWWindowsOS();
					if(getShortPath){
						return winOS.getEnvShortPath(env);
					}else{
						return winOS.getEnvironmentVariable(env);
					}
				}
			}));
			System.out.println("[JWAppletWrapper] DortaNix folder is = "+master);

			// As an applet the preparation runs on its own thread so start returns. From the
			// command line it runs on this thread, so loadProperties returns only after
			// prepareForLaunch.
			if(InsideApplet.INSIDE_APPLET){
				(new MainRun(autoLaunch)).start();
			}else{
				(new MainRun(autoLaunch)).run();
			}
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	private void transferAppletParameters(Properties lprops){
		try{
			// jwParameterList is a comma separated list of other parameter names whose values go
			// into the launch properties; names with no value are skipped.
			String parameter = getParameter("jwParameterList");
			if(parameter == null){
				// no parameters
				return;
			}
			String[] parameters = parameter.split("\\,");
			for(int i = 0; i < parameters.length; i++){
				String name = parameters[i].trim();
				String value = getParameter(name);
				System.out.println("[JWAppletWrapper] Transferring applet parameter "+name+"="+value);
				if(value != null) lprops.setProperty(name, value);
			}
		}catch(NullPointerException x){
			// parameters are not available
		}
	}
	
	private String downloadAndEncodeImage(String imageURL){
		try{
			System.out.println("[JWAppletWrapper] Downloading image...");
			URL url = new URL(imageURL);
			url = URIUtil.tryGetSafeURLFrom(url);
			URLConnection openConnection = url.openConnection();
			InputStream inputStream = openConnection.getInputStream();
			try{
				byte[] readAll = StreamUtils.readAll(inputStream);
				// check this is a suitable image
				try{
					BufferedImage readImage = ImageIO.read(new ByteArrayInputStream(readAll));
					// scale it (if necc) so that it fits inside the correct size
					readImage = ImageHelper.scaleDownToFitInside(readImage, 300, 200);
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					ImageIO.write(readImage, "png", bout);
					readAll = bout.toByteArray();
				}catch(Throwable ttt){
					// could not be re-encoded as PNG, just use the raw data
				}
				System.out.println("[JWAppletWrapper] Read "+readAll.length+" bytes");
				return Base64.byteArrayToBase64(readAll);
			}finally{
				inputStream.close();
			}
		}catch(Throwable t){
			System.out.println("[JWAppletWrapper] Unable to load image '"+imageURL+"'");
			t.printStackTrace();
		}
		// Null means no override splash is passed on.
		return null;
	}

	private class MainRun extends Thread{
		
		private boolean autoLaunch;
		
		public MainRun(boolean autoLaunch){
			this.autoLaunch = autoLaunch;
		}
		
		public void run(){
			try{
				apw.prepareForLaunch();
				if(autoLaunch){
					// Passing null is fine since actionPerformed does not read the event.
					launch.actionPerformed(null);
				}
			}catch(Exception x){
				x.printStackTrace();
				// On failure the button stays disabled with its progress bar, since canLaunch is
				// never reached.
				repaint();
				return;
			}
		}
	}

	static class Repainter implements Runnable{
		private Component component;
		public Repainter(Component component){
			this.component = component;
		}
		public void run(){
			component.repaint();
		}
	}

	/* (non-Javadoc)
	 * @see dortanix.allplatformwrapper.APWrapperListener#canLaunch()
	 */
	public void canLaunch(){
		if(InsideApplet.INSIDE_APPLET){
			// turn off progress bar
			button.setProgressOn(false);
			button.setEnabled(true);
			button.setText(launchText);
			repaint();
		}
	}

	/* (non-Javadoc)
	 * @see dortanix.allplatformwrapper.APWrapperListener#setDownloadProgress(double)
	 */
	public void setDownloadProgress(double d){
		if(InsideApplet.INSIDE_APPLET){
			button.setProgress(d);
		}
	}
}
