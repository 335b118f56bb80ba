import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The dice game MediaScreen runs: a piece of Dice.size dice stacked upright falls into a well of
 * columns x rows cells; three or more equal faces in a row, column or diagonal are cleared.
 *
 * State (Object[11], as restore returns it and the constructor takes it): 0 score, 1 level,
 * 2 well (int[] of faces, 0 empty), 3 dice cleared, 4-7 Dice (current, next, column, row of the
 * top die), 8 columns, 9 rows, 10 dice per piece. Missing values take the defaults.
 */
public final class SlotGame
{
    /** The column a new piece enters. */
    public static int startState;

    /** The pointer travel that counts as one move. */
    public static int swipeDistance = 20;

    /**
     * Both set together means the game is discarded: runLoop returns and wake will not start it
     * again.
     */
    public boolean finished;
    public boolean paused;

    private final Canvas canvas;
    private final Runnable owner;
    private final Dice dice;
    private int[] well;
    private int columns;
    private int rows;
    private int score;
    private int level;
    private int cleared;
    private int width;
    private int height;
    private int top;
    private int cell;
    private long nextDrop;
    private boolean running;
    private boolean suspended;

    public static int toInt(Object value)
    {
        // A value that is not an Integer throws ClassCastException.
        return value == null ? 0 : ((Integer)value).intValue();
    }

    public SlotGame(Object[] state, int width, int height, int top, Canvas canvas, Runnable owner)
    {
        this.canvas = canvas;
        this.owner = owner;
        score = toInt(state[0]);
        level = toInt(state[1]);
        well = (int[])state[2];
        cleared = toInt(state[3]);
        // A missing or non-positive size gives 6 columns, 13 rows and 3 dice per piece.
        columns = toInt(state[8]) > 0 ? toInt(state[8]) : 6;
        rows = toInt(state[9]) > 0 ? toInt(state[9]) : 13;
        // Static, so the piece size is shared by every game and Dice.
        Dice.size = toInt(state[10]) > 0 ? toInt(state[10]) : 3;
        // The middle column: 6 columns give column 3, and 7 columns also give 3.
        startState = columns >> 1;
        dice = new Dice();

        // A saved well of the wrong size, or no saved piece, starts a fresh well.
        if(well == null || well.length != columns * rows || state[4] == null)
        {
            well = new int[columns * rows];
            dice.resetCount();
        }
        else
        {
            dice.restore(state);
        }

        resize(width, height, top);
    }

    /**
     * Reads the layout exportState writes, in the same order; null data or any read failure gives
     * null.
     */
    public static Object[] restore(byte[] data)
    {
        if(data == null)
            return null;

        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Object[] state = new Object[11];
            state[0] = new Integer(in.readInt());
            state[1] = new Integer(in.readInt());
            state[3] = new Integer(in.readInt());
            // readByte is signed, so these sizes only round-trip up to 127.
            int columns = in.readByte();
            int rows = in.readByte();
            int size = in.readByte();
            state[8] = new Integer(columns);
            state[9] = new Integer(rows);
            state[10] = new Integer(size);
            int[] well = new int[columns * rows];

            for(int i = 0; i < well.length; i++)
                well[i] = in.readByte();

            int[] current = new int[size];
            int[] next = new int[size];

            for(int i = 0; i < size; i++)
            {
                current[i] = in.readByte();
                next[i] = in.readByte();
            }

            state[2] = well;
            state[4] = current;
            state[5] = next;
            state[6] = new Integer(in.readByte());
            // A negative row also survives, for a piece still partly above the well.
            state[7] = new Integer(in.readByte());
            return state;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public synchronized byte[] exportState()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(score);
            out.writeInt(level);
            out.writeInt(cleared);
            out.writeByte(columns);
            out.writeByte(rows);
            out.writeByte(Dice.size);

            for(int i = 0; i < well.length; i++)
                out.writeByte(well[i]);

            // Current and next faces are interleaved in pairs, as restore reads them.
            for(int i = 0; i < Dice.size; i++)
            {
                out.writeByte(dice.getCurrent()[i]);
                out.writeByte(dice.getNext()[i]);
            }

            out.writeByte(dice.getState());
            out.writeByte(dice.getCount());
            return bytes.toByteArray();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Drops the piece a row on each tick until the game is discarded (paused and finished) or
     * suspended; a paused or finished game waits for wake.
     */
    public void runLoop()
    {
        synchronized(this)
        {
            // Only one loop runs at a time; a second call returns at once.
            if(running)
                return;

            running = true;
            suspended = false;
        }

        try
        {
            while(true)
            {
                synchronized(this)
                {
                    if(suspended || paused && finished)
                        return;

                    long now = System.currentTimeMillis();

                    if(!paused && !finished && now >= nextDrop)
                    {
                        // A zero nextDrop means the loop just started or the game changed: the
                        // first tick only schedules, without dropping.
                        if(nextDrop != 0)
                            fall();

                        // Level 0 waits 800 ms and each level 70 less, down to 100 ms from level
                        // 10 on.
                        nextDrop = now + Math.max(100, 800 - level * 70);
                    }

                    canvas.repaint();

                    try
                    {
                        // wait(0) sleeps until notified, so the running case is kept at least 1
                        // ms, even when the drop is due.
                        wait(paused || finished ? 0 : Math.max(1, nextDrop - now));
                    }
                    catch(InterruptedException e)
                    {
                        return;
                    }
                }
            }
        }
        finally
        {
            synchronized(this)
            {
                // Cleared on every exit, so wake can start a new loop.
                running = false;
            }
        }
    }

    /**
     * Wakes the loop after a key, or starts it again on the owner's thread after suspend.
     */
    public synchronized void wake()
    {
        suspended = false;

        if(running)
            notifyAll();
        else if(!(paused && finished))
        {
            // The new loop waits a full interval before the first drop.
            nextDrop = 0;
            new Thread(owner).start();
        }
    }

    public synchronized void suspend()
    {
        suspended = true;
        // Wakes a waiting loop so it sees the flag and returns.
        notifyAll();
    }

    public synchronized void restart()
    {
        well = new int[columns * rows];
        score = 0;
        level = 0;
        cleared = 0;
        dice.reinitialize();
        dice.resetCount();
        finished = false;
        paused = false;
        nextDrop = 0;
        notifyAll();
    }

    public synchronized void togglePause()
    {
        paused = !paused;
        // After a pause toggle the piece waits a full interval before dropping.
        nextDrop = 0;
        notifyAll();
    }

    public synchronized void resize(int width, int height, int top)
    {
        this.width = width;
        this.height = height;
        this.top = top;
        // The well and a preview column of one cell beside it.
        cell = Math.max(2, Math.min((height - 2) / rows, (width - 6) / (columns + 2)));
        swipeDistance = cell;
    }

    public synchronized void handleAction(int key)
    {
        // MediaScreen.getGameAction gives back codes without an action, so actions pass through.
        int action = canvas.getGameAction(key);

        if(paused || finished)
            return;

        // Game actions as MIDP numbers them: 2 LEFT, 5 RIGHT, 1 UP and 8 FIRE rotate, 6 DOWN drops
        // one row.
        if(action == 2 && fits(dice.getState() - 1, dice.getCount()))
            dice.decrement();
        else if(action == 5 && fits(dice.getState() + 1, dice.getCount()))
            dice.increment();
        else if(action == 1 || action == 8)
            dice.rotate();
        else if(action == 6)
            fall();
        else
            return;

        canvas.repaint();
    }

    private boolean fits(int column, int row)
    {
        // The row may be negative while the piece enters; only cells inside the well are checked.
        if(column < 0 || column >= columns || row + Dice.size > rows)
            return false;

        for(int i = 0; i < Dice.size; i++)
        {
            if(row + i >= 0 && well[(row + i) * columns + column] != 0)
                return false;
        }

        return true;
    }

    private void fall()
    {
        // The piece moves down one row when it can; otherwise it lands.
        if(fits(dice.getState(), dice.getCount() + 1))
        {
            dice.incrementCount();
            return;
        }

        int column = dice.getState();
        int row = dice.getCount();
        int[] faces = dice.getCurrent();

        for(int i = 0; i < Dice.size; i++)
        {
            if(row + i >= 0)
                well[(row + i) * columns + column] = faces[i];
        }

        // A piece landing with dice above the top ends the game.
        if(row < 0)
        {
            finished = true;
            return;
        }

        clearMatches();
        dice.roll(false);

        // No room for the new piece also ends the game.
        if(!fits(dice.getState(), dice.getCount()))
            finished = true;
    }

    private void clearMatches()
    {
        // chain counts cascades: clearing lets dice fall, which can form new runs scored at a
        // higher multiplier.
        for(int chain = 1; ; chain++)
        {
            // One flag per cell, so a die in two crossing runs is cleared and counted once.
            boolean[] marked = new boolean[well.length];
            boolean found = false;

            for(int r = 0; r < rows; r++)
            {
                for(int c = 0; c < columns; c++)
                {
                    // right, down, down-right and down-left
                    found |= mark(marked, c, r, 1, 0);
                    found |= mark(marked, c, r, 0, 1);
                    found |= mark(marked, c, r, 1, 1);
                    found |= mark(marked, c, r, -1, 1);
                }
            }

            if(!found)
                return;

            int pips = 0;

            for(int i = 0; i < well.length; i++)
            {
                if(marked[i])
                {
                    pips += well[i];
                    well[i] = 0;
                    // a new level every 30 dice
                    if(++cleared % 30 == 0)
                        level++;
                }
            }

            // Three 4s on the first pass at level 0 score 12 x 1 x 1 = 12; three 2s in the next
            // cascade score 6 x 2 x 1 = 12.
            score += pips * chain * (level + 1);

            // the dice above the gaps fall down
            for(int c = 0; c < columns; c++)
            {
                int to = rows - 1;

                for(int r = rows - 1; r >= 0; r--)
                {
                    int face = well[r * columns + c];

                    if(face != 0)
                    {
                        // Cleared before the write, so a die that stays in place (to == r) is
                        // kept.
                        well[r * columns + c] = 0;
                        well[to-- * columns + c] = face;
                    }
                }
            }
        }
    }

    /**
     * Marks the run of equal faces starting at a cell, if it has three or more.
     */
    private boolean mark(boolean[] marked, int c, int r, int dc, int dr)
    {
        int face = well[r * columns + c];
        int length = 0;

        if(face == 0)
            return false;

        // Scans only forward from the start cell; dr is 0 or 1, so the row needs only the upper
        // bound.
        while(c + length * dc >= 0 && c + length * dc < columns && r + length * dr < rows && well[(r + length * dr) * columns + c + length * dc] == face)
            length++;

        if(length < 3)
            return false;

        for(int i = 0; i < length; i++)
            marked[(r + i * dr) * columns + c + i * dc] = true;

        return true;
    }

    public synchronized void paint(Graphics g)
    {
        g.setColor(0x202020);
        g.fillRect(0, top, width, height);
        int left = 2;
        // Centres the well vertically in the area below top.
        int wellTop = top + ((height - rows * cell) >> 1);
        g.setColor(0);
        g.fillRect(left, wellTop, columns * cell, rows * cell);
        g.setColor(0x606060);
        g.drawRect(left - 1, wellTop - 1, columns * cell + 1, rows * cell + 1);

        for(int r = 0; r < rows; r++)
        {
            for(int c = 0; c < columns; c++)
                paintDie(g, well[r * columns + c], left + c * cell, wellTop + r * cell);
        }

        int[] faces = dice.getCurrent();

        // The falling piece is hidden once the game is finished; dice above the well are skipped.
        for(int i = 0; i < Dice.size && !finished; i++)
        {
            if(dice.getCount() + i >= 0)
                paintDie(g, faces[i], left + dice.getState() * cell, wellTop + (dice.getCount() + i) * cell);
        }

        // the next piece and the score beside the well
        int side = left + columns * cell + 4;
        faces = dice.getNext();

        for(int i = 0; i < Dice.size; i++)
            paintDie(g, faces[i], side, wellTop + i * cell);

        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(score), side, wellTop + (Dice.size + 1) * cell, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(level + 1), side, wellTop + (Dice.size + 3) * cell, Graphics.TOP | Graphics.LEFT);
    }

    private void paintDie(Graphics g, int face, int x, int y)
    {
        // Empty cells (0) draw nothing.
        if(face <= 0)
            return;

        g.setColor(finished ? 0x909090 : 0xF0F0F0);
        g.fillRoundRect(x + 1, y + 1, cell - 2, cell - 2, cell >> 2, cell >> 2);
        // Faces 1 and 4 get red pips.
        g.setColor(face == 1 || face == 4 ? 0xC00000 : 0);
        int dot = Math.max(1, cell / 6);
        int l = x + cell / 4;
        int m = x + cell / 2;
        int r = x + cell - cell / 4;
        int t = y + cell / 4;
        int c = y + cell / 2;
        int b = y + cell - cell / 4;

        // pips: centre for odd faces, corners from 2 on, the middle pair for 6
        if((face & 1) == 1)
            pip(g, m, c, dot);

        // Face 3 is the centre plus one diagonal, 5 is the centre plus all four corners.
        if(face >= 2)
        {
            pip(g, l, t, dot);
            pip(g, r, b, dot);
        }

        if(face >= 4)
        {
            pip(g, r, t, dot);
            pip(g, l, b, dot);
        }

        if(face == 6)
        {
            pip(g, l, c, dot);
            pip(g, r, c, dot);
        }
    }

    private static void pip(Graphics g, int x, int y, int size)
    {
        g.fillArc(x - size / 2, y - size / 2, size + 1, size + 1, 0, 360);
    }
}
