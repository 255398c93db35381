/**
 * Holds six ascending int offsets, starting at 0, in soundStarts.
 */
public class OffsetTable2
    {
    public static final int[] soundStarts = new int[]
        {
        0, 1543, 7214, 12405, 18748, 23939

        };
    }
