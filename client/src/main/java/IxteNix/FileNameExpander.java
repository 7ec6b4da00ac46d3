/*
 * Reads a downloaded card or vehicle data file into memory, extracts identifying fields, takes an
 * MD5 hex digest of the file and builds an output file name from a pattern. Call SetFormatFlags to
 * pick the patterns, then SetInputFile, which runs Process and dispatches to the card or vehicle
 * parser, and then GetResult. If no card pattern was set, GetFormattedFileName falls back to the
 * default patterns. The card pattern is used whenever a card number was parsed; otherwise the
 * vehicle pattern is used. The parsers share mybuf, currindex and the field members, and cdate
 * supplies the date and time tokens.
 */
package IxteNix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;

public class FileNameExpander
{

    /**
     * Indexed by the country byte masked to 0..255; index 0 gives an empty string, and masked
     * values at or above the length are out of range.
     */
    String[] CA = new String[]
    {
        "", "A  ", "AL ", "AND", "ARM", "AZ ", "B  ", "BG ", "BIH", "BY ", "CH ", "CY ", "CZ ", "D  ", "DK ", "E  ", "EST", "F  ", "FIN", "FL ",
        "FR ", "UK ", "GE ", "GR ", "HU ", "HR ", "I  ", "IRL", "IS ", "KZ ", "L  ", "LT ", "LV ", "M  ", "MC ", "MD ", "MK ", "N  ", "NL ", "P  ",
        "PL ", "RO ", "RSM", "RUS", "S  ", "SK ", "SLO", "TM ", "TR ", "UA ", "V  ", "YU "
    };

    String m_strFilenameIn = "";
    String m_strFilenameResult = "";
    int m_iFileSize = 0;

    /**
     * Replaced in Process by an array the size of the input file.
     */
    byte[] mybuf = new byte[1024];
    /**
     * Read offset into mybuf, advanced by Process and by both parsers.
     */
    long currindex = 0;

    String cardnumber = "";
    private long cardexpirydate = 0;
    String lastnames = "";
    String firstnames = "";
    private String cardHolderPreferredLanguage = "";
    String vin = "";
    String vri = "";
    String fnCard = "";
    String fnVehicle = "";

    /**
     * UTC calendar behind the d and t tokens, set by the two-argument constructor and overwritten
     * by ProcessAsTachoFile.
     */
    Calendar cdate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    ;
    /**
     * Holds a signed byte read from the file, so every use masks it with 0xFF: a stored -1 becomes
     * index 255.
     */
    int country = 0;
    private String hash = "";
    Logger logger;

    FileNameExpander()
    {
        m_strFilenameIn = "";
        m_strFilenameResult = "";
        logger = Main.getLogger();
    }

    /**
     * d is epoch milliseconds and becomes the date and time used in file names.
     */
    FileNameExpander(long d, Logger l)
    {
        cdate.setTimeInMillis(d);
        m_strFilenameIn = "";
        m_strFilenameResult = "";
        logger = l;
    }

    public byte[] GetCardNumber()
    {
        // Encodes with the platform default charset.
        return cardnumber.getBytes();
    }

    public String GetCardNumberString()
    {
        return cardnumber;
    }

    public long getDownloadDate()
    {
        return cdate.getTimeInMillis();
    }

    public long getCardexpirydate()
    {
        return cardexpirydate;
    }

    public String GetLastname()
    {
        return lastnames;
    }

    public String GetFirstname()
    {
        return firstnames;
    }

    public String getCardHolderPreferredLanguage()
    {
        return cardHolderPreferredLanguage;
    }

    public String GetVIN()
    {
        return vin;
    }

    public String GetVRI()
    {
        return vri;
    }

    /**
     * Returns an empty string when the masked value is past the end of the table.
     */
    public String GetCountryString()
    {
        if ((country & 0xFF) < CA.length)
        {
            return CA[country & 0xFF];
        }
        return "";
    }

    public byte GetCountry()
    {
        return (byte) (country & 0xFF);
    }

    /**
     * Walks the pattern one character at a time: t gives hhmmss and t4 gives hhmm, d gives
     * yyyymmdd and d2 gives yymmdd, and c, v, r, f, s and n insert fields. Every other character
     * is copied literally, including upper-case letters. For example, "cr_dt.DDD" becomes country
     * code + VRI + "_" + yyyymmdd + hhmmss + ".DDD", and at 09:07:02 t4 gives "0907".
     */
    String GetFormattedFileName()
    {
        String result = "";
        //"cn_f_s_dt.DDD"
        //"cr_dt.DDD"
        //"C_d_t_f1_s_n.DDD"
        //"M_d_t_r_v.DDD"
        //"C_n_c_d_t4.TGD"
        //"V_r_c_d_t4.TGD"
        String formatSTR;
        if (fnCard.equals(""))
        {
            // With no pattern chosen yet, type 99 falls through to the default case and sets the
            // first pair of patterns.
            this.SetFormatFlags((byte) 99, "", "");
        }

        if (!cardnumber.isEmpty())
        {
            formatSTR = fnCard;
        }
        else
        {
            formatSTR = fnVehicle;
        }

        for (int i = 0; i < formatSTR.length(); i++)
        {
            String next;
            // One-character lookahead so that t4 and d2 are read as single tokens.
            if (i + 1 < formatSTR.length())
            {
                next = formatSTR.substring(i + 1, i + 2);
            }
            else
            {
                next = "";
            }
            String curr = formatSTR.substring(i, i + 1);
            String tmpstr;
            switch (curr)
            {
                case "t":
                    if (next.equals("4"))
                    {
                        tmpstr = String.format("%02d%02d", cdate.get(Calendar.HOUR_OF_DAY), cdate.get(Calendar.MINUTE));
                        // Skips the modifier digit so that it is not copied as a literal.
                        i++;
                    }
                    else
                    {
                        tmpstr = String.format("%02d%02d%02d", cdate.get(Calendar.HOUR_OF_DAY), cdate.get(Calendar.MINUTE), cdate.get(Calendar.SECOND));
                    }
                    result += tmpstr;
                    break;
                case "d":
                    int year = cdate.get(Calendar.YEAR);
                    int month = cdate.get(Calendar.MONTH) + 1;
                    int day = cdate.get(Calendar.DAY_OF_MONTH);

                    if (next.equals("2"))
                    {
                        tmpstr = String.format("%02d%02d%02d", year % 100, month, day);
                        i++;
                    }
                    else
                    {
                        tmpstr = String.format("%04d%02d%02d", year, month, day);
                    }
                    result += tmpstr;
                    break;
                case "c":
                    if ((country & 0xFF) < CA.length)
                    {
                        result += CA[country & 0xFF];
                    }
                    else
                    {
                        result += "";
                    }
                    break;
                case "v":
                    result += vin;
                    break;
                case "r":
                    result += vri;
                    break;
                case "f":
                    result += firstnames;
                    break;
                case "s":
                    result += lastnames;
                    break;
                case "n":
                    result += cardnumber;
                    break;
                default:
                    result += curr;
                    break;
            }
        }
        return result;
    }

    /**
     * Types 0 to 3 select fixed pattern pairs, type 4 takes fnc and fnv as given, and any other
     * type behaves like 0; it always returns 0.
     */
    char SetFormatFlags(byte type, String fnc, String fnv)
    {
        switch (type)
        {
            case 0:
                fnCard = "cn_f_s_dt.DDD";
                fnVehicle = "cr_dt.DDD";
                break;

            case 1:
                fnCard = "cnd2t.C1B";
                fnVehicle = "crd2t.V1B";
                break;

            case 2:
                fnCard = "C_d_t_f1_s_n.DDD";
                fnVehicle = "M_d_t_r_v.DDD";
                break;

            case 3:
                fnCard = "C_n_c_d_t4.TGD";
                fnVehicle = "V_r_c_d_t4.TGD";
                break;

            case 4:
                fnCard = fnc;
                fnVehicle = fnv;
                break;

            default:
                fnCard = "cn_f_s_dt.DDD";
                fnVehicle = "cr_dt.DDD";
                break;
        }
        return 0;
    }

    /**
     * Returns 1 only when Process returns 1; the parsed fields and hash stay available for the
     * getters either way.
     */
    char SetInputFile(String inputfilename)
    {
        m_strFilenameIn = inputfilename;
        if (Process() == 1)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Walks records with a 5-byte header: a 2-byte big-endian identifier, a type byte and a 2-byte
     * big-endian length. For example, 05 20 00 00 8F gives fd 0x0520 = 1312, type 0 and length
     * 143. Returns 1 after the last record, even when no record matched.
     */
    char ProcessAsCardFile()
    {

        while (currindex < m_iFileSize)
        {
            // The whole 5-byte header must fit, otherwise the read below would run past mybuf.
            if (currindex + 5 > m_iFileSize)
            {
                logger.error("Card file truncated at offset {}", currindex);
                return 0;
            }

            // Multiplying the signed byte by 256 and masking with 0xFF00 keeps a negative byte
            // correct: -1 * 256 = -256, and -256 & 0xFF00 = 0xFF00.
            int fd = mybuf[(int) currindex] * 256 & 0xFF00;
            fd += (mybuf[(int) currindex + 1] & 0xFF);
            int type = mybuf[(int) currindex + 2];
            currindex += 3;

            long fsz = mybuf[(int) currindex] * 256 & 0xFF00;
            fsz += ((long) mybuf[(int) currindex + 1] & 0xFF);
            currindex += 2;

            // Only a record with identifier 1312 and type 0 is decoded; every other record is
            // skipped by its length.
            if (fd == 1312 && type == 0)
            {
                // Makes sure the buffer reaches the end of the two language bytes at offset 65 +
                // 72 + 4.
                if (currindex + 65 + 72 + 4 + 2 > m_iFileSize)
                {
                    logger.error("Card file truncated at offset {}", currindex);
                    return 0;
                }
                country = mybuf[(int) currindex];
                cardnumber = new String(mybuf, (int) currindex + 1, 16);
                cardexpirydate = Globals.ReadLongFromArrayBE(mybuf, (int) (currindex + 61));

                try
                {
                    // The byte at offset 65 names the code page, for example byte 1 gives
                    // "ISO-8859-1"; an unsupported name fails the whole parse.
                    lastnames = new String(mybuf, (int) currindex + 65 + 1, 35, "ISO-8859-" + mybuf[(int) (currindex + 65)]);
                }
                catch (UnsupportedEncodingException ex)
                {
                    logger.error("lastnames UnsupportedEncodingException", ex);
                    return 0;
                }
                try
                {
                    // The first name follows the 35 surname bytes, with its own code-page byte at
                    // offset 65 + 36.
                    firstnames = new String(mybuf, (int) (currindex + 65 + 1 + 35 + 1), 35, "ISO-8859-" + mybuf[(int) (currindex + 65 + 1 + 35)]);
                }
                catch (UnsupportedEncodingException ex)
                {
                    logger.error("firstnames UnsupportedEncodingException", ex);
                    return 0;
                }
                // Add preferred holder language to the information read in from the card
                cardHolderPreferredLanguage = new String(mybuf, (int) (currindex + 65 + 72 + 4), 2);
                cardnumber = cardnumber.trim();
                firstnames = firstnames.trim();
                lastnames = lastnames.trim();
                try
                {
                    // Masked country values past the end of CA throw here, and the card parse
                    // returns 0.
                    logger.info("Card: ''{}''\tName: ''{}'' ''{}''\tCountry: ''{}''", cardnumber, lastnames, firstnames, CA[country & 0xFF]);
                }
                catch (ArrayIndexOutOfBoundsException ex)
                {
                    logger.error("ArrayIndexOutOfBoundsException", ex);
                    return 0;
                }

            }

            // currindex still points at the start of the record body, because decoding used fixed
            // offsets, so the record's full length is skipped.
            currindex += fsz;

        }
        return 1;
    }

    char ProcessAsTachoFile()
    {
        // Needs 420 fixed bytes plus a 4-byte timestamp after the current offset.
        if (currindex + 194 + 194 + 17 + 1 + 14 + 4 > m_iFileSize)
        {
            logger.error("Tacho file truncated at offset {}", currindex);
            return 0;
        }
        // The first 388 bytes are skipped, the VIN takes 17 bytes, and the country byte follows
        // it.
        vin = new String(mybuf, (int) currindex + 194 + 194, 17);
        country = mybuf[(int) (currindex + 194 + 194 + 17)];
        // The registration number is in ISO-8859 format, the byte before it gives the variant
        try
        {
            // A code-page byte comes before the 13 registration bytes; unlike the card parser, an
            // unsupported code page does not fail the parse.
            vri = new String(mybuf, (int) currindex + 194 + 194 + 17 + 1 + 1, 13, "ISO-8859-" + mybuf[(int) (currindex + 194 + 194 + 17 + 1)]);
        }
        catch (UnsupportedEncodingException ex)
        {
            // fall back to the default charset if the ISO-8859 variant is not supported
            vri = new String(mybuf, (int) currindex + 194 + 194 + 17 + 1 + 1, 13);
            logger.error("vri UnsupportedEncodingException");
        }

        vin = vin.trim();
        vri = vri.trim();

        // Advances 420 bytes to the big-endian timestamp.
        currindex += 194;
        currindex += 194;
        currindex += 17;
        currindex += 1;
        currindex += 14;

        // Builds an unsigned 32-bit count of seconds; for example, 00 00 01 00 gives 256 seconds,
        // which is 256000 ms after the multiply below.
        long dd = mybuf[(int) currindex] & 0xFF;
        dd = dd << 8;
        dd = dd | ((long) mybuf[(int) currindex + 1] & 0xFF);
        dd = dd << 8;
        dd = dd | ((long) mybuf[(int) currindex + 2] & 0xFF);
        dd = dd << 8;
        dd = dd | ((long) mybuf[(int) currindex + 3] & 0xFF);
        // Replaces any time given to the constructor.
        cdate.setTimeInMillis(dd * 1000);
        try
        {
            logger.info("VIN: '{}'\tVRI: '{}'\tCountry: '{}'\tDate: {}", vin, vri, CA[country & 0xFF], Globals.getFormatedDayHour(cdate.getTimeInMillis(), true));
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            logger.error("ArrayIndexOutOfBoundsException", ex);
            return 0;
        }
        return 1;
    }

    char Process()
    {
        char ret;
        try
        {

            FileInputStream infile = new FileInputStream(m_strFilenameIn);

            try
            {
                // available() on a file stream gives the remaining byte count, and the buffer is
                // sized from it and filled by a single read.
                m_iFileSize = infile.available();
                mybuf = new byte[m_iFileSize];
            }
            catch (IOException e)
            {
                logger.error("IOException", e);

                return 0;
            }
            try
            {
                infile.read(mybuf);
                infile.close();

                // A leading 'v' marks a 2-byte prefix whose second byte selects the parser: 1 for
                // vehicle and 6 for card, while any other value returns 0. Without the prefix, the
                // data is parsed as card records from offset 0.
                if (m_iFileSize > 0 && mybuf[0] == 'v')
                {
                    ret = 0;
                    if (m_iFileSize < 2)
                    {
                        return 0;
                    }
                    switch (mybuf[1])
                    {
                        case 1:
                            currindex += 2;
                            ret = this.ProcessAsTachoFile();
                            break;

                        case 6:
                            currindex += 2;
                            ret = this.ProcessAsCardFile();
                            break;

                        default:
                            return 0;
                    }
                }
                else
                {
                    ret = this.ProcessAsCardFile();
                }
                // The file is opened a second time for the MD5 digest, which is computed even when
                // parsing returned 0.
                infile = new FileInputStream(m_strFilenameIn);
                try
                {
                    hash = DigestUtils.md5Hex(infile);
                }
                finally
                {
                    infile.close();
                }

            }
            catch (IOException e)
            {
                logger.error("IOException", e);

                return 0;
            }
        }
        catch (FileNotFoundException e)
        {
            logger.error("FileNotFoundException", e);
            ret = 0;
        }
        return ret;
    }

    /**
     * Builds the name from the current pattern and then passes it through
     * Globals.ReplaceSpecialChars.
     */
    String GetResult()

    {
        m_strFilenameResult = GetFormattedFileName();
        m_strFilenameResult = Globals.ReplaceSpecialChars(m_strFilenameResult);
        return m_strFilenameResult;
    }

    /**
     * @return the hash
     */
    public String getHash()
    {
        return hash;
    }

    /**
     * @param hash the hash to set
     */
    public void setHash(String hash)
    {
        this.hash = hash;
    }
}
