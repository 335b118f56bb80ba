/**
 * One node of the color octree; a node at maxDepth is a palette leaf, and trimmed nodes fold their
 * sums into the parent.
 */
final class OctreeNode
{
	private PaletteBuilder quantizer;					// the quantizer
	OctreeNode parent;								// parent node
	OctreeNode[] children;							// child nodes
	private int childCount;								// # of child nodes
	private int index;									// index at parent
	private int depth;									// depth in octree
	int red;										// mean red value
	int green;										// mean green value
	int blue;										// mean blue value
	int alpha;										// mean alpha value
	long limit;												// trim limit
	int pixelCount;									// # of pixels
	int redSum;										// sum of red values
	int greenSum;									// sum of green values
	int blueSum;									// sum of blue values
	int alphaSum;									// sum of alpha values
	int paletteIndex;								// index in palette


	/**
	 * Construct root node.
	 *
	 * @param quantizer The quantizer.
	 */
	OctreeNode(PaletteBuilder quantizer)
	{
		this.quantizer		= quantizer;
		// The root is its own parent, which toString uses to tell it apart from other nodes.
		this.parent			= this;
		// With alpha each node splits four ways on channel bits, so it needs 16 slots instead of
		// 8.
		this.children		= new OctreeNode[(quantizer.useAlpha == false) ? 8 : 16];
		this.index			= 0;
		this.depth			= 0;
		// The root's limit is kept at the maximum so trimming never removes it.
		this.limit			= Integer.MAX_VALUE;
		// Every channel starts at the middle of 0..255, and each level moves half as far from its
		// parent's value.
		this.red			= 128;
		this.green			= 128;
		this.blue			= 128;
		this.alpha			= 128;
	}


	/**
	 * Construct node.
	 *
	 * @param parent The parent node.
	 * @param index The index of this node at the parent.
	 * @param depth The depth of this node in the octree.
	 */
	OctreeNode(OctreeNode parent, int index, int depth)
	{
		// Link node to quantizer
		this.quantizer = parent.quantizer;

		// Link node to parent
		this.parent = parent;

		// Child nodes
		this.children = new OctreeNode[(quantizer.useAlpha == false) ? 8 : 16];

		// Properties
		this.index = index;
		this.depth = depth;

		// Increment counts
		quantizer.nodeCount++;
		// Only leaves at maxDepth count toward the palette size while the tree is being built.
		if (depth == quantizer.maxDepth)
		{
			quantizer.paletteSize++;
		}
		parent.childCount++;

		// Add this node to the parent's child list
		parent.children[index] = this;

		// Set mean values
		int offset = (1 << (8 - depth)) >> 1;

		// Index bit 0 picks the upper or lower half for red, bit 1 for green, bit 2 for blue and
		// bit 3 for alpha.
		this.red = parent.red + (((index & 1) > 0) ? offset : -offset);
		this.green = parent.green + (((index & 2) > 0) ? offset : -offset);
		this.blue = parent.blue + (((index & 4) > 0) ? offset : -offset);
		this.alpha = parent.alpha + (((index & 8) > 0) ? offset : -offset);
	}


	/**
	 * Remove a bottom level node and increment all
	 * totals in its parent.
	 */
	private void detach()
	{
		// The pixel sums move up to the parent, so removing the node loses none of its pixels.
		parent.childCount--;
		parent.pixelCount += pixelCount;
		parent.redSum += redSum;
		parent.greenSum += greenSum;
		parent.blueSum += blueSum;
		parent.alphaSum += alphaSum;
		parent.children[index] = null;

		quantizer.nodeCount--;
		// The node is unlinked from the tree, so it must not be used again after this call.
		quantizer = null;
		parent = null;
	}


	/**
	 * Detach all bottom level children.
	 */
	final void collapse()
	{
		if (childCount != 0)
		{
			// Children are collapsed first, so one pass detaches every node that sits at maxDepth.
			for (int ii = 0; ii < children.length; ii++)
			{
				if (children[ii] != null)
				{
					children[ii].collapse();
				}
			}
		}

		if (depth == quantizer.maxDepth)
		{
			detach();
		}
	}


	/**
	 * Remove all nodes whose limit is at or below the threshold.
	 *
	 * @param threshold Remove all nodes with a limit up to this value.
	 * @param fallback The fallback threshold.
	 * @return the smallest limit of the remaining nodes, or the fallback if that is lower.
	 */
	final long trim(long threshold, long fallback)
	{
		// Find threshold
		if (childCount != 0)
		{
			// Children are trimmed before the parent is checked, so a parent at the threshold also
			// takes in its children's sums before it goes.
			for (int ii = 0; ii < children.length; ii++)
			{
				if (children[ii] != null)
				{
					fallback = children[ii].trim(threshold, fallback);
				}
			}
		}

		if (limit <= threshold)
		{
			detach();
		}
		else
		{
			// The palette size is counted again here: each surviving node that holds pixels adds
			// one entry.
			if (pixelCount != 0)
			{
				quantizer.paletteSize++;
			}

			// Returns the lowest surviving limit, which can serve as the next threshold.
			if (limit < fallback)
			{
				fallback = limit;
			}
		}

		return fallback;
	}


	/**
	 * Add color value to the palette.
	 */
	final void fillPalette()
	{
		// Traverse children
		if (childCount != 0)
		{
			for (int ii = 0; ii < children.length; ii++)
			{
				if (children[ii] != null)
				{
					children[ii].fillPalette();
				}
			}
		}

		// Add to palette
		if (pixelCount != 0)
		{
			// This is a rounded mean: sum 5 over 2 pixels gives (5+1)/2 = 3.
			int r = (redSum + ((pixelCount >> 1))) / pixelCount;
			int g = (greenSum + ((pixelCount >> 1))) / pixelCount;
			int b = (blueSum + ((pixelCount >> 1))) / pixelCount;
			int a = (alphaSum + ((pixelCount >> 1))) / pixelCount;
			quantizer.palette[quantizer.paletteSize] = (((a & 0xFF) << 24) | (((r & 0xFF) << 16) | (((g & 0xFF) << 8) | (b & 0xFF))));

			// paletteIndex has to be set before findNearest runs, because findNearest reads
			// palette[paletteIndex].
			paletteIndex = quantizer.paletteSize++;
		}
	}


	/**
	 * Find nearest color in palette.
	 *
	 * @param red The red color component.
	 * @param green The green color component.
	 * @param blue The blue color component.
	 * @param alpha The alpha component.
	 * @param match The resulting color match.
	 */
	final void findNearest(int red, int green, int blue, int alpha, ColorMatch match)
	{
		if (childCount != 0)
		{
			for (int ii = 0; ii < children.length; ii++)
			{
				if (children[ii] != null)
				{
					children[ii].findNearest(red, green, blue, alpha, match);
				}
			}
		}

		if (pixelCount != 0)
		{
			// Every node with pixels is checked, so the search covers all palette entries, not
			// only one branch.
			int paletteColor = quantizer.palette[paletteIndex];

			int distance;

			if (quantizer.useAlpha)
			{
				// The table is offset by 255 because a channel difference runs from -255 to 255.
				distance = PaletteBuilder.distanceTable[255 + ((paletteColor >> 16) & 0xFF) - red]
					+ PaletteBuilder.distanceTable[255 + ((paletteColor >> 8) & 0xFF) - green]
					+ PaletteBuilder.distanceTable[255 + (paletteColor & 0xFF) - blue]
					+ PaletteBuilder.distanceTable[255 + (paletteColor >>> 24) - alpha];
			}
			else
			{
				distance = PaletteBuilder.distanceTable[255 + ((paletteColor >> 16) & 0xFF) - red]
					+ PaletteBuilder.distanceTable[255 + ((paletteColor >> 8) & 0xFF) - green]
					+ PaletteBuilder.distanceTable[255 + (paletteColor & 0xFF) - blue];
			}

			// A strict comparison keeps the first entry found when two distances are equal.
			if (distance < match.distance)
			{
				match.distance = distance;
				match.colorIndex = paletteIndex;
			}
		}
	}


	/**
	 * Get node as string.
	 *
	 * @return the node as string.
	 */
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();

		if (parent == this)
		{
			sb.append("root");
		}
		else
		{
			sb.append("node");
		}

		sb.append(' ');
		sb.append(depth);
		sb.append(" [");
		sb.append(red);
		sb.append(',');
		sb.append(green);
		sb.append(',');
		sb.append(blue);
		sb.append(']');

		return new String(sb);
	}
}
