/*
 * Renders a Shell's native Cocoa view into an offscreen bitmap, copies its raw bytes into Java,
 * repacks them as a 24-bit SWT image and encodes that as PNG, all in one stateless static call.
 */
package com.bratavan.knime.mcp;

import java.io.ByteArrayOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.cocoa.NSBitmapImageRep;
import org.eclipse.swt.internal.cocoa.NSRect;
import org.eclipse.swt.internal.cocoa.NSView;
import org.eclipse.swt.widgets.Shell;

/**
 * Captures the window's own rendering via Cocoa's NSView cache API:
 * {@code bitmapImageRepForCachingDisplayInRect:} + {@code cacheDisplayInRect:} render the NSView
 * into an offscreen bitmap inside our own process.
 */
public final class CocoaSnapshot {

	private CocoaSnapshot() {}

	/** Returns PNG bytes of the shell's NSView content. */
	public static byte[] capture(final Shell shell) {
		final NSView view = shell.view;
		final NSRect bounds = view.bounds();
		final NSBitmapImageRep rep = view.bitmapImageRepForCachingDisplayInRect(bounds);
		// This call fills the rep; the pixel reads below depend on it having run.
		view.cacheDisplayInRect(bounds, rep);

		final int width = (int) rep.pixelsWide();
		final int height = (int) rep.pixelsHigh();
		final int bytesPerPixel = (int) rep.bitsPerPixel() / 8;
		// Row offsets use the rep's own stride rather than width times bytes per pixel, so any row
		// padding is skipped.
		final int bytesPerRow = (int) rep.bytesPerRow();
		final byte[] raw = new byte[bytesPerRow * height];
		C.memmove(raw, rep.bitmapData(), raw.length);

		// Masks place red, green and blue where setPixel packs them.
		final PaletteData palette = new PaletteData(0x00FF0000, 0x0000FF00, 0x000000FF);
		final ImageData image = new ImageData(width, height, 24, palette);
		for (int y = 0; y < height; y++) {
			final int rowOff = y * bytesPerRow;
			for (int x = 0; x < width; x++) {
				// Example: with 4 bytes per pixel, x = 3 reads bytes rowOff+12 to rowOff+14; any
				// fourth byte is ignored.
				final int i = rowOff + x * bytesPerPixel;
				final int r = raw[i] & 0xFF;
				final int g = raw[i + 1] & 0xFF;
				final int b = raw[i + 2] & 0xFF;
				image.setPixel(x, y, (r << 16) | (g << 8) | b);
			}
		}

		final ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image };
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, SWT.IMAGE_PNG);
		return out.toByteArray();
	}
}
