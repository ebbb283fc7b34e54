/*
 * Encodes bytes as standard Base64 text with the JDK encoder.
 */
package utils.string;

public class Base64 {
	public static String byteArrayToBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
