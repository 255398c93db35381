/**
 * Paired tables of offsets and lengths, matched by index; within each pair of arrays the entries
 * run back to back, for example 4182 + 604 = 4786.
 */
public class ChunkTable {
    public static final int[] iconOffsets = {4182,4786};
    public static final int[] iconLengths = {604,936};
    public static final int[] stageIconOffsets = {5722,6214,6725};
    public static final int[] stageIconLengths = {492,511,523};
    public static final int[] hintIconOffsets = {7248,7608,7977};
    public static final int[] hintIconLengths = {360,369,392};
    public static final int[] digitImageOffsets = {8369,8836,9327};
    public static final int[] digitImageLengths = {467,491,517};
    public static final int[] faceImageOffsets = {9844,10387,10927};
    public static final int[] faceImageLengths = {543,540,548};
}
