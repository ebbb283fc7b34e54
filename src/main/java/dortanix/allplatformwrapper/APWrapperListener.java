package dortanix.allplatformwrapper;

/**
 * prepareForLaunch calls setDownloadProgress with 0, then once per file, then 1, then canLaunch.
 */
public interface APWrapperListener {
	/**
	 * The application is installed and ready to start.
	 */
	public void canLaunch();

	/**
	 * @param progress from 0 to 1
	 */
	public void setDownloadProgress(double progress);
}
