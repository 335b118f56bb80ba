/*
 * Keeps a row of dice values and a second row of values waiting to replace them, plus a state
 * value and a count. roll either fills the row fresh or moves the waiting values into it, and in
 * both cases draws a new waiting row. restore reads both rows and both counters from fixed slots
 * of an array.
 */
import java.util.Random;

public final class Dice
{
	/**
	 * Must be set before any Dice is constructed or reinitialize is called, because both arrays
	 * take their length from it at that moment.
	 */
	public static int size;
	private int[] current = new int[size];
	private int[] next = new int[size];
	private int state;
	private int count;

	public final int getState() { return state; }
	public final int getCount() { return count; }
	public final int[] getCurrent() { return current; }
	public final int[] getNext() { return next; }

	private static final Random random =
		new Random(System.currentTimeMillis());

	public Dice() {
		roll(true);
	}

	public final void reinitialize() {
		current = new int[size];
		next = new int[size];
		roll(true);
	}

	public final void restore(Object vars[]) {
		current = (int[]) vars[4];
		next = (int[]) vars[5];
		state = SlotGame.toInt(vars[6]);
		count = SlotGame.toInt(vars[7]);
	}

	public final void roll(boolean initial) {
		for (int z = 0; z < size; ++z) {
			current[z] = initial ? rollDie() : next[z];
			next[z] = rollDie();
		}
		state = SlotGame.startState;
		// Starts one above the value resetCount uses: with size 5, roll leaves count at -4 and
		// resetCount leaves it at -5.
		count = -size + 1;
	}

	public final void resetCount() {
		state = SlotGame.startState;
		count = -size;
	}

	private static int rollDie() {
		return Settings.absInt(random.nextInt()) % 6 + 1;
	}

	/**
	 * Shifts the row left by one and wraps the first value to the end, e.g. 1,2,3 becomes 2,3,1.
	 */
	public final void rotate() {
		int f = current[0];
		System.arraycopy(current, 1, current, 0, size - 1);
		current[size - 1] = f;
	}

	public final void incrementCount() { ++count; }

	public final void decrement() { state--; }

	public final void increment() { state++; }
}
