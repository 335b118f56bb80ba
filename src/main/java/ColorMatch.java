/**
 * Holds the best match found so far; set distance high before calling findNearest.
 */
final class ColorMatch
{
	int distance;				// distance of the match
	int colorIndex;				// index of the color in palette
}
