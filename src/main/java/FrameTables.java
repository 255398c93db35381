/* STRIP FRAMES */
public class FrameTables {
	
	public final static int[] stripOffsets = {
        0, 1963, 3531, 4776, 5984, 7565
    };

    public final static int[] stripLengths = {
        1963, 1568, 1245, 1208, 1581, 1036
    };
	
	/* PALETTE FRAMES */
	
	public final static int[] paletteOffsets = {8616,8970};
	public final static int[] paletteLengths = {354,316};


	/* TILE FRAMES */
	
	public final static int[] tileOffsets = {30721,31514};
	public final static int[] tileLengths = {793,624};


	/* SPRITE FRAMES */
	
	public final static int[] spriteOffsets = {32653,32967,33266,33581,33872,34179,34483,34792,35127,35431};
	public final static int[] spriteLengths = {314,299,315,291,307,304,309,335,304,228};


	/* ANIMATION FRAMES */
	
	public final static int[] animOffsets = {37534,38724,39546,40598,41598,42459,43392,44427,45135,46176,47115};
	public final static int[] animLengths = {1190,822,1052,1000,861,933,1035,708,1041,939,679};


	/* EFFECT FRAMES */
	
	public final static int[] effectOffsets = {47802,48021,48341};
	public final static int[] effectLengths = {219,320,213};


	/* ICON FRAMES */
	
	public final static int[] iconOffsets = {9286,9574};
	public final static int[] iconLengths = {288,264};


	/* FONT FRAMES */
	
	public final static int[] fontOffsets = {12877,14549,16414};
	public final static int[] fontLengths = {1672,1865,1338};


	/* SOUND FRAMES */
	
	public final static int[] soundOffsets = {17752,19435};
	public final static int[] soundLengths = {1683,1192};


	/* MUSIC FRAMES */
	
	public final static int[] musicOffsets = {20627,21094};
	public final static int[] musicLengths = {467,462};


	/* LEVEL DATA FRAMES */
	
	public final static int[] levelOffsets = {21556,21712};
	public final static int[] levelLengths = {156,153};


	/* MAP FRAMES */
	
	public final static int[] mapOffsets = {21865,23348,24778,26215,27653,29063};
	public final static int[] mapLengths = {1483,1430,1437,1438,1410,1225};


}
