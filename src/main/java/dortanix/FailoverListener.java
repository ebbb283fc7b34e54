/*
 * Lets a caller postpone a server switch and adjust launch settings before relaunch.
 */
package dortanix;

public interface FailoverListener
{
	public long mustFailoverTo(String url);
	public void prepareLaunchPropertiesForRelaunch();
}
