/*
 * Draws the UI chrome with MIDP Graphics: translucent and rounded panels, gradients, bevelled
 * boxes, tab frames, progress bars, scroll tracks, and text through either a BitmapFont or a
 * system font. It also decodes, crops, resamples and caches images. Most drawing methods share one
 * clip discipline: pushClipRect narrows the clip and popClipRect must later undo it, with the
 * saved clips kept in Settings. Several static caches live here, each filled lazily: the 8x8 panel
 * tile and corner tables (rebuilt when the panel color changes), the frame corner images from
 * loadFrameCorners, the scroll strip images and the imageCache. loadCachedImage decodes through
 * decodeImageScaled, scales with resizeImage/resampleBilinear and stores the result.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class UiPainter
{
	// Shared color table, 113 entries
	public static final int[] palette = new int[113];

	// Checks whether a transformed Sprite lands on the expected pixel
	public static void probeSpriteTransform()
	{
		// The 10x20 target and the 10x10 source are mutable images, so both start white.
		Image img = Image.createImage(10, 20);
		Graphics g = img.getGraphics();

		Image srcImg = Image.createImage(10, 10);
		Sprite sprite = new Sprite(srcImg);
		Graphics srcGfx = srcImg.getGraphics();

		// Transform 5 is Sprite.TRANS_ROT90, a clockwise quarter turn. Under it, a block in the
		// top-right of the source lands in the bottom-right of the painted area.
		sprite.setTransform(5);
		srcGfx.setColor(0);
		srcGfx.fillRect(0, 0, 5, 5);
		sprite.setPosition(0, 0);
		sprite.paint(g);

		// The second paint repaints the source white with a black block in its top-right quadrant
		// and draws it into the lower half of the target. The first paint only touches the upper
		// half.
		srcGfx.setColor(0xffffff);
		srcGfx.fillRect(0, 0, 10, 10);
		srcGfx.setColor(0);
		srcGfx.fillRect(5, 0, 5, 5);
		sprite.setPosition(0, 10);
		sprite.paint(g);

		// Samples pixel (9,19), the bottom-right corner of the second paint. The alpha byte is
		// masked off, so only the RGB value decides.
		int[] sample = new int[1];
		img.getRGB(sample, 0, 1, 9, 19, 1, 1);
		int color = sample[0] & 0xffffff;
		// The flag is set only when the sampled pixel is not black. It is never cleared here.
		if (color != 0)
		{
			Settings.spriteTransformOk = true;
		}
	}

	// Times image scaling and blitting; slow results switch effects off
	public static void advanceIntroFade()
	{
		// A negative introFrame means the benchmark has not run yet. The loop then counts up from
		// that value, so the result depends on where it started.
		if (Settings.introFrame < 0)
		{
			Image fadeBuf = Image.createImage(80, 80);
			// Rescales an 80x80 image over and over, for up to one second or until introFrame
			// reaches 10. With skipIntro, introFrame is set to 3, which always passes the check
			// below.
			if (!Settings.skipIntro)
			{
				long deadline = System.currentTimeMillis() + 1000;
				do
				{
					// The target height is 80 minus twice the counter. Starting from -1 the first
					// pass asks for 82 rows, and each later pass asks for two rows fewer.
					fadeBuf = resizeImage(fadeBuf, -1, 80 - (Settings.introFrame << 1), true, true);
					++Settings.introFrame;
				} while (System.currentTimeMillis() < deadline && Settings.introFrame < 10);
			}
			else
			{
				Settings.introFrame = 3;
			}
			// A counter still at or below zero means no resize finished within the second.
			// introFinished then also makes decodeImageScaled refuse every scaled decode.
			if (Settings.introFrame <= 0)
			{
				Settings.introFinished = true;
				Settings.showHud = Settings.showMenu = Settings.showDialog = false;
			}
		}

		// Runs a second benchmark: it counts full-screen blits in 500 ms and needs 10 of them, or
		// 87 when popupMode is 0, to keep the three display flags on.
		if (Settings.popupFrame < 0)
		{
			Image imgA = createEmptyImage(AppCanvas.screenWidth, AppCanvas.screenHeight);
			Image imgB = createEmptyImage(AppCanvas.screenWidth, AppCanvas.screenHeight);
			// createEmptyImage turns any failure, out-of-memory included, into null. If either
			// buffer cannot be allocated, the counter is set to 0 and the flags are cleared at
			// once.
			if (imgA == null || imgB == null)
			{
				Settings.popupFrame = 0;
				Settings.showHud = Settings.showMenu = Settings.showDialog = false;
				return;
			}

			Graphics g = imgB.getGraphics();
			long t = System.currentTimeMillis() + 500;
			do
			{
				++Settings.popupFrame;
				g.drawImage(imgA, 0, 0, 20);
			} while (System.currentTimeMillis() < t);

			int steps = 10;
			if (Settings.popupMode == 0)
			{
				steps = 87;
			}

			if (Settings.popupFrame < steps)
			{
				Settings.showHud = Settings.showMenu = Settings.showDialog = false;
			}
		}
	}

	/**
	 * Tests whether two rectangles overlap, treating each range as half-open. Rectangles that only
	 * touch at an edge do not overlap: (0,0,10,10) and (10,0,5,5) fail at 10 > 10.
	 */
	public static boolean rectsOverlap(final int left, final int top, final int width, final int height,
		final int otherLeft, final int otherTop, final int otherWidth, final int otherHeight)
	{
		boolean intersects = left < (otherLeft + otherWidth) && (left + width) > otherLeft
			&& top < (otherTop + otherHeight) && (top + height) > otherTop;
		return intersects;
	}

	/**
	 * Draws a vertical gradient one line per row from colorA toward colorB. With g null it writes
	 * the colors into output instead, indexed by absolute row, so output must hold at least y +
	 * height - 1 entries.
	 */
	public static void fillGradientRows(final Graphics g, final int[] output, int x, int y, final int width,
		final int height, final int colorA, final int colorB, final int inset)
	{
		if (width > 0 && height > 0)
		{
			// Each channel is kept in 8.8 fixed point, with the channel value in bits 8–15, so the
			// per-row step can carry a fraction. Example: blue going from 0x00 to 0xFF over height
			// 5 gives a step of 0xFF00/5 = 0x3300.
			int aR = (colorA >> 8) & 65280;
			int aG = colorA & 65280;
			int aB = (colorA << 8) & 65280;
			int rStep = (((colorB >> 8) & 65280) - aR) / height;
			int gStep = ((colorB & 65280) - aG) / height;
			int bStep = (((colorB << 8) & 65280) - aB) / height;
			final int right = x + width - 1;
			final int bottom = y + height - 1;
			final int top = y;
			// The loop stops at bottom = y + height - 1, so it covers height - 1 rows and never
			// reaches colorB exactly. In the example, blue runs 0x00, 0x33, 0x66, 0x99.
			for (int row = y, pixel; row < bottom; ++row)
			{
				// Rebuilds 0xRRGGBB from the integer parts of the three accumulators. The alpha
				// byte stays 0, which setColor ignores.
				pixel = ((aR & 65280) << 8) | (aG & 65280) | ((aB >> 8) & 255);
				if (g != null)
				{
					g.setColor(pixel);
					// With an inset, the first and last drawn rows are shortened by inset pixels
					// at each end, which rounds the corners slightly.
					if (inset != 0 && (row == top || row == bottom - 1))
					{
						g.drawLine(x + inset, row, right - inset, row);
					}
					else
					{
						g.drawLine(x, row, right, row);
					}
				}
				else if (output != null)
				{
					output[row] = pixel;
				}
				aR += rStep;
				aG += gStep;
				aB += bStep;
			}
		}
	}

	/**
	 * Fills a rectangle with an ARGB color whose alpha is honoured, by tiling an 8x8 translucent
	 * tile. When inset is non-zero it adds 5-pixel side bands and soft 5x5 corners outside the
	 * narrowed body. Painting is limited to the AppCanvas clip area starting at (0,0).
	 */
	public static void drawTranslucentPanel(final Graphics g, int x, int y, int width, int height,
		final int color, final int inset, final boolean draw)
	{
		// Alpha 0 draws nothing. Alpha 254–255 becomes a plain fill that passes draw through as
		// the stipple flag. Alpha 252–253 becomes a plain fill with stipple forced on, which skips
		// the fixColors adjustment.
		final int alpha = color >>> 24;
		if (alpha == 0)
		{
			return;
		}
		if (alpha >= 254)
		{
			fillColorRect(g, x, y, width, height, color | 0xff000000, draw);
			return;
		}
		if (alpha >= 252)
		{
			fillColorRect(g, x, y, width, height, color | 0xff000000, true);
			return;
		}
		// Below alpha 252, nothing is drawn at all when alpha blending is disabled.
		if (!Settings.alphaEnabled)
		{
			return;
		}
		// The inset narrows the body by inset pixels on each side. The side bands drawn later fill
		// those columns back in.
		if (inset != 0)
		{
			width -= inset << 1;
			x += inset;
		}
		if (!rectsOverlap(x, y, width, height, 0, 0, AppCanvas.clipWidth, AppCanvas.clipHeight))
		{
			return;
		}
		// A negative origin shrinks the size by the overhang before clamping, so the right edge
		// stays put. Example: x = -3 and width 20 give clipLeft 0 and width 17, covering columns
		// 0..16.
		if (x < 0)
		{
			width += x;
		}
		if (y < 0)
		{
			height += y;
		}
		final int clipLeft = Settings.clampInt(x, 0, AppCanvas.clipWidth);
		final int clipWidth = Settings.clampInt(width, 0, AppCanvas.clipWidth);
		final int clipTop = Settings.clampInt(y, 0, AppCanvas.clipHeight);
		final int clipHeight = Settings.clampInt(height, 0, AppCanvas.clipHeight);
		// The 8x8 tile and the corner tables are rebuilt only when color or alpha changes, or when
		// an inset finds no corner tables; they are cached in static fields between calls.
		if (lastColor != color || lastAlpha != alpha || (inset != 0 && cornerColors == null))
		{
			// Fills the 8x8 tile, 64 pixels, with the ARGB color. drawRGB reads it directly in
			// rgbMode; otherwise it becomes tileImage.
			for (int i = 0; i < pixelBuffer.length; ++i)
			{
				pixelBuffer[i] = color;
			}
			if (Settings.shadowEnabled)
			{
				if (shadowMask == null)
				{
					shadowMask = new int[64];
					for (int i = 0; i < shadowMask.length; ++i)
					{
						shadowMask[i] = -1;
					}
				}
				createRgbImage(shadowMask, 8, 8, false);
			}
			if (!Settings.rgbMode)
			{
				tileImage = createRgbImage(pixelBuffer, 8, 8, true);
			}
			lastColor = color;
			lastAlpha = alpha;
			cornerColors = null;
			if (inset != 0)
			{
				// Builds a 5x5 alpha table for a bottom-right corner. Rows run from full alpha at
				// the top-left to 0 at the bottom-right, with two-thirds (cross) and one-third
				// (core) steps along the curve. Example: alpha 150 gives cross 100 and core 50.
				final int side = alpha;
				final int cross = (side << 1) / 3;
				final int core = side / 3;
				cornerColors = new int[]
				{ side, side, side, side, cross, side, side, side, side, core, side, side, side, cross, 0, side, side, cross,
					0, 0, cross, core, 0, 0, 0 };
				for (int i = 0; i < cornerColors.length; ++i)
				{
					// Each alpha value is combined with the panel's RGB, so the corner matches the
					// body color.
					cornerColors[i] = ((color & 16777215) | (cornerColors[i] << 24));
				}
				// drawRGB cannot transform pixels, so rgbMode keeps three mirrored copies.
				// cornerFlipBoth reverses both axes, cornerFlipV reverses the rows and cornerFlipH
				// reverses the columns, one for each of the other three corners.
				if (Settings.rgbMode)
				{
					cornerFlipBoth = new int[25];
					cornerFlipV = new int[25];
					cornerFlipH = new int[25];
					for (int y2 = 0, i = 0; y2 < 5; ++y2)
					{
						for (int x2 = 0; x2 < 5; ++x2)
						{
							cornerFlipBoth[i] = cornerColors[(4 - y2) * 5 + (4 - x2)];
							cornerFlipV[i] = cornerColors[(4 - y2) * 5 + x2];
							cornerFlipH[i++] = cornerColors[y2 * 5 + (4 - x2)];
						}
					}
				}
				else
				{
					cornerImage = createRgbImage(cornerColors, 5, 5, true);
				}
			}
		}
		// Tiles are stepped 8 pixels at a time from the clipped origin. The clip stops the last
		// column and row of tiles from spilling past the rectangle. Note that row walks x and col
		// walks y.
		pushClipRect(g, clipLeft, clipTop, clipWidth, clipHeight);
		for (int row = clipLeft; row < clipLeft + clipWidth; row += 8)
		{
			for (int col = clipTop; col < clipTop + clipHeight; col += 8)
			{
				if (Settings.rgbMode)
				{
					g.drawRGB(pixelBuffer, 0, 8, row, col, 8, 8, true);
				}
				else
				{
					g.drawImage(tileImage, row, col, 20);
				}
			}
		}
		popClipRect(g);
		// The side bands start inset rows below the top and stop inset rows above the bottom,
		// leaving those rows for the corners.
		if (inset != 0)
		{
			final int edgeWidth = clipWidth + (inset << 1);
			final int leftEdge = clipLeft - inset;
			height = clipHeight - (inset << 1);
			y = clipTop + inset;
			pushClipRect(g, leftEdge, y, edgeWidth, height);
			if (Settings.rgbMode)
			{
				for (int col = y; col < y + height; col += 8)
				{
					// A tile placed 3 pixels left of leftEdge, clipped at leftEdge, leaves a
					// 5-pixel band. The right tile at edgeWidth - 5 is cut by the clip to the last
					// 5 columns. Both bands are 5 pixels wide, matching an inset of 5.
					g.drawRGB(pixelBuffer, 0, 8, leftEdge - 3, col, 8, 8, true);
					g.drawRGB(pixelBuffer, 0, 8, leftEdge + edgeWidth - 5, col, 8, 8, true);
				}
			}
			else
			{
				for (int col = y; col < y + height; col += 8)
				{
					g.drawImage(tileImage, leftEdge - 3, col, 20);
					g.drawImage(tileImage, (leftEdge + edgeWidth) - 5, col, 20);
				}
			}
			popClipRect(g);
			// Restores the full outer rectangle: the widened width and clipHeight. The four 5x5
			// corners are placed at its corners.
			width = edgeWidth;
			height += inset << 1;
			int top = y - inset;
			pushClipRect(g, leftEdge, top, width, height);
			if (Settings.rgbMode)
			{
				g.drawRGB(cornerFlipV, 0, 5, leftEdge + width - 5, top, 5, 5, true);
				g.drawRGB(cornerColors, 0, 5, leftEdge + width - 5, top + height - 5, 5, 5, true);
				g.drawRGB(cornerFlipBoth, 0, 5, leftEdge, top, 5, 5, true);
				g.drawRGB(cornerFlipH, 0, 5, leftEdge, top + height - 5, 5, 5, true);
			}
			else
			{
				// The corner table is symmetric about its diagonal, so the rotations used here
				// match the mirrored arrays. TRANS_ROT180 (3) goes top-left, TRANS_ROT270 (6)
				// top-right, TRANS_ROT90 (5) bottom-left, and the untransformed table
				// bottom-right.
				g.drawRegion(cornerImage, 0, 0, 5, 5, 3, leftEdge, top, 20);
				g.drawRegion(cornerImage, 0, 0, 5, 5, 6, leftEdge + width - 5, top, 20);
				g.drawRegion(cornerImage, 0, 0, 5, 5, 5, leftEdge, top + height - 5, 20);
				g.drawRegion(cornerImage, 0, 0, 5, 5, 0, leftEdge + width - 5, top + height - 5, 20);
			}
			popClipRect(g);
		}
	}

	/**
	 * Draws an optional gradient body (palette 51→52) and an optional gray outline whose four
	 * corner pixels are cut off and replaced by lighter diagonal dots. It draws nothing when both
	 * flags are false.
	 */
	public static void drawPanelBorder(final Graphics g, final int x, final int y, final int width,
		final int height, final boolean rounded, final boolean filled)
	{
		if (rounded || filled)
		{
			if (filled)
			{
				UiPainter.fillGradientRows(g, null, x, y + 1, width, height - 1, UiPainter.palette[51],
					UiPainter.palette[52], 1);
			}
			if (rounded)
			{
				g.setColor(0xfda0a0a0);
				g.drawLine(x + 2, y, x + 2 + width - 5, y);
				g.drawLine(x + 2, y + height - 1, x + 2 + width - 5, y + height - 1);
				g.drawLine(x, y + 2, x, y + 2 + height - 5);
				g.drawLine(x + width - 1, y + 2, x + width - 1, y + 2 + height - 5);
				g.setColor(0xfdaeaeae);
				g.drawLine(x, y + 1, x + 1, y + 1);
				g.drawLine(x + 1, y, x + 1, y);
				g.drawLine(x, y + height - 2, x + 1, y + height - 2);
				g.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
				g.drawLine(x + width - 2, y + 1, x + width - 2 + 1, y + 1);
				g.drawLine(x + width - 2, y, x + width - 2, y);
				g.drawLine(x + width - 2, y + height - 2, x + width - 2 + 1, y + height - 2);
				g.drawLine(x + width - 2, y + height - 1, x + width - 2, y + height - 1);
			}
			// Nothing is drawn after this. The call only leaves palette 27 or 26 as g's current
			// color for the caller's next drawing.
			if (filled)
			{
				g.setColor(UiPainter.palette[27]);
			}
			else
			{
				g.setColor(UiPainter.palette[26]);
			}
		}
	}

	/**
	 * Fills the rectangle with a solid color. Active frames take frameColors[getFocusIndex() - 1],
	 * so the focus index must be at least 1 whenever active is true. Because stipple is true,
	 * fixColors does not alter the color.
	 */
	public static void drawButtonFrame(final Graphics g, final int x, final int y, final int width,
		final int height, final boolean active)
	{
		int color;
		if (active)
		{
			color = AppCanvas.frameColors[AppCanvas.getFocusIndex() - 1];
		}
		else
		{
			color = AppCanvas.bgColors[0];
		}
		fillColorRect(g, x, y, width, height, color, true);
	}

	public static void drawRaisedBox(final Graphics g, final int x, final int y, final int width, final int height,
		int color, final boolean alt)
	{
		// The interior is inset by one pixel. With alt, ANDing with 13421772 can only clear bits,
		// so each channel stays the same or gets darker.
		fillColorRect(g, x + 1, y + 1, width - 2, height - 2, alt ? (color & 13421772) : color, false);
		g.setColor(0xfdb0b0b0);
		// The outline leaves out the corner pixels, as in drawPanelBorder. The expression x +
		// width + 4 - 4 - 1 is simply the right column x + width - 1.
		g.drawLine(x + 2, y, x + 2 + width - 4, y);
		g.drawLine(x + 2, y + height - 1, x + 2 + width - 4, y + height - 1);
		g.drawLine(x, y + 2, x, y + 2 + height - 4);
		g.drawLine(x + width + 4 - 4 - 1, y + 2, x + width + 4 - 4 - 1, y + 2 + height - 4);
		g.setColor(0xfdbebebe);
		g.drawLine(x, y + 1, x + 1, y + 1);
		g.drawLine(x + 1, y, x + 1, y);
		g.drawLine(x, y + height - 2, x + 1, y + height - 2);
		g.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
		g.drawLine(x + width + 4 - 4 - 2, y + 1, x + width + 4 - 4 - 2 + 1, y + 1);
		g.drawLine(x + width + 4 - 4 - 2, y, x + width + 4 - 4 - 2, y);
		g.drawLine(x + width + 4 - 4 - 2, y + height - 2, x + width + 4 - 4 - 2 + 1, y + height - 2);
		g.drawLine(x + width + 4 - 4 - 2, y + height - 1, x + width + 4 - 4 - 2, y + height - 1);
	}

	public static void drawOutlinedBox(final Graphics g, final int x, final int y, final int width,
		final int height, final int color)
	{
		fillColorRect(g, x, y, width, height, color, false);
		// Graphics.drawRect covers width + 1 by height + 1 pixels. The dark outer outline
		// therefore reaches one pixel past the fill on the right and bottom, and the light inner
		// one sits just inside it.
		g.setColor(0x005c5c5c);
		g.drawRect(x, y, width, height);
		g.setColor(0x00d0d0d0);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	/**
	 * Draws one tab. Palette 28 is used for the outer edges, 29 for the body fill, 30 for the top
	 * and left inner lines and 31 for the right or bottom inner line. horizontal picks which of
	 * two layouts the code follows.
	 */
	public static void drawTabFrame(final Graphics g, final int x, int y, int w, int h,
		final boolean horizontal, final boolean fillBody, final boolean headBl)
	{
		g.setColor(UiPainter.palette[28]);
		final int x0 = x - 1;
		final int x1 = x + w - 1;
		final int x2 = x1 - 1;
		final int y0 = y + h - 1;
		final int y2 = y0 - 1;
		final int x3 = x + 1;
		final int x4 = x + 2;
		final int y1 = y + 1;
		final int y3 = y + 2;
		// With fillBody, the tab extends by Settings.borderWidth so that it merges into the body
		// below. headBl chooses whether the left side (extLenB) or the right side (extLenC) gets
		// the extra length.
		final int ext = fillBody ? Settings.borderWidth : 1;
		final int extLenA = fillBody ? Settings.borderWidth : 0;
		final int extLenB = (fillBody && headBl) ? (Settings.borderWidth - 1) : 0;
		final int extLenC = (fillBody && !headBl) ? (Settings.borderWidth - 1) : 0;
		if (horizontal)
		{
			g.drawLine(x, y, x, y0 + extLenB);
			g.drawLine(x1, y, x1, y0 + extLenC);
			g.setColor(UiPainter.palette[29]);
			g.fillRect(x4, y1, w - 4, h - 3 + ext);
			g.setColor(UiPainter.palette[30]);
			g.drawLine(x3, y, x3, y0 + extLenA);
			g.drawLine(x3, y, x2, y);
			g.setColor(UiPainter.palette[31]);
			g.drawLine(x2, y1, x2, y0 + (fillBody ? (Settings.borderWidth - 2) : 0));
			if (!fillBody)
			{
				g.drawLine(x4, y0, x2, y0);
			}
		}
		else
		{
			// In this layout, w is used directly as an x coordinate for the horizontal edge lines,
			// not as a width added to x.
			g.drawLine(x0, y, w, y);
			g.drawLine(x0 - extLenB, y0, w + extLenA, y0);
			g.setColor(UiPainter.palette[29]);
			g.fillRect(x3 - extLenB, y3, w - 3 + ext, Settings.borderWidth - 4);
			g.setColor(UiPainter.palette[30]);
			if (!fillBody || !headBl)
			{
				g.drawLine(x, y1, x, y2);
			}
			g.drawLine(x0, y1, w + (fillBody ? 1 : 0), y1);
			g.setColor(UiPainter.palette[31]);
			if (!fillBody || headBl)
			{
				g.drawLine(x1, y3, x1, y2);
			}
			g.drawLine(x - extLenB, y2, x1 + extLenC, y2);
		}
	}

	/**
	 * Draws the 4x4 corner images and repeats the 1-pixel edge images just outside the right and
	 * bottom edges of the box. It needs loadFrameCorners to have filled the images first, and does
	 * nothing unless both frameEdgesEnabled and alphaEnabled are set and scaling is allowed.
	 */
	public static void drawFrameEdges(final Graphics g, final int x, final int y, final int width, final int height)
	{
		if (Settings.frameEdgesEnabled && Settings.alphaEnabled)
		{
			if (!Settings.noScaling)
			{
				g.drawImage(frameCornerTr, x + width, y, 0);
				// The repeated edges start 4 pixels in from the origin, so the 4x4 corner images
				// are not overdrawn.
				for (int i = y + 4; i < y + height; ++i)
				{
					g.drawImage(frameEdgeRight, x + width, i, 0);
				}
				g.drawImage(frameCornerBr, x + width, y + height, 0);
				for (int i = x + 4; i < x + width; ++i)
				{
					g.drawImage(frameEdgeBottom, i, y + height, 0);
				}
				g.drawImage(frameCornerBl, x, y + height, 0);
			}
		}
	}

	// Builds a small anti-aliased diagonal stroke in the given color
	public static Image createDiagonalGlyph(final int color, final boolean small)
	{
		// Pixels that are never set stay 0, which is fully transparent. Only a band along the
		// top-right to bottom-left diagonal is painted, with softer alpha at its edges.
		final int size = small ? 3 : 5;
		int[] rgb = new int[size * size];
		// Shaded variants are taken channel by channel. Example: color 0x808080 gives darker
		// 0x7B7B7B (128 - 5 = 123), dark 0x7E7E7E and dim 0x7F7F7F.
		final int darker = shadeColor(0, color, -5);
		final int dark = shadeColor(0, color, -2);
		final int dim = shadeColor(0, color, -1);
		if (small)
		{
			rgb[1] = withAlpha(147, dark);
			rgb[2] = withAlpha(204, color);
			rgb[0 + size] = withAlpha(122, dim);
			rgb[1 + size] = withAlpha(204, darker);
			rgb[0 + (size << 1)] = withAlpha(147, dark);
		}
		else
		{
			rgb[2] = withAlpha(147, dark);
			rgb[3] = withAlpha(204, color);
			rgb[4] = withAlpha(255, color);
			rgb[1 + size] = withAlpha(122, dim);
			rgb[2 + size] = withAlpha(204, darker);
			rgb[3 + size] = withAlpha(147, dark);
			rgb[0 + (size << 1)] = withAlpha(147, dark);
			rgb[1 + (size << 1)] = withAlpha(204, darker);
			rgb[2 + (size << 1)] = withAlpha(122, dim);
			rgb[0 + size * 3] = withAlpha(204, color);
			rgb[1 + size * 3] = withAlpha(147, dark);
			rgb[0 + (size << 2)] = withAlpha(255, color);
		}
		return createRgbImage(rgb, size, size, true);
	}

	/**
	 * Adds delta to each RGB channel and clamps the result to 0..255. The returned alpha is always
	 * 0, so callers set it afterwards with withAlpha. The first parameter is not read.
	 */
	private static int shadeColor(final int reserved, final int color, final int delta)
	{
		int red = clampChannel(color >> 16 & 0xff, delta) & 0xff;
		int green = clampChannel(color >> 8 & 0xff, delta) & 0xff;
		int blue = clampChannel(color & 0xff, delta) & 0xff;
		int alpha = 0;
		return alpha << 24 & ~0xffffff | red << 16 & 0xff0000 | green << 8 & 0xff00 | blue & 0xff;
	}

	private static int clampChannel(final int value, final int delta)
	{
		return Settings.clampInt(value + delta, 0, 255);
	}

	/**
	 * Because << binds tighter than &, this is (alpha << 24) & 0xFF000000 combined with the
	 * color's low 24 bits.
	 */
	private static int withAlpha(final int alpha, final int color)
	{
		return alpha << 24 & ~0xffffff | color & 0xffffff;
	}

	/**
	 * Draws only the four corners of a box: the top-left edgeW×edgeH region of img, placed once
	 * unchanged and three times flipped (TRANS_MIRROR 2, TRANS_MIRROR_ROT180 1, TRANS_MIRROR_ROT90
	 * 7). The edges and the center are left untouched.
	 */
	public static void drawNineSlice(final Graphics g, final Image img, int x, int y, final int width, final int height,
		final int edgeW, final int edgeH)
	{
		g.drawRegion(img, 0, 0, edgeW, edgeH, 0, x, y, 20);
		g.drawRegion(img, 0, 0, edgeW, edgeH, 2, x + width - edgeW, y, 20);
		g.drawRegion(img, 0, 0, edgeW, edgeH, 1, x, y + height - edgeH, 20);
		g.drawRegion(img, 0, 0, edgeW, edgeH, 7, x + width - edgeW, y + height - edgeH, 20);
	}

	public static void drawChars(final Graphics g, int fontIdx, final char[] value, final int offset, final int len,
		int x, final int y, int style)
	{
		// Font index 6 or above, or any index that uses a locale font, goes through BitmapFont one
		// character at a time, advancing x by each returned width. The other indices use system
		// fonts from Settings.fontArray.
		fontIdx = Settings.resolveFontIndex(fontIdx, style);
		if (fontIdx >= 6 || Settings.usesLocaleFont(fontIdx))
		{
			final BitmapFont font = BitmapFont.getFont(fontIdx);
			font.setColor(g.getColor());
			for (int i = offset; i < offset + len; ++i)
			{
				// Settings.charAdvance[fontIdx] is added to y only for locale fonts on this path.
				// The system-font path below always adds it.
				x += font.drawChar(g, value[i], x, y + (Settings.usesLocaleFont(fontIdx) ? Settings.charAdvance[fontIdx] : 0));
			}
		}
		else
		{
			g.setFont(Settings.fontArray[fontIdx]);
			// unicodeStrings draws through a String built from the slice instead of
			// Graphics.drawChars.
			if (Settings.unicodeStrings)
			{
				g.drawString(new String(value, offset, len), x, y + Settings.charAdvance[fontIdx], 20);
			}
			else
			{
				g.drawChars(value, offset, len, x, y + Settings.charAdvance[fontIdx], 20);
			}
		}
	}

	/**
	 * Draws a string with a Graphics anchor. The system-font path hands the anchor to drawString.
	 * The BitmapFont path only handles the horizontal bits itself: bit 1 (HCENTER) and bit 8
	 * (RIGHT).
	 */
	public static void drawText(final Graphics g, int fontIdx, final String str, int x, final int y, final int anchor,
		int style)
	{
		fontIdx = Settings.resolveFontIndex(fontIdx, style);
		if (fontIdx >= 6 || Settings.usesLocaleFont(fontIdx))
		{
			final BitmapFont font = BitmapFont.getFont(fontIdx);
			final int len = str.length();
			if (len != 0)
			{
				// BitmapFont draws from the left edge, so centring subtracts half the measured
				// width and right alignment subtracts all of it. An empty string draws nothing.
				if ((anchor & 1) != 0)
				{
					x -= (font.measureString(str) >> 1);
				}
				else if ((anchor & 8) != 0)
				{
					x -= font.measureString(str);
				}
				final int clipX = g.getClipX();
				final int clipY = g.getClipY();
				final int clipW = g.getClipWidth();
				final int clipH = g.getClipHeight();
				font.setColor(g.getColor());
				for (int i = 0; i < len; ++i)
				{
					int cw = font.drawChar(g, str.charAt(i), x, y + (Settings.usesLocaleFont(fontIdx) ? Settings.charAdvance[fontIdx] : 0));
					if (x + cw > 2147483647)
					{
						final int cx = Settings.maxInt(2147483647, clipX);
						g.setClip(cx, clipY, clipW + clipX - cx, clipH);
						--i;
					}
					else
					{
						x += cw;
					}
				}
				// Puts back the clip captured before the glyph loop, so any narrowing done inside
				// the loop does not leak to the caller.
				g.setClip(clipX, clipY, clipW, clipH);
			}
		}
		else
		{
			g.setFont(Settings.fontArray[fontIdx]);
			g.drawString(str, x, y + Settings.charAdvance[fontIdx], anchor);
		}
	}

	/**
	 * Draws a one-pixel outline exactly width×height (drawRect with width - 1 and height - 1) in
	 * palette 36. The interior is filled below, and then drawFrameEdges adds the outer frame. A
	 * null Graphics draws nothing.
	 */
	public static void drawInsetBox(final Graphics g, final int x, final int y, final int width, final int height,
		boolean mid)
	{
		if (g == null)
		{
			return;
		}
		g.setColor(UiPainter.palette[36]);
		g.drawRect(x, y, width - 1, height - 1);
		int alpha;
		// Palette 37 decides the fill. If its alpha is not 255 and blending is enabled, the
		// interior is a translucent panel; otherwise it is an opaque 37→38 gradient.
		if ((alpha = (UiPainter.palette[37] >>> 24)) != 255 && Settings.alphaEnabled)
		{
			drawTranslucentPanel(g, x + 1, y + 1, width - 2, height - 1, UiPainter.palette[37], 0, true);
		}
		else
		{
			fillGradientRows(g, null, x + 1, y + 1, width - 2, height - 1, UiPainter.palette[37],
				UiPainter.palette[38], 0);
		}
		drawFrameEdges(g, x, y, width, height);
	}

	/**
	 * Runs only once: frameCornerTr serves as the loaded marker. The five frame images are cut
	 * from icon sheet 2 at fixed 4-pixel offsets, and nothing happens while alpha blending is off
	 * or when the sheet is missing.
	 */
	public static void loadFrameCorners()
	{
		if (Settings.alphaEnabled)
		{
			if (frameCornerTr == null)
			{
				Image sheet = Settings.loadIconImage(2);
				if (sheet != null)
				{
					frameCornerTr = cropImage(sheet, 0, 40, 4, 4, 0);
					frameCornerBl = cropImage(sheet, 4, 40, 4, 4, 0);
					frameCornerBr = cropImage(sheet, 0, 44, 4, 4, 0);
					frameEdgeBottom = cropImage(sheet, 4, 44, 1, 4, 0);
					// The right edge is the same 1x4 strip as the bottom edge, cropped with
					// transform 6 to become 4x1. In cropImage's RGB path, swapping the size of a
					// one-pixel-wide strip over the same row-major data already gives a quarter
					// turn.
					frameEdgeRight = cropImage(sheet, 4, 44, 1, 4, 6);
				}
			}
		}
	}

	/**
	 * Draws three things: the title line with used/total values at the top left, two centred
	 * language strings in the two text rows just above the bottom bar, and a date line inside the
	 * bottom bar.
	 */
	public static void drawStatusBar(final Graphics g)
	{
		String s;
		final int cx = AppCanvas.screenWidth >> 1;
		g.setColor(UiPainter.palette[59]);
		s = TextUtils.concat6(Settings.getTitle(), "(", TextUtils.expandTimestamp(Settings.usedValue + Settings.usedUnit), "/",
			TextUtils.expandTimestamp(Settings.totalValue + Settings.totalUnit), ")");
		UiPainter.drawText(g, 0, s, (byte) (2 + Settings.getMarginX()), 0, 20, 0);
		final int rowH = Settings.getCharHeight(0, 0);
		s = Settings.getLangString(218);
		g.setColor(UiPainter.palette[59]);
		UiPainter.drawText(g, 0, s, cx - (Settings.measureString(0, s, 0) >> 1), AppCanvas.screenHeight - AppCanvas.bottomBarHeight
			- (rowH * 2), 20, 0);
		s = new StringBuffer(Settings.getLangString(219)).append((char) (UiPainter.palette[59] >>> 16)).toString();
		UiPainter.drawText(g, 0, s, cx - (Settings.measureString(0, s, 0) >> 1), AppCanvas.screenHeight - (AppCanvas.bottomBarHeight + rowH),
			20, 0);
		// The date is only drawn when the current clip reaches into the bottom bar, and only if
		// its width plus 2 fits on the screen. Anchor 17 is TOP|HCENTER.
		if (g.getClipY() + g.getClipHeight() > AppCanvas.screenHeight - AppCanvas.bottomBarHeight)
		{
			final int by = AppCanvas.screenHeight - AppCanvas.bottomBarHeight;
			final int screenW = AppCanvas.screenWidth;
			final String d = TextUtils.formatHttpDate(TextUtils.formatTimeOfDay(-1, true, null, true));
			int len;
			if ((len = Settings.measureString(1, d, 0)) + 2 < screenW)
			{
				UiPainter.drawText(g, 1, d, screenW >> 1, by + 2, 17, 0);
			}
		}
	}

	/**
	 * Draws the loading screen's progress bar and the status text centred below it.
	 */
	public static void drawMainMenu(final Graphics g)
	{
		String s;
		final int screenH = AppCanvas.screenHeight;
		final int screenW = AppCanvas.screenWidth;
		// Screens 225 pixels tall or less put the bar 45 pixels above the bottom; taller screens
		// put it 80% of the way down. Example: height 320 gives y = 256, and the bar is at most
		// 180 pixels wide.
		final int y = (screenH <= 225) ? (screenH - 45) : (screenH * 80 / 100);
		final int w = Settings.minInt(screenW - 10, 180);
		final int barY = y - 4;
		final int rowH = Settings.getCharHeight(0, 0);
		final int textY0 = y + 4;
		final int textY = textY0 + Settings.minInt(15, (screenH - textY0 - rowH) / 2);
		// Progress is counted in units of 128 per menu level out of 1280. While the menu list is
		// loading, each item adds 512 to both the total and, once loaded, to the progress.
		int divisor = 1280;
		int progress = 128 * (1 + AppCanvas.menuLevel);
		if (Settings.isMenuVisible())
		{
			divisor = 1280 + 512 * Settings.menuItems.length;
			if (Settings.allLoaded)
			{
				progress += 512 * Settings.menuItems.length;
			}
			else
			{
				progress += (512 * Settings.maxInt(0, Settings.loadingIndex));
				if (Settings.loadingIndex == Settings.lastLoadingIndex && Settings.loadingIndex != -1)
				{
					// The item being loaded earns up to another 512 over 30 seconds. Example: 3
					// items, menu level 0, item 1 loading for 15 s gives 128 + 512 + 256 = 896 of
					// 2816.
					progress += (512 * Settings.clampInt((int) (System.currentTimeMillis() - Settings.lastLoadTime), 0,
						30000)
						/ 30000);
				}
				else
				{
					// A new loading index restarts the 30-second timer, so the time-based fraction
					// always belongs to the current item.
					Settings.lastLoadTime = System.currentTimeMillis();
					Settings.lastLoadingIndex = Settings.loadingIndex;
				}
			}
			// The phase advances every 512 ms and cycles 0..3. The last three characters of the
			// string are blanked from the end: three at phase 0 and none at phase 3. The string
			// therefore needs at least three characters.
			int phase = (int) ((System.currentTimeMillis() - Settings.lastLoadTime) >> 9) & 3;
			StringBuffer wb = new StringBuffer(Settings.getLangString(113));
			int wi = wb.length() - 4 + phase;
			for (int dotCount = 3 - phase; dotCount > 0; --dotCount)
			{
				wb.setCharAt(wi + dotCount, ' ');
			}
			s = wb.toString();
		}
		else
		{
			s = Settings.getLangString(134);
		}
		// The bar height is screenH / 32, clamped to 5..8. Example: 320 / 32 = 10, which clamps to
		// 8.
		int barH = Settings.clampInt(screenH / 32, 5, 8);
		drawProgressBar(g, (screenW - w) / 2, barY, w, barH, progress, divisor, false, false);
		g.setColor(UiPainter.palette[59]);
		UiPainter.drawText(g, 0, s, screenW >> 1, textY, 17, 0);
	}

	/**
	 * Copies a region of src into a new image. Unless noScaling is set it goes through ARGB
	 * pixels, so partial transparency survives. If that fails, or noScaling is set, it uses
	 * Image.createImage with the transform. Flip values of 0 or below mean no transform.
	 */
	public static Image cropImage(final Image src, int x, int y, int width, int height, final int flip)
	{
		Image img = null;
		if (!Settings.noScaling)
		{
			int[] rgb = new int[width * height];
			src.getRGB(rgb, 0, width, x, y, width, height);
			// For transform 6 only the size is swapped. That equals a real rotation only for
			// regions one pixel wide or tall, as loadFrameCorners uses.
			if (flip == 6)
			{
				int tmp = width;
				width = height;
				height = tmp;
			}
			// Without alpha blending, every pixel that is not fully opaque gets alpha 0, so
			// translucent pixels become fully transparent instead.
			if (!Settings.alphaEnabled)
			{
				for (int i = 0; i < rgb.length; ++i)
				{
					if (rgb[i] >>> 24 != 255)
					{
						rgb[i] &= 16777215;
					}
				}
			}
			img = createRgbImage(rgb, width, height, true);
			// The swap is undone so that the fallback below reads the source region with its
			// original size.
			if (img == null && flip == 6)
			{
				int tmp = width;
				width = height;
				height = tmp;
			}
		}

		if (img == null)
		{
			img = Image.createImage(src, x, y, width, height, flip > 0 ? flip : 0);
		}
		return img;
	}

	private static Image createEmptyImage(final int width, final int height)
	{
		try
		{
			return Image.createImage(width, height);
		}
		catch (Throwable err)
		{
		}
		return null;
	}

	public static Image createImageFromBytes(final byte[] data, final int offset, final int len)
	{
		try
		{
			return Image.createImage(data, offset, len);
		}
		catch (Throwable err)
		{
		}
		return null;
	}

	/**
	 * Decodes image bytes and scales them by scale/256: 256 means original size. The first byte
	 * picks the format. 82 and 67 mark the two raw pixel formats handled at the end; -119 is the
	 * first byte of the PNG signature; anything else goes to JpegDecoder unless rawImageOnly is
	 * set. Any Throwable triggers one retry after the image cache is shrunk.
	 */
	public static Image decodeImageScaled(byte[] data, int offset, int len, int scale, final Object[] extras)
	{
		Image img = null;
		int tries = 1;
		byte[] tmp;
		while (true)
		{
			try
			{
				// With copyOffset, a slice that does not start at 0 is copied into its own array
				// first, so every later read starts at offset 0.
				if (Settings.copyOffset && offset != 0)
				{
					tmp = new byte[len];
					System.arraycopy(data, offset, tmp, 0, len);
					data = tmp;
					offset = 0;
				}
				if (data[offset] != 82 && data[offset] != 67)
				{
					if (!Settings.rawImageOnly && data[offset] != -119)
					{
						JpegDecoder nj = new JpegDecoder();
						if (scale == 256)
						{
							if (nj.decode(data, offset, len, 0, false) == 0
								&& nj.scaledWidth != 0 && nj.scaledHeight != 0)
							{
								img = createRgbImage(nj.pixels, nj.scaledWidth, nj.scaledHeight, false);
							}
						}
						else
						{
							// A scaled decode is refused once introFinished is set, the flag the
							// intro benchmark sets on slow devices.
							if (Settings.introFinished)
							{
								return null;
							}
							// Picks a decode reduction shift, starting at 3 and stepping down
							// until 256 >> res exceeds scale. Example: scale 100 rejects 3 (32)
							// and 2 (64) and stops at 1 (128); scale 30 stays at 3.
							int res = 3;
							while (256 >> res <= scale)
							{
								--res;
							}
							int header;
							// The header-only pass packs one dimension into each 16-bit half of
							// its result. If either dimension shifts down to zero at this
							// reduction, the method returns null.
							if (((header = nj.decode(data, offset, len, res, true)) & -65536) >> res + 16 == 0
								|| (header & 65535) >> res == 0)
							{
								return null;
							}
							if (nj.decode(data, offset, len, res, false) == 0)
							{
								// Rounds frameHeight × scale / 256 up: (n << 8) + 65535 >> 16 is
								// the ceiling of n / 256. Example: frameHeight 480 and scale 100
								// give 187.5, rounded up to 188.
								int targetH = (nj.frameHeight * scale << 8) + 65535 >> 16;
								int[] rgb = resampleBilinear(nj.pixels, nj.scaledWidth, nj.scaledHeight, targetH, true, false);
								img = createRgbImage(rgb, rgb.length / targetH, targetH, true);
							}
						}
					}
					else
					{
						img = createImageFromBytes(data, offset, len);
						if (scale != 256)
						{
							// For PNG and platform formats, scaling is refused in rgbMode, with
							// noResample, or after introFinished. Alpha is kept through the resize
							// only for PNG input.
							if (Settings.rgbMode || Settings.noResample || Settings.introFinished)
							{
								return null;
							}
							img = resizeImage(img, -1, (img.getHeight() * scale << 8) + 65535 >> 16, true,
								data[offset] == -119);
						}
					}
					// An image with zero height is treated as a failed decode.
					if (img != null && img.getHeight() == 0)
					{
						img = null;
					}
					return img;
				}
				// In the raw formats, width and height are single signed bytes after the marker.
				// The pixel data starts at offset + 3.
				int wi = data[offset + 1];
				byte he = data[offset + 2];
				try
				{
					int[] rgb = new int[wi * he];
					// Format 82 stores four bytes per pixel in A, R, G, B order.
					if (data[offset] == 82)
					{
						offset += 3;
						for (int i = 0; i < wi * he; ++i)
						{
							rgb[i] = ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16)
								+ ((data[offset + 2] & 255) << 8) + (data[offset + 3] & 255);
							offset += 4;
						}
					}
					else
					{
						// Format 67 is inflated to two bytes per pixel. Each 4-bit nibble is
						// widened to a byte by repeating it: the first byte holds alpha and red,
						// the second green and blue. Example: 0xF3 0x8C gives 0xFF3388CC.
						tmp = new byte[wi * he << 1];
						BlockInflater inf = new BlockInflater(tmp, (byte) 0);
						inf.setInput(data, offset + 3, len - 3);
						inf.inflate(null, 0, tmp.length);
						for (int i = 0; i < wi * he << 1; ++i)
						{
							int a = (tmp[i] & 240) >>> 4 | (tmp[i] & 240);
							int r = (tmp[i] & 15) << 4 | (tmp[i] & 15);
							int g = (tmp[++i] & 240) >>> 4 | (tmp[i] & 240);
							int b = (tmp[i] & 15) << 4 | (tmp[i] & 15);
							rgb[i >> 1] = (a << 24) + (r << 16) + (g << 8) + b;
						}
					}
					// With a 3-slot extras array, the raw pixels, width and height are handed back
					// and null is returned, so the caller can post-process them. Only the raw
					// formats fill extras.
					if (extras != null && extras.length == 3)
					{
						extras[0] = rgb;
						extras[1] = new Integer(wi);
						extras[2] = new Integer(he);
						return null;
					}
					return img = createRgbImage(rgb, wi, he, true);
				}
				catch (Throwable ignored)
				{
				}
				return null;
			}
			catch (Throwable any)
			{
				if (img == null && tries < 2)
				{
					int attempt = tries - 1;
					// tries is capped at 2, so attempt is always 0 here and the argument evaluates
					// to 0. The loop then retries the whole decode once.
					Settings.shrinkImageCache(((attempt | -attempt) >>> 31) * 3, null);
					++tries;
					continue;
				}
				return img;
			}
		}
	}

	/**
	 * Composites stored ARGB pixels over a background color and returns an opaque image. The
	 * background color for each row is taken from bgs, counting from its end: the bottom row uses
	 * the last entry, and rows above the start of the array reuse entry 0.
	 */
	private static Image applyAlphaMask(final Object[] extras, final int[] bgs, final int offset)
	{
		if (extras == null || extras.length != 3)
		{
			return null;
		}
		int wi = ((Integer) extras[1]).intValue();
		int he = ((Integer) extras[2]).intValue();
		int b;
		int[] rgb = (int[]) extras[0];
		int[] rgb2 = new int[wi * he];
		for (int j = 0; j < he; ++j)
		{
			final int all = Settings.clampInt(((bgs.length + j) - he) - 1, 0, bgs.length - 1);
			for (int i = 0; i < wi; ++i)
			{
				int index = j * wi + i;
				// alpha runs from 1 to 256, so alpha/256 and (256 - alpha)/256 are the blend
				// weights. Pixels with stored alpha 3 or less take the background color unchanged.
				int alpha = (rgb[index] >>> 24) + 1;
				int mask = 16711680;
				if (alpha > 4)
				{
					for (b = 0; b < 3; ++b)
					{
						// Each channel is blended in its own bit position. >>> is used because the
						// red products can pass 2^31. Example: 0x80FF0000 over white gives red
						// 0xFF and green and blue 0x7E each, so 0xFF7E7E.
						rgb2[index] |= ((alpha * (rgb[index] & mask))
							+ ((256 - alpha) * (bgs[all] & mask)) >>> 8 & mask);
						mask >>= 8;
					}
				}
				else if (alpha > 252)
				{
					rgb2[index] = rgb[index];
				}
				else
				{
					rgb2[index] = bgs[all];
				}
			}
		}
		return createRgbImage(rgb2, wi, he, false);
	}

	/**
	 * Returns coord × scale / size, but never less than 1, to keep the aspect ratio. Example: a
	 * 200x100 image scaled to height 50 gets width 100. size must not be zero.
	 */
	public static int scaleValue(int coord, int size, int scale)
	{
		return Settings.maxInt(1, (coord * scale) / size);
	}

	/**
	 * Scales an image while keeping its aspect ratio. A width of -1 means the height is given; any
	 * other width ignores the height argument and derives it. A null image is returned as it is,
	 * and an image already at the target size is returned without copying.
	 */
	public static Image resizeImage(Image base_image, int width, int height, boolean smooth, boolean alpha)
	{
		if (base_image == null)
		{
			return base_image;
		}
		int base_height = base_image.getHeight();
		int base_width = base_image.getWidth();
		if (width == -1)
		{
			width = scaleValue(base_width, base_height, height);
		}
		else
		{
			height = scaleValue(base_height, base_width, width);
		}
		if (base_width != width || base_height != height)
		{
			int[] pixel = new int[base_width * base_height];
			base_image.getRGB(pixel, 0, base_width, 0, 0, base_width, base_height);
			pixel = resampleBilinear(pixel, base_width, base_height, height, smooth, alpha);
			// resampleBilinear works out the width itself, so the new width is taken back from the
			// array length.
			base_image = createRgbImage(pixel, pixel.length / height, height, true);
		}
		return base_image;
	}

	/**
	 * Resamples to the given height, with the width derived by scaleValue. One 8.8 fixed-point
	 * step, base_height × 256 / height, serves both axes. Example: 100 rows down to 50 gives scale
	 * 512, a step of two source pixels.
	 */
	private static int[] resampleBilinear(final int[] pixel, final int base_width, final int base_height, final int height,
		final boolean smooth, final boolean alpha)
	{
		int x_base;
		int y_base;
		int width;
		width = scaleValue(base_width, base_height, height);
		if (base_width == width && base_height == height)
		{
			return pixel;
		}
		final int scale = (base_height << 8) / height;
		final int[] newPixel = new int[width * height];
		for (int row = 0; row < height; ++row)
		{
			y_base = Settings.minInt(((row * scale) >> 8), base_height);
			final int ydiff = (row * scale) - (y_base << 8);
			for (int col = 0; col < width; ++col)
			{
				x_base = Settings.minInt(((col * scale) >> 8), base_width);
				int offset = (width * row) + col;
				if (smooth)
				{
					// x_diff and ydiff are the 0..255 fractional parts. Weights of (255 - d) and d
					// sum to 255 on each axis, so dividing by 65025 (255 × 255) restores the
					// channel range.
					final int x_diff = (col * scale) - (x_base << 8);
					final int x_next = Settings.minInt(x_base + 1, base_width - 1);
					final int y_next = Settings.minInt(y_base + 1, base_height - 1);
					final int c00 = pixel[(base_width * y_base) + x_base];
					final int c01 = pixel[(base_width * y_base) + x_next];
					final int c10 = pixel[(base_width * y_next) + x_base];
					final int c11 = pixel[(base_width * y_next) + x_next];
					newPixel[offset] = 0;
					// Channels are built from bit 24 (alpha) or bit 16 down to 0 in steps of 8.
					// Without alpha, the alpha byte is left at 0 and then forced opaque below.
					for (int i = alpha ? 24 : 16; i >= 0; i -= 8)
					{
						newPixel[offset] += (Settings.extractByte(c00, i) * (255 - x_diff) * (255 - ydiff)
							+ Settings.extractByte(c01, i) * x_diff * (255 - ydiff)
							+ Settings.extractByte(c10, i) * (255 - x_diff) * ydiff
							+ Settings.extractByte(c11, i) * x_diff * ydiff) / 65025 << i;
					}
				}
				else
				{
					newPixel[offset] = pixel[(base_width * y_base) + x_base];
				}
				if (!alpha)
				{
					newPixel[offset] |= -16777216;
				}
			}
		}
		return newPixel;
	}

	/**
	 * Returns an image fitted to the pixel size index, served from imageCache when it can be. -1
	 * means AppCanvas.defaultSize. A size larger than the default only shrinks oversized images,
	 * while other sizes resize to exactly index. Images wider than index are then scaled down to
	 * that width.
	 */
	public static Image loadCachedImage(byte[] data, int index)
	{
		Object[] extras = new Object[3];
		final int requested = index;
		boolean flag2 = false;
		if (index == -1)
		{
			index = AppCanvas.defaultSize;
		}
		boolean flag = index > AppCanvas.defaultSize;
		Image img;
		if (data != null && data.length != 0)
		{
			if (Settings.useImageCache)
			{
				if (imageCache == null)
				{
					initImageCache();
				}
				Object[] entry = null;
				// Cache keys are compared with equals on byte arrays, which compares identity.
				// Only the same array instance can hit, and only when the stored size value
				// matches index.
				for (int slot = imageCache.keys.length - 1; slot >= 0; --slot)
				{
					if (data.equals(imageCache.keys[slot]))
					{
						entry = new Object[] { imageCache.values[slot], imageCache.extras[slot] };
						break;
					}
				}
				if (entry != null && entry[0] != null && entry[0] instanceof Image
					&& Settings.getIntAt(entry, 1) == index)
				{
					return (Image) entry[0];
				}
			}
			// extras are requested only when alpha blending is off or noScaling is set. For raw
			// formats the pixels then come back unbuilt and are flattened onto white below.
			img = decodeImageScaled(data, 0, data.length, 256,
				(!Settings.alphaEnabled || Settings.noScaling) ? extras : null);
		}
		else
		{
			// Null or empty data falls back to icon 17. flag2 keeps that shared icon out of the
			// cache and out of the extras path.
			img = AppCanvas.icons[17];
			flag2 = true;
		}
		if (index == -2)
		{
			if (img != null)
			{
				index = AppCanvas.defaultSize << 1;
			}
			flag = false;
		}
		// Raw pixels are resampled to height index when needed, and the stored width and height
		// are updated. They are then composited over the white entry in bgs, so transparent areas
		// become white.
		if (!flag2 && extras[0] != null)
		{
			if (!flag && ((Integer) extras[2]).intValue() != index || ((Integer) extras[2]).intValue() > index)
			{
				extras[0] = resampleBilinear((int[]) extras[0], ((Integer) extras[1]).intValue(), ((Integer) extras[2]).intValue(), index, true,
					true);
				extras[1] = new Integer(((int[]) extras[0]).length / index);
				extras[2] = new Integer(index);
			}
			int[] bgs = new int[1];
			bgs[0] = 16777215;
			img = applyAlphaMask(extras, bgs, 0);
		}
		else if (img != null && (!flag && img.getHeight() != index || img.getHeight() > index)
			&& !Settings.noScaling)
		{
			img = resizeImage(img, -1, index, true, true);
		}
		if (img != null && img.getWidth() > index && !Settings.noScaling)
		{
			img = resizeImage(img, index, -1, true, true);
		}
		// The cache stores the size as it was requested, before -1 was mapped to the default.
		if (!flag2 && Settings.useImageCache)
		{
			imageCache.add(data, img, new Integer(requested));
		}
		return img;
	}

	private static void initImageCache()
	{
		imageCache = new SlotTable(20);
	}

	/**
	 * Drops every cached image. A fresh table is created only while caching is enabled.
	 */
	public static void clearImageCache()
	{
		imageCache = null;
		if (Settings.useImageCache)
		{
			initImageCache();
		}
	}

	/**
	 * Saves the current clip and sets the clip to the intersection of it with the given rectangle.
	 * Graphics.setClip replaces the clip rather than intersecting, so the intersection is computed
	 * here. The latest saved clip lives in Settings fields and older ones go onto clipStack, so
	 * any balanced push/pop nesting restores correctly.
	 */
	public static void pushClipRect(final Graphics g, final int x, final int y, final int width, final int height)
	{
		if (Settings.clipSaved)
		{
			int[] val = new int[4];
			val[0] = Settings.savedClipX;
			val[1] = Settings.savedClipY;
			val[2] = Settings.savedClipW;
			val[3] = Settings.savedClipH;
			Settings.clipStack.push(val);
		}
		Settings.clipSaved = true;
		Settings.savedClipX = g.getClipX();
		Settings.savedClipY = g.getClipY();
		Settings.savedClipW = g.getClipWidth();
		Settings.savedClipH = g.getClipHeight();
		final int clipX = Settings.savedClipX;
		final int clipY = Settings.savedClipY;
		final int clipWidth = Settings.savedClipW;
		final int clipHeight = Settings.savedClipH;
		int x2, y2, w2, h2;
		if (rectsOverlap(x, y, width, height, clipX, clipY, clipWidth, clipHeight))
		{
			x2 = Settings.maxInt(x, clipX);
			y2 = Settings.maxInt(y, clipY);
			// Computes the intersection width. Example: rectangle x 5, width 20 against a clip
			// from 10 to 20 gives x2 = 10 and w2 = 10. A rectangle ending at 15 gives w2 = 5.
			w2 = x < clipX ? (clipX + clipWidth > x + width ? x + width - clipX : clipWidth)
				: (x + width > clipX + clipWidth ? clipX + clipWidth - x : width);
			h2 = y < clipY ? (clipY + clipHeight > y + height ? y + height - clipY : clipHeight)
				: (y + height > clipY + clipHeight ? clipY + clipHeight - y : height);
			g.setClip(x2, y2, w2, h2);
		}
		else
		{
			// If there is no overlap the clip becomes empty, so drawing does nothing until the
			// matching pop.
			g.setClip(0, 0, 0, 0);
		}
	}

	/**
	 * Restores the clip saved by the latest pushClipRect. Each push must be matched by exactly one
	 * pop.
	 */
	public static void popClipRect(final Graphics g)
	{
		if (Settings.clipSaved)
		{
			Settings.clipSaved = false;
			g.setClip(Settings.savedClipX, Settings.savedClipY, Settings.savedClipW, Settings.savedClipH);
		}
		else
		{
			int[] val = (int[]) Settings.clipStack.pop();
			g.setClip(val[0], val[1], val[2], val[3]);
		}
	}

	/**
	 * Fills a rectangle in the given color. With fixColors and stipple off, the color is first
	 * masked with palette 109. Colors that land on palette 110 or 111 after masking get 0x11 bits
	 * ORed into every channel before or after the mask.
	 */
	public static void fillColorRect(final Graphics g, final int x, final int y, final int width, final int height,
		int color, final boolean stipple)
	{
		if (!stipple && Settings.fixColors)
		{
			if ((color & UiPainter.palette[109]) == UiPainter.palette[110]
					|| (color & UiPainter.palette[109]) == UiPainter.palette[111])
			{
				color = (color | 0xff111111) & UiPainter.palette[109];
			}
			else
			{
				color &= UiPainter.palette[109];
			}
			if (color == UiPainter.palette[110] || color == UiPainter.palette[111])
			{
				color |= 0xff111111;
			}
		}
		g.setColor(color);
		// With clipFill, the fill covers the intersection with the current clip, and nothing is
		// filled when that intersection is empty.
		if (Settings.clipFill)
		{
			pushClipRect(g, x, y, width, height);
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipW = g.getClipWidth();
			final int clipH = g.getClipHeight();
			if (clipH > 0 && clipW > 0)
			{
				g.fillRect(clipX, clipY, clipW, clipH);
				g.drawLine(clipX, clipY + clipH - 1, clipX + clipW - 1, clipY + clipH - 1);
			}
			popClipRect(g);
		}
		else
		{
			g.fillRect(x, y, width, height);
		}
	}

	public static void fillPanel(final Graphics g, final int x, final int y, final int width, final int height,
		final boolean clip)
	{
		int color;
		if (Settings.alphaEnabled)
		{
			color = UiPainter.palette[44];
		}
		else
		{
			color = UiPainter.palette[45];
		}
		drawPanel(g, x, y, width, height, color, clip);
	}

	/**
	 * Draws a panel with ends rounded by diffY pixels: 5 when both sides exceed 15, 1 otherwise,
	 * and 0 when clip is false. With alpha blending, the color's alpha is ANDed with 0xB9, so it
	 * never reaches the opaque branches (252 and up) of drawTranslucentPanel.
	 */
	public static void drawPanel(final Graphics g, final int x, final int y, final int width, final int height,
		final int color, final boolean clip)
	{
		int diffY = clip ? (Settings.minInt(width, height) > 15 ? 5 : 1) : 0;
		if (Settings.alphaEnabled)
		{
			drawTranslucentPanel(g, x, y, width, height, 0xb9ffffff & color, diffY, true);
			return;
		}
		pushClipRect(g, x, y, width, height);
		fillColorRect(g, x, y + diffY, width, height - (diffY << 1), color, true);
		// Each end row is indented a little less than the one before. For diffY 5, diffX goes 20 →
		// 11, 6, 4, 3, 3, so the rows are indented 5, 3, 2, 1, 1 pixels per side. drawLine reuses
		// the color fillColorRect just set.
		int diffX = diffY << 2;
		for (int i = 0; i < diffY; ++i)
		{
			diffX = (diffX >> 1) + 1;
			g.drawLine(x + (diffX >> 1), y + i, x + width - (diffX >> 1) - 1, y + i);
			g.drawLine(x + (diffX >> 1), y + height - i - 1, x + width - (diffX >> 1) - 1,
				y + height - i - 1);
		}
		popClipRect(g);
	}

	/**
	 * Draws a panel box containing the title text and returns the box's content width, the text
	 * width plus 3. The box itself is drawn w + 3 wide, at the top of the screen.
	 */
	public static int drawLabelBox(final Graphics g, final int x, final int y, final String title)
	{
		int w;
		int h;
		w = Settings.measureString(0, title, 0) + 3;
		// Sizes of 13 or 14, just short of 15 but over it once 3 is added, are bumped to 16.
		// Example: a 14-pixel font height becomes 16.
		if ((h = Settings.getCharHeight(0, 0)) < 15 && h + 3 > 15)
		{
			h = 16;
		}
		if (w < 15 && w + 3 > 15)
		{
			w = 16;
		}
		drawPanel(g, x, 0, w + 3, h + 3, UiPainter.palette[46], true);
		fillPanel(g, x + 1, 1, w + 1, h + 1, true);
		g.setColor(UiPainter.palette[46]);
		UiPainter.drawText(g, 0, title, x + 3, 2, 20, 0);
		return w;
	}

	/**
	 * While a hold is pending and blending is on, draws a translucent strip stretched from a 3-row
	 * or 3-column image: first slice, middle slice repeated, last slice. Otherwise it draws an
	 * opaque bevelled box in palette 32–35.
	 */
	public static void drawScrollTrack(final Graphics g, int x, int y, final int width, final int height,
		final boolean arrowsH)
	{
		Graphics gfx;
		Image img;
		int col;
		if (AppCanvas.canvas.pendingHold != -1 && Settings.alphaEnabled)
		{
			// Both strip images are built once and kept in public static fields.
			if (scrollArrowH == null || scrollArrowV == null)
			{
				img = Image.createImage(4, 3);
				gfx = img.getGraphics();
				gfx.setColor(16777215);
				gfx.fillRect(0, 0, 4, 3);
				gfx.setColor(UiPainter.palette[32]);
				gfx.drawLine(1, 0, 2, 0);
				gfx.drawLine(0, 1, 0, 1);
				gfx.drawLine(3, 1, 3, 1);
				gfx.drawLine(1, 2, 2, 2);
				gfx.setColor(UiPainter.palette[33]);
				gfx.drawLine(1, 1, 1, 1);
				gfx.setColor(UiPainter.palette[34]);
				gfx.drawLine(2, 1, 2, 1);
				scrollArrowH = tintToTransparent(img, 4, 3);
				img = Image.createImage(3, 4);
				gfx = img.getGraphics();
				gfx.setColor(16777215);
				gfx.fillRect(0, 0, 3, 4);
				gfx.setColor(UiPainter.palette[32]);
				gfx.drawLine(1, 0, 1, 0);
				gfx.drawLine(0, 1, 0, 2);
				gfx.drawLine(2, 1, 2, 2);
				gfx.drawLine(1, 3, 1, 3);
				gfx.setColor(UiPainter.palette[33]);
				gfx.drawLine(1, 1, 1, 1);
				gfx.setColor(UiPainter.palette[34]);
				gfx.drawLine(1, 2, 1, 2);
				scrollArrowV = tintToTransparent(img, 3, 4);
			}
			// arrowsH draws a 4-pixel-wide strip running down height + 1 rows, shifted one pixel
			// left. Otherwise the strip runs across width columns, 4 pixels tall and shifted one
			// pixel up.
			if (arrowsH)
			{
				--x;
				g.drawRegion(scrollArrowH, 0, 0, 4, 1, 0, x, y, 20);
				for (col = y + 1; col <= y + height - 1; ++col)
				{
					g.drawRegion(scrollArrowH, 0, 1, 4, 1, 0, x, col, 20);
				}
				g.drawRegion(scrollArrowH, 0, 2, 4, 1, 0, x, y + height, 20);
			}
			else
			{
				--y;
				g.drawRegion(scrollArrowV, 0, 0, 1, 4, 0, x, y, 20);
				for (col = x + 1; col <= (x + width) - 2; ++col)
				{
					g.drawRegion(scrollArrowV, 1, 0, 1, 4, 0, col, y, 20);
				}
				g.drawRegion(scrollArrowV, 2, 0, 1, 4, 0, x + width - 1, y, 20);
			}
		}
		else
		{
			g.setColor(UiPainter.palette[32]);
			g.drawRect(x, y, width, height);
			g.setColor(UiPainter.palette[33]);
			g.fillRect(x + 2, y + 2, width - 3, height - 3);
			g.setColor(UiPainter.palette[34]);
			g.drawLine(x + 1, y + 1, x + 1, (y + 1) + height - 3);
			g.drawLine(x + 1, y + 1, (x + 1) + width - 2, y + 1);
			g.setColor(UiPainter.palette[35]);
			g.drawLine((x + width) - 1, y + 2, (x + width) - 1, y + height - 1);
			g.drawLine(x + 1, (y + 1) + height - 2, (x + 1) + width - 2, (y + 1) + height - 2);
		}
	}

	/**
	 * Turns white pixels into palette 32's color at alpha 0x20 and gives every other pixel alpha
	 * 0xA0, keeping its RGB.
	 */
	private static Image tintToTransparent(final Image img, final int width, final int height)
	{
		int a;
		int rgb[] = new int[width * height];
		img.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; ++i)
		{
			a = rgb[i] & 16777215;
			if (a == 16777215)
			{
				rgb[i] = 536870912 | (UiPainter.palette[32] & 16777215);
			}
			else
			{
				rgb[i] = 0xa0000000 | a;
			}
		}
		return createRgbImage(rgb, width, height, true);
	}

	/**
	 * Decodes from the start of data: offset is not used. PNG input, or any input when
	 * rawImageOnly is set, goes to the platform decoder; the rest goes to JpegDecoder. Any failure
	 * yields null.
	 */
	public static Image decodeImage(final byte[] data, final int offset, final int len)
	{
		Image img = null;
		JpegDecoder nj;

		try
		{
			if (Settings.rawImageOnly || data[0] == -119)
			{
				return createImageFromBytes(data, 0, len);
			}
			nj = new JpegDecoder();
			if (nj.decode(data, 0, len, 0, false) == 0 && nj.frameWidth > 0 && nj.frameHeight > 0)
			{
				img = createRgbImage(nj.pixels, nj.scaledWidth, nj.scaledHeight, false);
			}
		}
		catch (Throwable any)
		{
		}
		return img;
	}

	/**
	 * Retries without alpha processing if the first attempt throws. The second attempt only
	 * catches Exception, so an Error thrown there reaches the caller.
	 */
	public static Image createRgbImage(final int[] rgb, final int width, final int height, final boolean alpha)
	{
		try
		{
			return Image.createRGBImage(rgb, width, height, alpha);
		}
		catch (Throwable err)
		{
		}
		try
		{
			return Image.createRGBImage(rgb, width, height, false);
		}
		catch (Exception retryErr)
		{
		}
		return null;
	}

	public static Image loadImageResource(final String path)
	{
		try
		{
			return Image.createImage(Settings.openResource(path));
		}
		catch (Exception err)
		{
		}
		return null;
	}

	/**
	 * The fill is w × total / max in long arithmetic, and 0 when max is 0. Example: w 180, total
	 * 896 and max 2816 fill 57 pixels. A total above max is clamped and forces flag, which draws
	 * the fill in inverted colors.
	 */
	public static void drawProgressBar(Graphics g, final int x, final int y, final int w, final int h, long total,
		long max, boolean flag, final boolean rev)
	{
		if (total > max)
		{
			total = max;
			flag = true;
		}
		int i = (int) ((max == 0 ? 0 : w * total / max));
		drawProgressFill(g, x, y, w, h, i, flag, false);
		// The second pass repaints the whole track first. With rev, only a 10-pixel block ending
		// at the fill position is left visible.
		if (rev)
		{
			drawProgressFill(g, x, y, w, h, i - 10, flag, true);
		}
	}

	private static void drawProgressFill(final Graphics g, final int x, final int y, final int width, final int height,
		final int fill, final boolean flag, final boolean second)
	{
		// Passes height + 1 because fillGradientRows draws one row fewer than it is given, so the
		// track covers exactly height rows.
		fillGradientRows(g, null, x, y, width, height + 1, UiPainter.palette[18], UiPainter.palette[19], 1);
		g.setColor(UiPainter.palette[21]);
		g.drawLine(x + 1, y, x + width - 2, y);
		g.setColor(UiPainter.palette[22]);
		g.drawLine(x, y + 1, x + width - 1, y + 1);
		int start, psize;
		if (second)
		{
			start = x + fill;
			psize = 10;
		}
		else
		{
			start = x;
			psize = fill;
		}
		if (psize > 0)
		{
			// XOR with 0xFFFFFFFF flips every bit of the fill colors. The alpha byte flips too,
			// but setColor ignores it.
			fillGradientRows(g, null, start, y, psize, height + 1, flag ? 0xffffffff ^ UiPainter.palette[16] : UiPainter.palette[16],
				flag ? 0xffffffff ^ UiPainter.palette[17] : UiPainter.palette[17], 1);
			final int end = (start + psize) - 1;
			// delta is the number of free columns after the fill. Up to three fading edge lines,
			// in palette 20, 21 and 22, are drawn only where they fit.
			int delta = x + width - end - 1;
			if (delta > 0)
			{
				g.setColor(UiPainter.palette[20]);
				g.drawLine(end + 1, y + 1, end + 1, y + height - 2);
				g.drawLine(end, y + height - 1, end, y + height - 1);
			}
			if (delta >= 2)
			{
				g.setColor(UiPainter.palette[21]);
				g.drawLine(end + 2, y + 1, end + 2, y + height - 2);
				g.drawLine(end + 1, y + height - 1, end + 1, y + height - 1);
			}
			if (delta >= 3)
			{
				g.setColor(UiPainter.palette[22]);
				g.drawLine(end + 3, y + 2, end + 3, y + height - 2);
				g.drawLine(end + 2, y + height - 1, end + 2, y + height - 1);
			}
		}
	}

	public static byte[] encodeImageToBytes(final String name)
	{
		Image src = AppCanvas.icons[DataStore.findIndex(name, false)];
		Image img = Image.createImage(src.getWidth(), src.getHeight());
		Graphics gfx = img.getGraphics();
		gfx.drawImage(src, 0, 0, 20);
		final Image dot = AppCanvas.icons[62];
		// Anchor 40 is BOTTOM|RIGHT at (w - 1, h - 1) of the overlay itself. Its pixels therefore
		// sit at the top-left corner of the copy, shifted one pixel up and left.
		gfx.drawImage(dot, dot.getWidth() - 1, dot.getHeight() - 1, 40);
		byte[] ret = null;
		try
		{
			ret = ImageEncoder.encodePngSynced(img, true);
		}
		catch (Throwable anye)
		{
		}
		finally
		{
			// The canvas is updated whether or not PNG encoding succeeded. The method returns null
			// on failure.
			AppCanvas.canvas.update(true, AppCanvas.canvas.currentSession);
		}
		return ret;
	}

	public static Image loadImage(final String path, byte[] bytes)
	{
		Image img = null;
		InputStream in = null;
		FileHandle fsFile = null;
		if (path != null)
		{
			try
			{
				fsFile = (FileHandle) FileFactory.openFile(null, path, Connector.READ);
				in = fsFile.openInputStream();
				img = Image.createImage(in);
			}
			catch (Throwable any)
			{
			}
			Settings.closeQuietly(in);
			Settings.closeQuietly(fsFile);
		}
		// DataStore is only read when nothing loaded yet, skipFileLoad is unset and the caller
		// supplied no bytes.
		if (img == null && !Settings.skipFileLoad && bytes == null)
		{
			try
			{
				img = createImageFromBytes(bytes = DataStore.readFile(path), 0, bytes.length);
			}
			catch (Throwable any)
			{
			}
		}
		if (img == null)
		{
			try
			{
				img = decodeImage(bytes, 0, bytes.length);
			}
			catch (Throwable any)
			{
			}
		}
		if (img == null && path != null)
		{
			try
			{
				img = Image.createImage(TextUtils.concat2("file:///", path));
			}
			catch (Throwable any)
			{
			}
		}
		if (img == null && bytes != null)
		{
			try
			{
				int quality = 0;
				int res;
				JpegDecoder nj;
				// Retries the JPEG at increasing reduction shifts while the reduced width still
				// exceeds the canvas width. Example: width 1600 on a 240-pixel canvas tries shifts
				// 0, 1 and 2, then stops at 1600 >> 3 = 200.
				do
				{
					nj = new JpegDecoder();
					res = nj.decode(bytes, 0, bytes.length, 0, true) >> 16;
					try
					{
						nj.decode(bytes, 0, bytes.length, quality++, false);
						img = createRgbImage(nj.pixels, nj.scaledWidth, nj.scaledHeight, false);
					}
					catch (Throwable any)
					{
					}
				} while (img == null && res >> quality > AppCanvas.canvas.getWidth());
			}
			catch (Throwable any)
			{
			}
		}
		if (img == null && bytes != null)
		{
			img = decodeImageScaled(bytes, 0, bytes.length, 256, null);
		}
		return img;
	}

	/**
	 * Returns PNG bytes for data in the two raw formats when reencodeFlag is set. Any other input,
	 * or a failed encode, returns the array passed in.
	 */
	public static byte[] reencodeIfNeeded(byte[] data)
	{
		byte[] out;
		out = data;
		try
		{
			if (Settings.reencodeFlag && (data[0] == 67 || data[0] == 82))
			{
				Image temp = decodeImageScaled(data, 0, data.length, 256, null);
				if ((out = ImageEncoder.encodePng(temp)) == null)
				{
					out = data;
				}
			}
		}
		catch (Throwable any)
		{
		}
		return out;
	}

	/**
	 * Draws h horizontal lines, each in data[i] and starting at column 0. Unlike fillGradientRows'
	 * output, data is indexed from 0, not by absolute row.
	 */
	public static void drawColorRows(Graphics g, int[] data, int x, int y, int w, int h)
	{
		for (int i = 0; i < h; ++i)
		{
			g.setColor(data[i]);
			g.drawLine(0, y + i, w, y + i);
		}
	}

	private static Image cornerImage;
	/**
	 * Key for the panel cache. Both start at 0, and any color with alpha 0 returns before the
	 * cache check, so the first visible panel always rebuilds.
	 */
	private static int lastAlpha;
	private static int lastColor;

	/**
	 * ARGB values of the 5x5 corner, or null when the last build had no inset.
	 */
	private static int[] cornerColors;

	private static int[] cornerFlipBoth;

	private static int[] cornerFlipV;

	private static int[] cornerFlipH;

	/**
	 * The 8x8 panel tile, filled with the current panel color.
	 */
	private static int[] pixelBuffer = new int[64];

	private static int[] shadowMask;

	private static Image tileImage;

	public static Image scrollArrowH;

	public static Image scrollArrowV;

	private static Image frameCornerTr;

	private static Image frameCornerBl;

	private static Image frameCornerBr;

	private static Image frameEdgeBottom;

	private static Image frameEdgeRight;

	/**
	 * Created lazily by loadCachedImage and replaced by clearImageCache.
	 */
	private static SlotTable imageCache;

	public static int[] scratchPixels;
}
