import javax.microedition.lcdui.Image;

/**
 * Octree colour quantizer: classifies every pixel of an image into an octree (sixteen-way with
 * alpha), folds the nodes with the least quantize error into their parents until at most
 * maxColors remain, and maps colours to the nearest palette entry.
 */
final class PaletteBuilder
{
	/** Squared channel differences, indexed by 255 + difference. */
	static final int[] distanceTable = new int[511];

	/**
	 * Index 255 + difference covers differences -255..255 in 511 entries; a difference of -3 reads
	 * index 252, which holds 9.
	 */
	static
	{
		for (int ii = 0; ii < distanceTable.length; ii++)
		{
			distanceTable[ii] = (ii - 255) * (ii - 255);
		}
	}

	boolean useAlpha;
	int nodeCount;
	int maxDepth;
	int paletteSize;
	int[] palette;

	private final OctreeNode root;
	private final ColorMatch match = new ColorMatch();
	private int lastColor;
	private int lastIndex = -1;

	/**
	 * @param image The image to take the colours from (unless pixels is given).
	 * @param maxColors The largest palette wanted.
	 * @param maxNodes The node budget; above it the deepest tree level is folded up.
	 * @param fullDepth Classify down to 8 bits per channel, else to 6.
	 * @param useAlpha Quantize alpha as a fourth channel.
	 * @param pixels The image's ARGB pixels, or null to read them from the image.
	 */
	PaletteBuilder(Image image, int maxColors, int maxNodes, boolean fullDepth, boolean useAlpha, int[] pixels)
	{
		this.useAlpha = useAlpha;
		this.maxDepth = fullDepth ? 8 : 6;
		this.root = new OctreeNode(this);

		int width = image.getWidth();
		int height = image.getHeight();
		// With pixels given, row is the whole image and row yy starts at yy * width; otherwise one
		// row is read at a time.
		int[] row = pixels != null ? pixels : new int[width];

		for (int yy = 0; yy < height; yy++)
		{
			int offset = 0;

			if (pixels == null)
			{
				image.getRGB(row, 0, width, 0, yy, width, 1);
			}
			else
			{
				offset = yy * width;
			}

			for (int xx = 0; xx < width; xx++)
			{
				classify(row[offset + xx]);

				// Over the budget the deepest level is folded into its parents.
				if (nodeCount > maxNodes && maxDepth > 1)
				{
					root.collapse();
					// Later pixels stop one level higher, so they do not regrow the level just
					// folded.
					maxDepth--;
				}
			}
		}

		// Fold the nodes of least error until the palette fits; -1 trims nothing and only counts.
		long threshold = -1;

		while (true)
		{
			paletteSize = 0;
			long next = root.trim(threshold, Long.MAX_VALUE);

			if (paletteSize <= maxColors)
			{
				break;
			}

			threshold = next;
		}

		palette = new int[paletteSize];
		paletteSize = 0;
		root.fillPalette();
	}

	private void classify(int argb)
	{
		// The unsigned shift gives alpha 0..255 with no mask.
		int a = argb >>> 24;
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;
		OctreeNode node = root;

		for (int depth = 1; depth <= maxDepth; depth++)
		{
			// Depth 1 reads bit 7 of each channel and depth 8 reads bit 0.
			int shift = 8 - depth;
			// Red is bit 0, green bit 1 and blue bit 2; alpha adds bit 3, so a node has up to 16
			// children.
			int index = ((r >> shift) & 1) | (((g >> shift) & 1) << 1) | (((b >> shift) & 1) << 2);

			if (useAlpha)
			{
				index |= ((a >> shift) & 1) << 3;
			}

			OctreeNode child = node.children[index];

			if (child == null)
			{
				child = new OctreeNode(node, index, depth);
			}

			node = child;
			// Every node on the path adds this pixel's squared distance from the node's own
			// colour.
			node.limit += distanceTable[255 + r - node.red] + distanceTable[255 + g - node.green]
				+ distanceTable[255 + b - node.blue] + (useAlpha ? distanceTable[255 + a - node.alpha] : 0);
		}

		// Only the deepest node reached counts the pixel and sums its channels.
		node.pixelCount++;
		node.redSum += r;
		node.greenSum += g;
		node.blueSum += b;
		node.alphaSum += a;
	}

	/**
	 * @return the palette as ARGB, one entry per colour kept.
	 */
	int[] getPalette()
	{
		return palette;
	}

	/**
	 * @return the index of the palette entry nearest to the colour.
	 */
	int indexOf(int argb)
	{
		// lastIndex starts at -1, so the first lookup runs even for colour 0, which equals the
		// initial lastColor.
		if (argb != lastColor || lastIndex < 0)
		{
			// Reset so that any palette entry is nearer than the start value.
			match.distance = Integer.MAX_VALUE;
			root.findNearest((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24, match);
			lastColor = argb;
			lastIndex = match.colorIndex;
		}

		return lastIndex;
	}
}
