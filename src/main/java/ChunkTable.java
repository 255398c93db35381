public class ChunkTable {
    public static final int[] chunkA = {4182,4786};
    public static final int[] chunkB = {604,936};
    public static final int[] chunkC = {5722,6214,6725};
    public static final int[] chunkD = {492,511,523};
    public static final int[] chunkE = {7248,7608,7977};
    public static final int[] chunkF = {360,369,392};
    public static final int[] chunkG = {8369,8836,9327};
    public static final int[] chunkH = {467,491,517};
    public static final int[] chunkI = {9844,10387,10927};
    public static final int[] chunkJ = {543,540,548};
}
