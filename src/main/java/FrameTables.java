/**
 * Paired offset and length tables, matched by index, for image groups held in larger data blocks.
 * Within most pairs each entry starts where the previous one ends: 0 + 1963 = 1963, 1963 + 1568 =
 * 3531, 32653 + 314 = 32967. The lengths of each pair equal the gaps between its offsets, so
 * changing one length means shifting every later offset in that group. Offsets of different groups
 * are not in one sequence.
 */
public class FrameTables {
	
	public final static int[] buttonOffsets = {
        0, 1963, 3531, 4776, 5984, 7565
    };

    public final static int[] buttonLengths = {
        1963, 1568, 1245, 1208, 1581, 1036
    };
	
	public final static int[] firstButtonOffsets = {8616,8970};
	public final static int[] firstButtonLengths = {354,316};


	public final static int[] arrowImageOffsets = {30721,31514};
	public final static int[] arrowImageLengths = {793,624};


	public final static int[] cellImageOffsets = {32653,32967,33266,33581,33872,34179,34483,34792,35127,35431};
	public final static int[] cellImageLengths = {314,299,315,291,307,304,309,335,304,228};


	public final static int[] listRendererOffsets = {37534,38724,39546,40598,41598,42459,43392,44427,45135,46176,47115};
	public final static int[] listRendererLengths = {1190,822,1052,1000,861,933,1035,708,1041,939,679};


	public final static int[] panelOffsets = {47802,48021,48341};
	public final static int[] panelLengths = {219,320,213};


	public final static int[] focusedItemOffsets = {9286,9574};
	public final static int[] focusedItemLengths = {288,264};


	public final static int[] barImageOffsets = {12877,14549,16414};
	public final static int[] barImageLengths = {1672,1865,1338};


	public final static int[] boxTopOffsets = {17752,19435};
	public final static int[] boxTopLengths = {1683,1192};


	public final static int[] boxBottomOffsets = {20627,21094};
	public final static int[] boxBottomLengths = {467,462};


	public final static int[] boxSideOffsets = {21556,21712};
	public final static int[] boxSideLengths = {156,153};


	public final static int[] softKeyOffsets = {21865,23348,24778,26215,27653,29063};
	public final static int[] softKeyLengths = {1483,1430,1437,1438,1410,1225};


}
