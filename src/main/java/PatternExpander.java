import java.util.Vector;

public final class PatternExpander
{
	private static int digitWidth = 0;

	public static String[] expandPattern(String pattern, String digitRanges, String charRanges, boolean usePadding)
	{
		if (TextUtils.isEmpty(pattern))
		{
			AppCanvas.showMessage(Settings.getLangString(886));
			return null;
		}

		Vector numPosition = indexesOf(pattern, "(*0)");
		Vector alphaPosition = indexesOf(pattern, "(*A)");
		Vector lowerAlphaPosition = indexesOf(pattern, "(*a)");

		int numberCount = numPosition.size();
		int alphaCount = alphaPosition.size();
		int lowerAlphaCount = lowerAlphaPosition.size();

		boolean hasNumber = (numberCount > 0);
		boolean hasAlpha = (alphaCount > 0);
		boolean hasLowerAlpha = (lowerAlphaCount > 0);

		if (!(hasNumber | hasAlpha | hasLowerAlpha))
		{
			AppCanvas.showMessage(Settings.getLangString(886));
			return null;
		}

		// digitWidth is static and set again while the ranges are parsed, so each call starts it
		// at zero.
		digitWidth = 0;

		Vector numberRanges = parseRanges(digitRanges, false);
		int numberCombinations = countCombinations(numberRanges);

		Vector alphaRanges = parseRanges(charRanges, true);
		int alphaCombinations = countCombinations(alphaRanges);

		// Every used placeholder type needs at least one range
		if (hasNumber && numberRanges.isEmpty() || (hasAlpha || hasLowerAlpha) && alphaRanges.isEmpty())
		{
			AppCanvas.showMessage(Settings.getLangString(888));
			return null;
		}

		boolean enablePadding = usePadding;

		Vector alphaRanges2 = alphaRanges;
		Vector numberRanges2 = numberRanges;

		String pattern2 = pattern;

		Vector code = new Vector();
		int offset = 0;
		int size = pattern2.length();

		int padding = (enablePadding) ? (digitWidth) : (-1);

		int pos1, pos2, pos3;
		int pos;

		SequenceCounter last = null;
		SequenceCounter current;

		// Process patterns
		do
		{
			current = null;
			pos1 = pattern2.indexOf("(*0)", offset);
			pos2 = pattern2.indexOf("(*A)", offset);
			pos3 = pattern2.indexOf("(*a)", offset);
			pos = size;

			if (pos1 != -1)
			{
				// Only the placeholder that comes first becomes the counter at this step.
				if ((pos2 == -1 || (pos2 != -1 && pos1 < pos2))
					&& (pos3 == -1 || pos3 != -1 && pos1 < pos3))
				{
					pos = pos1;
					current = new SequenceCounter(numberRanges2, padding, false, false);
				}
			}

			if (pos2 != -1)
			{
				if ((pos1 == -1 || (pos1 != -1 && pos2 < pos1))
					&& (pos3 == -1 || pos3 != -1 && pos2 < pos3))
				{
					pos = pos2;
					current = new SequenceCounter(alphaRanges2, padding, true, false);
				}
			}

			if (pos3 != -1)
			{
				if ((pos1 == -1 || (pos1 != -1 && pos3 < pos1))
					&& (pos2 == -1 || (pos2 != -1 && pos3 < pos2)))
				{
					pos = pos3;
					current = new SequenceCounter(alphaRanges2, padding, true, true);
				}
			}

			if (offset != pos)
			{
				code.addElement(pattern2.substring(offset, pos));
			}

			if (current != null)
			{
				current.reset();

				if (last != null)
				{
					last.next = current;
				}

				code.addElement(current);
				last = current;
			}

			// Every placeholder is 4 characters long.
			offset = pos + 4;
		}
		while (offset < size);

		// Convert to array
		Object[] template = new Object[code.size()];
		code.copyInto(template);
		SequenceCounter firstCounter = null;

		// Extract first static value
		for (int ii = 0; ii < template.length; ii++)
		{
			if (template[ii] instanceof SequenceCounter)
			{
				firstCounter = (SequenceCounter)template[ii];
				break;
			}
		}

		// Calculate number of possible values, one factor per placeholder
		int n = 1;

		if (numberCount > 0)
		{
			for (int ii = 0; ii < numberCount; ii++)
			{
				n *= numberCombinations;
			}
		}

		if (alphaCount > 0 && alphaCombinations > 0)
		{
			for (int ii = 0; ii < alphaCount; ii++)
			{
				n *= alphaCombinations;
			}
		}

		if (lowerAlphaCount > 0 && alphaCombinations > 0)
		{
			for (int ii = 0; ii < lowerAlphaCount; ii++)
			{
				n *= alphaCombinations;
			}
		}

		String[] cache = null;

		try
		{
			cache = new String[n];
			// Every counter starts at its first value, so the template as it stands is the first
			// result.
			cache[0] = joinParts(template);
			fillResults(template, firstCounter, cache, 1);
		}
		catch (OutOfMemoryError ignored)
		{
			cache = null;
			Settings.collectGarbage();
			AppCanvas.showMessage(Settings.getLangString(887));
		}
		catch (Throwable t)
		{
			AppCanvas.showMessage(t.toString());
		}

		return cache;
	}


	/**
	 * Recursively steps each counter through its values, resetting all later counters each time,
	 * and writes each new string at cache[n]; it returns the next free index.
	 */
	private static int fillResults(Object[] template, SequenceCounter counter, String[] cache, int n)
	{
		if (counter == null)
		{
			return n;
		}

		if (counter.next != null)
		{
			n = fillResults(template, counter.next, cache, n);
		}

		if (counter.hasNext())
		{

			String pattern;

			while (counter.hasNext())
			{
				for (SequenceCounter loop = counter.next; loop != null; loop = loop.next)
				{
					loop.reset();
				}

				counter.advance();

				pattern = joinParts(template);
				cache[n++] = pattern;

				if (counter.next != null)
				{
					n = fillResults(template, counter.next, cache, n);
				}
			}
		}

		return n;
	}


	private static String joinParts(Object[] template)
	{
		StringBuffer generated = new StringBuffer(template.length * 20);

		for (int ii = 0; ii < template.length; ii++)
		{
			generated.append(template[ii].toString());
		}

		return generated.toString();
	}


	private static Vector parseRanges(String expression, boolean alpha)
	{
		String[] tokens = TextUtils.splitByChar(expression, 0, ',');
		Vector ranges = new Vector();

		if (tokens == null || tokens.length <= 0)
		{
			return ranges;
		}

		String token;
		int[] range;

		for (int ii = 0; ii < tokens.length; ii++)
		{
			token = tokens[ii].trim();
			String[] limits = token.indexOf('-') < 0 ? new String[]{token, token} : TextUtils.splitByChar(token, 0, '-');

			if (limits != null && limits.length == 2
				&& TextUtils.isNotEmpty(limits[0]) && TextUtils.isNotEmpty(limits[1]))
			{
				int start, end;

				if (alpha)
				{
					start = limits[0].toUpperCase().charAt(0);
					end = limits[1].toUpperCase().charAt(0);
				}
				else
				{
					// The pad width comes from the length of the start value of the last digit
					// range parsed.
					digitWidth = Settings.minInt("0000000000".length(), limits[0].length());
					start = TextUtils.parseIntOrMinusOne(limits[0]);
					end = TextUtils.parseIntOrMinusOne(limits[1]);
				}

				// A reversed range such as 9-1 is stored as 1-9.
				if (start > end)
				{
					int swap = start;
					start = end;
					end = swap;
				}

				range = new int[2];
				range[0] = start;
				range[1] = end;
				ranges.addElement(range);
			}
		}

		return ranges;
	}


	private static int countCombinations(Vector ranges)
	{
		int count = 0;
		int[] range;

		for (int ii = 0; ii < ranges.size(); ii++)
		{
			range = (int[])ranges.elementAt(ii);
			// A range counts both of its ends: 0-9 gives 10.
			count += ((range[1] - range[0]) + 1);
		}

		return count;
	}


	private static Vector indexesOf(String sequence, String search)
	{
		Vector found = new Vector();
		int index = 0;

		int length1 = sequence.length();
		int length2 = search.length();

		while (index < length1)
		{
			index = sequence.indexOf(search, index);

			if (index != -1)
			{
				found.addElement(new Integer(index));
				index += length2;
			}
			else
			{
				break;
			}
		}

		return found;
	}
}
