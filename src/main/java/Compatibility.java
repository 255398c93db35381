/*
 * Stores a profile as an array of char columns, converts it to bytes and back, and scores a search
 * profile against a personal profile. save writes each column's chars followed by a zero, using a
 * single 0x01 char for an unset column. load splits the bytes at each zero back into columns
 * through MidpUtil's shared char buffer. Because load keeps the 0x01 marker as a one-char column
 * rather than null, getValue and matchScore treat a null column and one starting with 0x01 the
 * same way. matchScore reads the fields of both objects directly and returns an integer percentage
 * plus a place bonus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Holds one profile as an array of char columns; a personal profile has 24 columns and a search
 * profile 13, and matchScore reads this object's columns by the 13-column layout and the
 * argument's by the 24-column layout.
 */
public final class Compatibility
    {
    /**
     * Column values: each entry may be null, a real value, or the one-char 0x01 marker restored by
     * load.
     */
    public char[][] attributes = null;

    public Compatibility(boolean personalProfile)
        {
        if (personalProfile)
            {
            attributes = new char[24][];
            }
        else
            {
            attributes = new char[13][];
            }
        }

    public void setValue(int index, char[] value, int length)
        {
        // A null array or a zero length stores null, which save then writes as the 0x01 marker;
        // otherwise value and length are passed to MidpUtil.copyChars.
        if (value != null && length != 0)
            {
            attributes[index] = MidpUtil.copyChars(value, length);
            }
        else
            {
            attributes[index] = null;
            }
        }

    public char[] getValue(int index)
        {
        if (attributes[index] == null)
            {
            return null;
            }
        // An empty column or one holding the 0x01 marker reads as null, the same as an unset
        // column, so callers need only one test.
        if (attributes[index].length == 0)
            {
            return null;
            }
        if (attributes[index][0] == 0x01)
            {
            return null;
            }
        return attributes[index];
        }

    private byte[] encode(int cols) throws Exception
        {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Only the first cols columns are written, in index order, since decode restores them by
        // position. For columns {"ab", null} the output is 'a', 'b', 0, 0x01, 0, with each char
        // passed through MidpUtil.charToByte.
        for (int i = 0; i < cols; i++)
            {
            if (attributes[i] != null)
                {
                // Column data must not contain a char written as byte 0, because load ends a
                // column at the first zero byte.
                for (int j = 0; j < attributes[i].length; j++)
                    {
                    // write the column data
                    out.write(MidpUtil.charToByte(attributes[i][j]));
                    }
                // write the column delimiter
                out.write(MidpUtil.charToByte((char) 0));
                }
            else
                {
                // write a null column indicator
                out.write(MidpUtil.charToByte((char) 0x01));
                // write the column delimiter
                out.write(MidpUtil.charToByte((char) 0));
                }
            }
        out.close();

        return out.toByteArray();
        }

    private void decode(byte[] buffer, int cols) throws Exception
        {
        ByteArrayInputStream in = new ByteArrayInputStream(buffer);

        int ch = -2;
        // The global syncBuffers flag is switched off while chars are appended and restored after
        // each complete column, or before the break when the buffer ends early.
        boolean savedSync = MidpUtil.syncBuffers;
        MidpUtil.syncBuffers = false;

        for (int i = 0; i < cols; i++)
            {

            // Starting at -2, which is neither zero nor end of stream, makes the while loop read
            // at least once for each column.
            ch = -2;
            // The shared buffer is cleared so each column starts empty.
            MidpUtil.clearBuffer();

            // The -1 test is needed as well as the zero test because (char) -1 is 0xFFFF, not
            // zero.
            while (((char) ch) != 0 && ch != -1)
                {
                // Each byte read, 0 to 255, becomes a char of the same value; charToByte is not
                // reversed here.
                ch = in.read();
                if (((char) ch) == 0 || ch == -1)
                    {
                    }
                else
                    {
                    MidpUtil.appendChar((char) ch);
                    }
                }
            // If input ends before a zero, loading stops: the partial column is discarded, and
            // this column and every later one keep their old contents. A 13-column buffer loaded
            // into a 24-column object leaves columns 13 to 23 unchanged.
            if (ch == -1)
                {
                MidpUtil.syncBuffers = savedSync;
                break;
                }

            MidpUtil.syncBuffer();
            // Two zero bytes in a row store whatever getBufferChars returns for an empty buffer,
            // not null.
            attributes[i] = MidpUtil.getBufferChars();
            MidpUtil.syncBuffers = savedSync;
            }

        in.close();
        }

    public byte[] save() throws Exception
        {
        // Writes attributes.length columns, so a buffer from a personal profile holds 24 and one
        // from a search profile 13.
        return encode(attributes.length);
        }

    public void load(byte[] buffer) throws Exception
        {
        // Reads up to attributes.length columns; a buffer with fewer columns ends early as decode
        // describes, and any extra columns in the buffer are ignored.
        decode(buffer, attributes.length);
        }

    /**
     * Scores how well the given profile matches the preferences held here, from 0 to 100.
     */
    public int matchScore(Compatibility peer)
        {
        // Each criterion that applies adds 10 to matches or to misses. Only their ratio is used,
        // so the step size does not change the result.
        int misses = 0;
        int matches = 0;
        int peerPlaceCount = 0;// places listed by the peer
        int placeComparisons = 0;// own places compared, summed over the peer's places
        int placeMatches = 0;// places listed on both sides
        int placeMisses = 0;// pairs of places that differ
        char[] peerPlace = new char[0];
        char[] wantedPlace = new char[0];
        // Any exception, such as reading index 0 of an empty column, goes to the catch and the
        // score becomes 0.
        try
            {
            // name comparing
            if (attributes[0] != null && attributes[0][0] != 0x01)
                {// both names are set: compare them
                // When a name is wanted here, a missing or marker name on the peer counts as a
                // miss; with no wanted name the criterion is left out.
                if (peer.attributes[0] != null)
                    {
                    if (peer.attributes[0][0] != 0x01)
                        {
                        if (MidpUtil.equalChars(peer.attributes[0], attributes[0]))
                            {
                            matches += 10;
                            }
                        else
                            {
                            misses += 10;
                            }
                        }
                    else
                        {
                        misses += 10;
                        }
                    }
                else
                    {
                    misses += 10;
                    }
                }

            // age range comparison
            if (attributes[1] != null && attributes[1][0] != 0x01)
                {

                // With both bounds set, the peer's age in its column 1 must lie between them,
                // inclusive: bounds 20 and 30 match 20 and 30 but miss 31. If the peer's age is
                // missing or the marker, neither counter changes.
                if (attributes[2] != null && attributes[2][0] != 0x01)
                    {

                    if (peer.attributes[1] != null && peer.attributes[1][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(peer.attributes[1], peer.attributes[1].length, true) >= MidpUtil.parseNumber(attributes[1], attributes[1].length, true)
                                && MidpUtil.parseNumber(peer.attributes[1], peer.attributes[1].length, true) <= MidpUtil.parseNumber(attributes[2], attributes[2].length,
                                        true))
                            {
                            matches += 10;
                            }
                        else
                            {
                            misses += 10;
                            }
                        }

                    }
                else
                    {
                    // With only the lower bound, an age below it misses, any other age matches,
                    // and a missing or marker age misses.
                    if (peer.attributes[1] != null)
                        {
                        if (peer.attributes[1][0] != 0x01)
                            {
                            if (MidpUtil.parseNumber(peer.attributes[1], peer.attributes[1].length, true) < MidpUtil.parseNumber(attributes[1], attributes[1].length, true))
                                {
                                misses += 10;
                                }
                            else
                                {
                                matches += 10;
                                }
                            }
                        else
                            {
                            misses += 10;
                            }
                        }
                    else
                        {
                        misses += 10;
                        }
                    }

                }
            else if (attributes[2] != null && attributes[2][0] != 0x01)
                {// age2 only
                // With only the upper bound, an age above it misses, any other age matches, and a
                // missing or marker age misses.
                if (peer.attributes[1] != null)
                    {
                    if (peer.attributes[1][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(peer.attributes[1], peer.attributes[1].length, true) > MidpUtil
                                .parseNumber(attributes[2], attributes[2].length, true))
                            {
                            misses += 10;
                            }
                        else
                            {
                            matches += 10;
                            }
                        }
                    else
                        {
                        misses += 10;
                        }
                    }
                else
                    {
                    misses += 10;
                    }
                }

            System.err.println(" age : " + misses);
            System.err.println(" age : " + matches);

            // gender
            if (getValue(3) != null && getValue(3)[0] != 0x05)
                {
                // Gender counts only when getValue(3) is set and does not start with 0x05. It is
                // compared with the peer's column 2, and a null peer column leaves both counters
                // unchanged.
                if (peer.attributes[2] != null)
                    {
                    if (MidpUtil.equalChars(peer.attributes[2], attributes[3]))
                        {
                        matches += 10;
                        }
                    else
                        {
                        misses += 10;
                        }
                    }
                }
            System.err.println(" gender : " + misses);
            System.err.println(" gender : " + matches);
            // status
            if (getValue(4) != null && getValue(4)[0] != 0x05)
                {
                // Column 4 here is compared with the peer's column 7 by equalChars; a peer value
                // holding the 0x01 marker is compared as it is.
                if (peer.attributes[7] != null)
                    {

                    if (MidpUtil.equalChars(peer.attributes[7], attributes[4]))
                        {
                        matches += 10;
                        }
                    else
                        {
                        misses += 10;
                        }

                    }
                }

            // eye color
            if (getValue(5) != null && getValue(5)[0] != 0x05)
                {
                // Column 5 here is checked against the peer's column 6 by the same rules.
                if (peer.attributes[6] != null)
                    {

                    if (MidpUtil.equalChars(peer.attributes[6], attributes[5]))
                        {
                        matches += 10;
                        }
                    else
                        {
                        misses += 10;
                        }
                    }
                }

            // weight
            if (attributes[6] != null && attributes[6][0] != 0x01)
                {
                // Weight follows the age rules, with this object's columns 6 and 7 as bounds and
                // the peer's column 5 as the value.
                if (attributes[7] != null && attributes[7][0] != 0x01)
                    {
                    // peer's weight
                    if (peer.attributes[5] != null && peer.attributes[5][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(peer.attributes[5], peer.attributes[5].length, true) >= MidpUtil
                                .parseNumber(attributes[6], attributes[6].length, true)
                                && MidpUtil.parseNumber(peer.attributes[5], peer.attributes[5].length, true) <= MidpUtil
                                        .parseNumber(attributes[7], attributes[7].length, true))
                            {
                            matches += 10;
                            }
                        else
                            {
                            misses += 10;
                            }
                        }
                    }
                else if (peer.attributes[5] != null)
                    {
                    if (peer.attributes[5][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(peer.attributes[5], peer.attributes[5].length, true) < MidpUtil.parseNumber(
                                attributes[6],
                                attributes[6].length, true))
                            {
                            misses += 10;
                            }
                        else
                            {
                            matches += 10;
                            }
                        }
                    else
                        {
                        misses += 10;
                        }
                    }
                else
                    {
                    misses += 10;
                    }
                }
            else if (attributes[7] != null && attributes[7][0] != 0x01)
                {
                if (peer.attributes[5] != null)
                    {
                    if (peer.attributes[5][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(peer.attributes[5], peer.attributes[5].length, true) > MidpUtil.parseNumber(
                                attributes[7],
                                attributes[7].length, true))
                            {
                            misses += 10;
                            }
                        else
                            {
                            matches += 10;
                            }
                        }
                    else
                        {
                        misses += 10;
                        }
                    }
                else
                    {
                    misses += 10;
                    }
                }

            // height
            if (attributes[8] != null && attributes[8][0] != 0x01)
                {
                // Height follows the same pattern, with bounds in columns 8 and 9 and the peer's
                // value in column 4.
                if (attributes[9] != null && attributes[9][0] != 0x01)
                    {
                    if (peer.attributes[4] != null && peer.attributes[4][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(peer.attributes[4], peer.attributes[4].length, true) >= MidpUtil
                                .parseNumber(attributes[8], attributes[8].length, true)
                                && MidpUtil.parseNumber(peer.attributes[4], peer.attributes[4].length, true) <= MidpUtil
                                        .parseNumber(attributes[9], attributes[9].length, true))
                            {
                            matches += 10;
                            }
                        else
                            {
                            misses += 10;
                            }

                        }
                    }

                else if (peer.attributes[4] != null)
                    {
                    if (peer.attributes[4][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(peer.attributes[4], peer.attributes[4].length, true) < MidpUtil.parseNumber(
                                attributes[8],
                                attributes[8].length, true))
                            {
                            misses += 10;
                            }
                        else
                            {
                            matches += 10;
                            }
                        }
                    else
                        {
                        misses += 10;
                        }
                    }

                else
                    {
                    misses += 10;
                    }

                }

            else if (attributes[9] != null && attributes[9][0] != 0x01)
                {
                if (peer.attributes[4] != null)
                    {
                    if (peer.attributes[4][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(peer.attributes[4], peer.attributes[4].length, true) > MidpUtil.parseNumber(
                                attributes[9],
                                attributes[9].length, true))
                            {
                            misses += 10;
                            }
                        else
                            {
                            matches += 10;
                            }
                        }
                    else
                        {
                        misses += 10;
                        }
                    }
                else
                    {
                    misses += 10;
                    }
                }

            // SMOKING STATUS
            if (getValue(10) != null && getValue(10)[0] != 0x05)
                {
                // The peer's first char must be one below the first char here, so a wanted value
                // of '3' matches a peer value of '2'. Only the first char of each side is
                // compared.
                if (peer.attributes[8] != null)
                    {
                    if (peer.attributes[8][0] == attributes[10][0] - 1)
                        {
                        matches += 10;
                        }
                    else
                        {
                        misses += 10;
                        }
                    }
                }
            // DRINKING STATUS
            if (getValue(11) != null && getValue(11)[0] != 0x05)
                {
                // Works like the check above, comparing the peer's column 9 with column 11 here.
                if (peer.attributes[9] != null)
                    {
                    if (peer.attributes[9][0] == attributes[11][0] - 1)
                        {
                        matches += 10;
                        }
                    else
                        {
                        misses += 10;
                        }
                    }
                }

            // PLACES

            if (attributes[12] != null && attributes[12][0] != 0x01)
                {

                // This object's column 12 and the peer's column 10 are lists split at the '0'
                // char, and each peer entry is compared with every wanted entry.
                if (peer.attributes[10] != null)
                    {
                    if (peer.attributes[10][0] != 0x01)
                        {
                        // For peer "A0B" and wanted "B": at i = 1 the entry "A" is compared with
                        // "B" (one comparison, no match); at the last index "B" is compared with
                        // "B" (a match). The result is peerPlaceCount 2, placeComparisons 2 and
                        // placeMatches 1.
                        for (int i = 0; i < peer.attributes[10].length; i++)
                            {// places the peer listed
                            // The last char is appended before comparing, so a list with no
                            // trailing comma still ends its final entry. A typed comma is the
                            // glyph code '0'.
                            if (peer.attributes[10][i] != '0' && i != peer.attributes[10].length - 1)
                                {
                                peerPlace = MidpUtil.withAppendedChar(peerPlace, peer.attributes[10][i]);
                                }
                            else
                                {
                                peerPlaceCount++;
                                // A list ending in '0' keeps that '0' in its last entry, so "A0"
                                // yields the single entry "A0". Two '0' chars in a row yield an
                                // empty entry that is still counted.
                                if (i == peer.attributes[10].length - 1)
                                    {
                                    peerPlace = MidpUtil.withAppendedChar(peerPlace, peer.attributes[10][i]);
                                    }
                                for (int j = 0; j < attributes[12].length; j++)
                                    {// places wanted here
                                    if (attributes[12][j] != '0' && j != attributes[12].length - 1)
                                        {
                                        wantedPlace = MidpUtil.withAppendedChar(wantedPlace, attributes[12][j]);
                                        }
                                    else
                                        {
                                        placeComparisons++;
                                        if (j == attributes[12].length - 1)
                                            {
                                            wantedPlace = MidpUtil.withAppendedChar(wantedPlace, attributes[12][j]);
                                            }
                                        if (MidpUtil.equalChars(peerPlace, wantedPlace))
                                            {
                                            placeMatches++;

                                            }
                                        else
                                            {
                                            placeMisses++;

                                            }
                                        wantedPlace = new char[0];
                                        }
                                    }
                                peerPlace = new char[0];
                                wantedPlace = new char[0];
                                }

                            }
                        }
                    else
                        {
                        placeMisses++;
                        }
                    }
                else
                    {
                    placeMisses++;
                    }

                }
            int diff = 0;
            int placeBonus = 0;
            // placeComparisons counts the places wanted here once for each peer place, so
            // placeBonus = placeComparisons / peerPlaceCount first holds the number of places wanted
            // here; for 2 places against 3, placeComparisons = 6 and placeBonus = 2.
            if (peerPlaceCount != 0 && placeComparisons != 0)
                {// number of places wanted here, and the place bonus

                placeBonus = placeComparisons / peerPlaceCount;
                diff = placeBonus - placeMatches;
                if (placeMatches == peerPlaceCount)
                    {
                    diff = 0;
                    }
                else
                    {
                    diff = 0;
                    }
                // fewerPlaces is the length of the shorter list, so matching every entry of that
                // list earns the full 20. Duplicate entries can push placeMatches above
                // fewerPlaces: peer "B0B" against wanted "B" gives 2 / 1 * 20 = 40.
                int fewerPlaces = Math.min(placeBonus, peerPlaceCount);
                // The bonus is placeMatches / fewerPlaces * 20, using a scale of 1000 to keep the
                // fraction. For example, 1 match with a minimum of 2 gives 1000 / 2 = 500, then
                // 500 * 20 / 1000 = 10.
                placeMatches *= 1000;
                // The divisor is at least 1, because placeComparisons equals the wanted count
                // times peerPlaceCount and both are non-zero here.
                placeMatches /= (fewerPlaces);
                placeMatches *= 20;
                placeMatches /= 1000;
                placeBonus = placeMatches;
                }
            // Gives (matches * 1000 / total) * 100 / 1000; for 3 matches out of 5 that is 600 * 100 /
            // 1000 = 60. With no scored criteria, matches stays 0.
            if (misses + matches != 0)
                {
                int total = misses + matches;
                matches *= 1000;
                // Integer division truncates: 2 matches out of 3 give 666, then 66.
                matches /= total;
                matches *= 100;
                matches /= 1000;

                }
            // placeBonus holds the bonus only when both lists had entries; otherwise it is still 0.
            matches += placeBonus;
            if (matches < 0)
                {
                matches = 0;
                }
            // A criteria score of 100 plus a bonus of 20 gives 120, which is cut back to 100 here.
            if (matches > 100)
                {
                matches = 100;
                }
            }
        catch (Exception ex)
            {
            System.err.println(" exce :" + ex.toString());
            matches = 0;
            }

        return matches;
        }

    }
