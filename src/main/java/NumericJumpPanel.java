/*
 * Shows numbered labels over a page's entries and lets digit keys jump to one. start takes int[]
 * entries from the page model and begins a press animation held in static fields. advancePress
 * steps that animation and queues a relayout, and paint draws each label whose number still
 * extends the typed digits. onDigitKey grows the canvas digit buffer until it names an entry, then
 * resets the panel and points the model at that entry's target.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumericJumpPanel {
	/**
	 * Static, so every panel shares the animation state that the static isPressPending reads.
	 */
	private static int pressWindow;
	private static int pressCount;
	/**
	 * -1 means no animation has started; reset puts it back.
	 */
	private static long pressStart = -1;
	private final Session context;
	private final Flags model;
	private Image[] digitImages;
	private Image[] highlightImages;
	private Hashtable scaledCache;
	/**
	 * Each element is an int[] whose [0] and [1] are page coordinates, [4] the model target index
	 * and [5] the label number.
	 */
	private Vector entries;

	public NumericJumpPanel(Session context) {
		this.context = context;
		this.model = context.page;
	}

	public final void start() {
		this.entries = this.model.buildEntries();
		// Both start at minus half the measured width of "1"; advancePress then passes them with 0
		// and a 300 ms span to Settings.interpolate.
		pressCount = pressWindow = -Settings.measureString(1, "1", 0) >> 1;
		pressStart = System.currentTimeMillis();
	}

	public static boolean isPressPending() {
		int result;
		// True only once started, when the interpolated value equals pressCount and is nonzero.
		return pressStart != -1 && (result = Settings.interpolate(pressCount, pressWindow, 0, pressStart, 300L, true)) == pressCount && result != 0;
	}

	public final void advancePress() {
		if(this.hasEntries()) {
			int before = pressCount;
			pressCount = Settings.interpolate(pressCount, pressWindow, 0, pressStart, 300L, true);
			// Only a change seen while no relayout is queued sets both canvas flags.
			if(before != pressCount && !AppCanvas.relayoutQueued) {
				AppCanvas.relayoutNeeded = true;
				AppCanvas.relayoutQueued = true;
			}

		}
	}

	public final boolean paint(Graphics graphics) {
		if(this.hasEntries()) {
			int size = this.entries.size();
			// A zero buffer means nothing typed yet, so every label passes the prefix test.
			char[] typed = (AppCanvas.canvas.digitBuffer != 0? String.valueOf(AppCanvas.canvas.digitBuffer) : "").toCharArray();
			int contentHeight = this.context.contentHeight;
			int visibleHeight = this.context.visibleHeight();

			for(int i = 0; i < size; ++i) {
				int[] entry;
				String str;
				char[] digits = (str = String.valueOf((entry = (int[])this.entries.elementAt(i))[5])).toCharArray();
				// A label shows only if it is longer than the typed digits and starts with them:
				// with "1" typed, 12 shows while 1 and 23 do not.
				if(typed.length < digits.length) {
					int mismatch = 0;
					int length = typed.length;

					while(--length >= 0) {
						if(typed[length] != digits[length]) {
							mismatch = 1;
							break;
						}
					}

					if(mismatch == 0) {
						int textW = Settings.measureChars(1, digits, 0) + 4;
						int textH = Settings.getCharHeight(1, 0) + 4;
						// Clamped so the label box stays 2 pixels inside the visible area even
						// when its entry is scrolled off.
						int x = Settings.clampInt(this.context.originX - this.context.page.scrollX + entry[0], this.context.originX + 2, this.context.originX + contentHeight - 2 - textW);
						int y = Settings.clampInt(this.context.originY - this.context.page.scrollY + entry[1], this.context.originY + 2, this.context.originY + visibleHeight - 2 - textH);
						// pressCount resizes the box around its centre: at -4 the box starts 2
						// pixels further in and is 4 pixels smaller each way.
						int boxX = x - (pressCount >> 1);
						int boxY = y - (pressCount >> 1);
						UiPainter.drawInsetBox(graphics, boxX, boxY, textW + pressCount, textH + pressCount, true);
						if(Settings.useImageDigits) {
							if(this.digitImages == null) {
								this.digitImages = loadDigits(UiPainter.palette[42]);
							}

							if(this.highlightImages == null) {
								this.highlightImages = loadDigits(UiPainter.palette[43]);
							}

							Image[] images = null;
							int imgX;
							int imgY;
							if(Settings.digitScale > 0) {
								// Scaled sets are cached by target height, which follows
								// pressCount, so each animation step scales once.
								Integer integer = new Integer(this.digitImages[0].getHeight() + pressCount);
								if(this.scaledCache == null) {
									this.scaledCache = new Hashtable();
								}

								if(this.scaledCache.containsKey(integer)) {
									images = (Image[])this.scaledCache.get(integer);
								} else {
									this.scaledCache.put(integer, images = scaleDigits(this.digitImages, integer.intValue()));
								}

								imgX = boxX + 2;
								imgY = boxY + 2;
							} else {
								imgX = x + 2;
								imgY = y + 2;
							}

							for(int j = 0; j < digits.length; ++j) {
								// Digits already typed are highlighted, but never in a one-digit
								// label.
								Image[] rowImages = typed.length > j && digits.length > 1 && digits[j] == typed[j]? this.highlightImages : (images != null? images : this.digitImages);
								// Anchor 20 is TOP|LEFT; subtracting 48 turns the char '0'..'9'
								// into an array index.
								graphics.drawImage(rowImages[digits[j] - 48], imgX, imgY, 20);
								imgX += rowImages[digits[j] - 48].getWidth();
							}
						} else {
							int drawX = x + 2;
							int drawY = y + 2;

							for(int j = 0; j < digits.length; ++j) {
								if(typed.length > j && digits.length > 1 && digits[j] == typed[j]) {
									graphics.setColor(UiPainter.palette[43]);
								} else {
									graphics.setColor(UiPainter.palette[42]);
								}

								UiPainter.drawChars(graphics, 1, digits, j, 1, drawX, drawY, 0);
								drawX += Settings.getCharAdvance(1, digits[j], 0);
							}
						}
					}
				}
			}

			return true;
		} else {
			return false;
		}
	}

	private static Image[] scaleDigits(Image[] images, int size) {
		Image[] scaled = new Image[10];

		for(int digit = 0; digit < 10; ++digit) {
			scaled[digit] = UiPainter.resizeImage(images[digit], -1, size, false, true);
		}

		return scaled;
	}

	private static Image[] loadDigits(int color) {
		Image[] images = new Image[10];

		for(int digit = 0; digit < 10; ++digit) {
			// 48 + digit gives the characters '0' to '9'.
			char[] ch = new char[]{(char)(digit + 48)};
			int textColor = color;
			char[] text = ch;
			int w = Settings.measureChars(1, text, 0);
			int h = Settings.getCharHeight(1, 0);
			Image image;
			Graphics graphics;
			// Each digit image gets a palette[37] to palette[38] gradient background before the
			// digit is drawn on it.
			UiPainter.fillGradientRows(graphics = (image = Image.createImage(w, h)).getGraphics(), null, 0, 0, w + 1, h + 1, UiPainter.palette[37], UiPainter.palette[38], 0);
			graphics.setColor(textColor);
			UiPainter.drawChars(graphics, 1, text, 0, text.length, 0, 0, 0);
			images[digit] = image;
		}

		return images;
	}

	public final boolean hasEntries() {
		return this.entries != null && !this.entries.isEmpty();
	}

	public final void reset(boolean repaint) {
		AppCanvas.canvas.digitBuffer = 0;
		if(this.model != null) {
			this.entries = null;
			pressCount = 0;
			pressStart = -1;
			NumericJumpPanel panel = this;
			// Clearing the image caches makes paint rebuild them from the current palette colours.
			this.digitImages = null;
			panel.highlightImages = null;
			panel.scaledCache = null;
		}

		if(repaint) {
			AppCanvas.canvas.repaint();
		}

	}

	public final boolean onDigitKey(int key) {
		if(key >= 48 && key <= 57) {
			key -= 48;
			// Requires a non-empty entry list; labels are taken as consecutive from firstKey,
			// since index is buffer minus firstKey.
			int firstKey = ((int[])this.entries.firstElement())[5];
			int lastKey = ((int[])this.entries.lastElement())[5];
			AppCanvas.canvas.digitBuffer = AppCanvas.canvas.digitBuffer * 10 + key;
			if(AppCanvas.canvas.digitBuffer >= firstKey && AppCanvas.canvas.digitBuffer <= lastKey) {
				int index = AppCanvas.canvas.digitBuffer - firstKey;
				NumericJumpPanel panel = this;
				if(this.entries != null && panel.entries.size() > index) {
					int[] entry;
					int target = (entry = (int[])panel.entries.elementAt(index))[4];
					// Reset runs before targetIndex is set so the jump is not followed by clearing
					// the entries again.
					panel.reset(false);
					panel.model.targetIndex = target;
					panel.model.refresh(false, true);
					switch(Settings.jumpMode) {
					case 2:
						{
							String str;
							if((str = Settings.resolveUrl(panel.model.getUrl(), false)) == null) {
								str = panel.model.getFallbackUrl();
							}

							if(!panel.context.hasFlag(2) && !panel.context.hasFlag(8) && !Settings.isBlockedHost(str) && !AppCanvas.isTrusted(panel.context) && !panel.model.isLocal && TextUtils.isNotEmpty(str) && !str.equals("www.") && AppCanvas.canvas.openSession(panel.context, false, false, false)) {
								AppCanvas.canvas.confirm();
								break;
							}
						}
						// falls through when the session was not opened
					case 1:
						panel.model.refresh(false, false);
						break;
					default:
						break;
					}

					AppCanvas.canvas.repaint();
				} else {
					panel.reset(true);
				}

				return true;
			} else if(AppCanvas.canvas.digitBuffer > lastKey) {
				this.reset(true);
				return true;
			} else {
				// With labels 10 to 25, a first 1 keeps the buffer and waits, while a first 0
				// fails the low of 1 and resets.
				if(AppCanvas.canvas.digitBuffer < 10) {
					int low;
					int high;
					if(lastKey >= 10) {
						low = 1;
						high = firstKey;
					} else {
						low = firstKey;
						high = lastKey;
					}

					if(AppCanvas.canvas.digitBuffer < low || AppCanvas.canvas.digitBuffer > high) {
						this.reset(true);
						return true;
					}
				}

				// The buffer is still a prefix of some label, so it is kept for the next key.
				AppCanvas.resetView();
				return true;
			}
		} else {
			// Any non-digit key cancels the jump mode.
			this.reset(true);
			return true;
		}
	}
}
