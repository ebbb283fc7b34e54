package utils.progtools;

import java.net.URI;
import java.net.URL;

public class URIUtil {
	/**
	 * The URL with unsafe characters (a space, say) encoded, or the URL as given where that can't be done.
	 */
	public static URL tryGetSafeURLFrom(URL url) {
		try {
			url.toURI();
			return url; // already safe
		} catch (Exception x) {
			// has unsafe characters
		}
		try {
			// The multi-argument URI constructor quotes illegal characters, so a space in the path
			// becomes %20.
			return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL();
		} catch (Exception x) {
			return url;
		}
	}
}
