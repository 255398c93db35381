/**
 * Holds static int tables of screen positions and sizes for the layout, with no methods of its
 * own. rendererPosition is a pair, and scrollMarkerCoords has three values. coordinateValues lists
 * 31 numbers, labelX is a single value, and rowCount starts at 3. dropDownRects groups its 28
 * values in runs of four, fieldRects holds 25 rows of four values, and markerPositions lists seven
 * pairs. Entries written as sums, such as 54 + 3, hold the result, 57. Only fieldRects is final,
 * so the other arrays and values can be changed at run time by any code that reads them.
 */
public final class LayoutData
    {
    public static int rowCount = 3;

    public static int[] rendererPosition = new int[]
        {
        20 + 54, 49 + 16
        };
    public static int[] scrollMarkerCoords =
        {
        2, 144 + 23, 38

        };
    public static int[] coordinateValues =
        {
        54 + 3, 62 + 10, 76 + 11, 84 + 18, 98 + 19, 105 + 23, 112 + 28, 119 + 33, 144 + 23,
            54 + 3, 62 + 7, 74 + 11, 135 + 25, 140 + 30,
            54 + 2, 68 + 15, 78 + 20, 88 + 25,
            57, 72, 87, 65, 71, 73, 60, 30, 30, 104, 71, 97, 117
        };
    public static int labelX = 10;
    public static int[] dropDownRects =
        {
        50 + 10, 103 + 14, 44, 10, 50 + 10, 115 + 14, 44, 10, 50 + 10, 127 + 14, 44, 10,
            70 + 15, 72 - 15, 25, 10, 70 + 15, 84 - 15, 25, 10,
            48 + 17, 80 + 17, 54 + 9, 10, 48 + 17, 101 + 17, 22, 10,
        };
    public static final int[][] fieldRects =
        {
        {
            62, 57, 105, 13
        }, {
            62, 72, 105, 13
        }, {
            62, 87, 15, 13
        }, {
            62, 102, 15, 13
        }, {
            80, 102, 15, 13
        }, {
            98, 102, 25, 13
        }, {
            62, 153, 40, 13
        }, {
            62, 168, 40, 13
        }, {
            85, 85, 85, 23
        }, {
            80, 57, 87, 23
        }, {
            80, 83, 87, 13
        }, {
            80, 98, 87, 13
        }, {
            80, 113, 87, 13
        }, {
            62, 57, 105, 13
        }, {
            62, 72, 105, 13
        }, {
            62, 87, 105, 25
        }, {
            62, 61, 105, 13
        }, {
            62, 77, 15, 13
        }, {
            89, 77, 15, 13
        }, {
            62, 141, 20, 13
        }, {
            94, 141, 20, 13
        }, {
            62, 157, 20, 13
        }, {
            94, 157, 20, 13
        }, {
            85, 95, 82, 45
        }, {
            8, 76, 161, 46
        },
    };

    public static int[] markerPositions =
        {
        10, 41,
            60, 93,
            60, 103,
            70, 93,
            70, 103,
            88, 104,
            10, 95,
        };
    }
