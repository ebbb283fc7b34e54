package utils.swing.images;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageHelper {
	/**
	 * Scales the image down, keeping its proportions, to fit inside width x height; a smaller one stays as it is.
	 */
	public static BufferedImage scaleDownToFitInside(BufferedImage image, int width, int height) {
		// Example: 400x200 into 100x100 gives scale 0.25, so the result is 100x50.
		double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		if (scale >= 1) {
			return image;
		}
		// At least 1 pixel, so a very thin image still scales.
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		// Always ARGB, whatever the source image's type.
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		return scaled;
	}
}
