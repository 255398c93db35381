import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Holds one profile as an array of char columns; a male record has 24 columns and a female one 13,
 * and matchScore reads this object's columns by the 24-column layout and the argument's by the
 * 13-column layout.
 */
public final class Compatibility
    {
    public char[][] attributes = null;

    /**
     * The column count is fixed here, and save and load always process exactly attributes.length
     * columns.
     */
    public Compatibility(boolean isMale)
        {
        if (isMale)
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
        // Zero length is treated like null, so an empty value is stored as a missing column rather
        // than an empty one.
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
        if (attributes[index].length == 0)
            {
            return null;
            }
        // A first char of 0x01 is the null-column marker written by encode, so a column decoded
        // from a missing value reads back as null here.
        if (attributes[index][0] == 0x01)
            {
            return null;
            }
        return attributes[index];
        }

    /**
     * Writes each column's chars followed by a 0 delimiter; a null column becomes the single char
     * 0x01 plus the delimiter, so two columns "ab" and null give a, b, 0, 0x01, 0.
     */
    private byte[] encode(int cols) throws Exception
        {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i = 0; i < cols; i++)
            {
            if (attributes[i] != null)
                {
                // A column that itself contains char 0 would split into two columns on decode,
                // because 0 is the delimiter.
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

    /**
     * Splits the buffer at each 0 byte into consecutive columns; if the buffer runs out first, the
     * column being read and all later columns keep their previous values.
     */
    private void decode(byte[] buffer, int cols) throws Exception
        {
        ByteArrayInputStream in = new ByteArrayInputStream(buffer);

        int ch = -2;
        // The global autoSync flag is switched off while chars are appended and restored after
        // each complete column, or before the break when the buffer ends early.
        boolean b = MidpUtil.syncBuffers;
        MidpUtil.syncBuffers = false;

        for (int i = 0; i < cols; i++)
            {

            // ch is reset to a value that is neither 0 nor -1 so the inner loop runs for every
            // column, including one that follows directly after a delimiter.
            ch = -2;
            MidpUtil.clearBuffer();

            while (((char) ch) != 0 && ch != -1)
                {
                ch = in.read();
                if (((char) ch) == 0 || ch == -1)
                    {
                    }
                else
                    {
                    MidpUtil.appendChar((char) ch);
                    }
                }
            // End of input with no delimiter: the partial chars in the shared buffer are dropped
            // and nothing more is assigned.
            if (ch == -1)
                {
                MidpUtil.syncBuffers = b;
                break;
                }

            MidpUtil.syncBuffer();
            // A null column comes back as the one-char array 0x01, not as null; getValue and the
            // checks in matchScore treat that marker as empty.
            attributes[i] = MidpUtil.getBufferChars();
            MidpUtil.syncBuffers = b;
            }

        in.close();
        }

    public byte[] save() throws Exception
        {
        return encode(attributes.length);
        }

    public void load(byte[] buffer) throws Exception
        {
        decode(buffer, attributes.length);
        }

    /**
     * Scores how well the given profile matches the preferences held here, from 0 to 100.
     */
    public int matchScore(Compatibility fcd)
        {
        int scmm = 0;
        int occm = 0;
        int nofcm = 0;// no of female choices for male
        int nofcf = 0;// no of male choices for female
        int fcm = 0;// female choices made by male
        int mcf = 0;// male choices made by female
        char[] row1 = new char[0];// female
        char[] row2 = new char[0];// male;
        try
            {
            // name comparing
            if (attributes[0] != null && attributes[0][0] != 0x01)
                {// names are exist then do the comparisond
                if (fcd.attributes[0] != null)
                    {
                    if (fcd.attributes[0][0] != 0x01)
                        {
                        if (MidpUtil.equalChars(fcd.attributes[0], attributes[0]))
                            {
                            occm += 10;
                            }
                        else
                            {
                            scmm += 10;
                            }
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }
                else
                    {
                    scmm += 10;
                    }
                }

            // age range comparison
            if (attributes[1] != null && attributes[1][0] != 0x01)
                {

                if (attributes[2] != null && attributes[2][0] != 0x01)
                    {

                    if (fcd.attributes[1] != null && fcd.attributes[1][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(fcd.attributes[1], fcd.attributes[1].length, true) >= MidpUtil.parseNumber(attributes[1], attributes[1].length, true)
                                && MidpUtil.parseNumber(fcd.attributes[1], fcd.attributes[1].length, true) <= MidpUtil.parseNumber(attributes[2], attributes[2].length,
                                        true))
                            {
                            occm += 10;
                            }
                        else
                            {
                            scmm += 10;
                            }
                        }

                    }
                else
                    {
                    if (fcd.attributes[1] != null)
                        {
                        if (fcd.attributes[1][0] != 0x01)
                            {
                            if (MidpUtil.parseNumber(fcd.attributes[1], fcd.attributes[1].length, true) < MidpUtil.parseNumber(attributes[1], attributes[1].length, true))
                                {
                                scmm += 10;
                                }
                            else
                                {
                                occm += 10;
                                }
                            }
                        else
                            {
                            scmm += 10;
                            }
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }

                }
            else if (attributes[2] != null && attributes[2][0] != 0x01)
                {// age2 only
                if (fcd.attributes[1] != null)
                    {
                    if (fcd.attributes[1][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(fcd.attributes[1], fcd.attributes[1].length, true) > MidpUtil
                                .parseNumber(attributes[2], attributes[2].length, true))
                            {
                            scmm += 10;
                            }
                        else
                            {
                            occm += 10;
                            }
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }
                else
                    {
                    scmm += 10;
                    }
                }

            // Prints the running miss and match totals after the age checks.
            System.err.println(new StringBuffer().append(" age : ").append(scmm).toString());
            System.err.println(new StringBuffer().append(" age : ").append(occm).toString());

            // gender
            if (getValue(3) != null && getValue(3)[0] != 0x05)
                {
                if (fcd.attributes[2] != null)
                    {
                    if (MidpUtil.equalChars(fcd.attributes[2], attributes[3]))
                        {
                        occm += 10;
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }
                }
            System.err.println(new StringBuffer().append(" gender : ").append(scmm).toString());
            System.err.println(new StringBuffer().append(" gender : ").append(occm).toString());
            // en_status
            if (getValue(4) != null && getValue(4)[0] != 0x05)
                {
                if (fcd.attributes[7] != null)
                    {

                    if (MidpUtil.equalChars(fcd.attributes[7], attributes[4]))
                        {
                        occm += 10;
                        }
                    else
                        {
                        scmm += 10;
                        }

                    }
                }

            // eye color
            if (getValue(5) != null && getValue(5)[0] != 0x05)
                {
                if (fcd.attributes[6] != null)
                    {

                    if (MidpUtil.equalChars(fcd.attributes[6], attributes[5]))
                        {
                        occm += 10;
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }
                }

            // weight
            if (attributes[6] != null && attributes[6][0] != 0x01)
                {
                if (attributes[7] != null && attributes[7][0] != 0x01)
                    {
                    //female weight
                    if (fcd.attributes[5] != null && fcd.attributes[5][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(fcd.attributes[5], fcd.attributes[5].length, true) >= MidpUtil
                                .parseNumber(attributes[6], attributes[6].length, true)
                                && MidpUtil.parseNumber(fcd.attributes[5], fcd.attributes[5].length, true) <= MidpUtil
                                        .parseNumber(attributes[7], attributes[7].length, true))
                            {
                            occm += 10;
                            }
                        else
                            {
                            scmm += 10;
                            }
                        }
                    }
                else if (fcd.attributes[5] != null)
                    {
                    if (fcd.attributes[5][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(fcd.attributes[5], fcd.attributes[5].length, true) < MidpUtil.parseNumber(
                                attributes[6],
                                attributes[6].length, true))
                            {
                            scmm += 10;
                            }
                        else
                            {
                            occm += 10;
                            }
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }
                else
                    {
                    scmm += 10;
                    }
                }
            else if (attributes[7] != null && attributes[7][0] != 0x01)
                {
                if (fcd.attributes[5] != null)
                    {
                    if (fcd.attributes[5][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(fcd.attributes[5], fcd.attributes[5].length, true) > MidpUtil.parseNumber(
                                attributes[7],
                                attributes[7].length, true))
                            {
                            scmm += 10;
                            }
                        else
                            {
                            occm += 10;
                            }
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }
                else
                    {
                    scmm += 10;
                    }
                }

            // skincolor comp
            if (attributes[8] != null && attributes[8][0] != 0x01)
                {
                if (attributes[9] != null && attributes[9][0] != 0x01)
                    {
                    if (fcd.attributes[4] != null && fcd.attributes[4][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(fcd.attributes[4], fcd.attributes[4].length, true) >= MidpUtil
                                .parseNumber(attributes[8], attributes[8].length, true)
                                && MidpUtil.parseNumber(fcd.attributes[4], fcd.attributes[4].length, true) <= MidpUtil
                                        .parseNumber(attributes[9], attributes[9].length, true))
                            {
                            occm += 10;
                            }
                        else
                            {
                            scmm += 10;
                            }

                        }
                    }

                else if (fcd.attributes[4] != null)
                    {
                    if (fcd.attributes[4][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(fcd.attributes[4], fcd.attributes[4].length, true) < MidpUtil.parseNumber(
                                attributes[8],
                                attributes[8].length, true))
                            {
                            scmm += 10;
                            }
                        else
                            {
                            occm += 10;
                            }
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }

                else
                    {
                    scmm += 10;
                    }

                }

            else if (attributes[9] != null && attributes[9][0] != 0x01)
                {
                if (fcd.attributes[4] != null)
                    {
                    if (fcd.attributes[4][0] != 0x01)
                        {
                        if (MidpUtil.parseNumber(fcd.attributes[4], fcd.attributes[4].length, true) > MidpUtil.parseNumber(
                                attributes[9],
                                attributes[9].length, true))
                            {
                            scmm += 10;
                            }
                        else
                            {
                            occm += 10;
                            }
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }
                else
                    {
                    scmm += 10;
                    }
                }

            // SMOKING STATUS
            if (getValue(10) != null && getValue(10)[0] != 0x05)
                {
                if (fcd.attributes[8] != null)
                    {
                    // The stored choice is one higher than the value on the other side, so a
                    // choice of '3' matches '2'.
                    if (fcd.attributes[8][0] == attributes[10][0] - 1)
                        {
                        occm += 10;
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }
                }
            // DRINKING STATUS
            if (getValue(11) != null && getValue(11)[0] != 0x05)
                {
                if (fcd.attributes[9] != null)
                    {
                    if (fcd.attributes[9][0] == attributes[11][0] - 1)
                        {
                        occm += 10;
                        }
                    else
                        {
                        scmm += 10;
                        }
                    }
                }

            // PLACES

            if (attributes[12] != null && attributes[12][0] != 0x01)
                {

                if (fcd.attributes[10] != null)
                    {
                    if (fcd.attributes[10][0] != 0x01)
                        {
                        for (int i = 0; i < fcd.attributes[10].length; i++)
                            {// female selected places
                            // The last char is appended before comparing, so a list with no
                            // trailing comma still ends its final entry. A typed comma is the
                            // glyph code '0'.
                            if (fcd.attributes[10][i] != '0' && i != fcd.attributes[10].length - 1)
                                {
                                row1 = MidpUtil.withAppendedChar(row1, (char) fcd.attributes[10][i]);
                                }
                            else
                                {
                                nofcm++;
                                if (i == fcd.attributes[10].length - 1)
                                    {
                                    row1 = MidpUtil.withAppendedChar(row1, (char) fcd.attributes[10][i]);
                                    }
                                for (int j = 0; j < attributes[12].length; j++)
                                    {// male selected places
                                    if (attributes[12][j] != '0' && j != attributes[12].length - 1)
                                        {
                                        row2 = MidpUtil.withAppendedChar(row2, (char) attributes[12][j]);
                                        }
                                    else
                                        {
                                        nofcf++;
                                        if (j == attributes[12].length - 1)
                                            {
                                            row2 = MidpUtil.withAppendedChar(row2, (char) attributes[12][j]);
                                            }
                                        if (MidpUtil.equalChars(row1, row2))
                                            {
                                            fcm++;

                                            }
                                        else
                                            {
                                            mcf++;

                                            }
                                        // The entry on this side is cleared after each comparison,
                                        // so the inner list is parsed again for every outer entry.
                                        row2 = null;
                                        row2 = new char[0];
                                        }
                                    }
                                row1 = null;
                                row1 = new char[0];
                                row2 = null;
                                row2 = new char[0];
                                }

                            }
                        }
                    else
                        {
                        mcf++;
                        }
                    }
                else
                    {
                    mcf++;
                    }

                }
            int diff = 0;
            int plc = 0;
            // nofcf counts inner entries across all outer passes, so plc = nofcf / nofcm is the
            // number of entries on this side; for 2 entries against 3, nofcf = 6 and plc = 2.
            if (nofcm != 0 && nofcf != 0)
                {// finding no of male places and female matching places

                plc = nofcf / nofcm;
                diff = plc - fcm;
                if (fcm == nofcm)
                    {
                    diff = 0;
                    }
                else
                    {
                    diff = 0;
                    }
                int mn = Math.min(plc, nofcm);
                // The bonus is fcm / min(plc, nofcm) * 20, using a scale of 1000 to keep the
                // fraction. For example, 1 match with a minimum of 2 gives 1000 / 2 = 500, then
                // 500 * 20 / 1000 = 10.
                fcm *= 1000;
                fcm /= (mn);
                fcm *= 20;
                fcm /= 1000;
                plc = fcm;
                }
            // Gives (occm * 1000 / total) * 100 / 1000; for 3 matches out of 5 that is 600 * 100 /
            // 1000 = 60. With no scored criteria, occm stays 0.
            if (scmm + occm != 0)
                {
                int total = scmm + occm;
                occm *= 1000;
                occm /= total;
                occm *= 100;
                occm /= 1000;

                }
            // plc is the place bonus here only when both lists had entries; otherwise it is still
            // 0.
            occm += plc;
            if (occm < 0)
                {
                occm = 0;
                }
            if (occm > 100)
                {
                occm = 100;
                }
            }
        catch (Exception ex)
            {
            System.err.println(new StringBuffer().append(" exce :").append(ex.toString()).toString());
            occm = 0;
            }

        return occm;
        }

    }
