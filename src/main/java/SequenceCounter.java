import java.util.Vector;

/**
 * One placeholder counter; counters are linked through next, with the rightmost changing fastest.
 */
public final class SequenceCounter
{
	private final Vector ranges;
	private int value;
	private final int padWidth;
	private final boolean asChar;
	private final boolean lowerCase;
	public SequenceCounter next;

	public SequenceCounter(Vector ranges, int padWidth, boolean asChar, boolean lowerCase)
	{
		this.ranges = ranges;
		this.padWidth = padWidth;
		this.asChar = asChar;
		this.lowerCase = lowerCase;
		this.value = Integer.MIN_VALUE;
	}


	public final void reset()
	{
		// Starting from MIN_VALUE means advance() clamps the value up to the start of the first
		// range.
		value = Integer.MIN_VALUE;		// clamped to the first range start by advance()
		advance();
	}


	/**
	 * A value inside a range stays as it is, a value in a gap moves to the start of the next
	 * range, and a value past the end stays at the last range's end.
	 */
	private int clampToRanges(int newValue)
	{
		for (int ii = 0; ii < ranges.size(); ii++)
		{
			int[] range = (int[])ranges.elementAt(ii);

			if (newValue >= range[0] && newValue <= range[1])
			{
				break;
			}
			else
			{
				if (newValue < range[0])
				{
					newValue = range[0];
					break;
				}
			}

			if (newValue > range[1] && ii == ranges.size() - 1)
			{
				newValue = range[1];
				break;
			}
		}

		return newValue;
	}


	public final boolean hasNext()
	{
		// There is no next value when stepping forward clamps back to the same value.
		return (clampToRanges(value + 1) != value);
	}


	public final int advance()
	{
		value++;
		value = clampToRanges(value);
		return value;
	}


	public final String toString()
	{
		if (asChar)
		{
			String str = String.valueOf((char)value);

			if (lowerCase)
			{
				str = str.toLowerCase();
			}

			return str;
		}
		else
		{
			String str = String.valueOf(value);
			if (padWidth != -1)
			{
				int offset = padWidth - str.length();
				if (offset > 0)
				{
					// The pad string has 10 zeros, so padding never goes beyond 10 characters.
					str = ("0000000000". substring(0, offset)).concat(str);
				}
			}

			return str;
		}
	}
}
