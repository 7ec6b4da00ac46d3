/*
 * Keeps one object per company card, registered in a static map under the string
 * Globals.getHexString builds from its 8-byte serial, next to a single static flag for whether a
 * company card is connected.
 */
package IxteNix;

import java.util.HashMap;

public class CompanyCard {

    public static HashMap map = new HashMap();

    private final byte[] CompanySerialNumber = new byte[8];

    private final String CompanyCard;

    private static boolean CompanyCardConnected = false;

    CompanyCard(byte[] CompanyCardSerialNumber, String company) {
        // Serials shorter than 8 bytes leave trailing zeros, and longer ones make arraycopy throw;
        // registering replaces any earlier card with the same key.
        System.arraycopy(CompanyCardSerialNumber, 0, CompanySerialNumber, 0, CompanyCardSerialNumber.length);
        CompanyCard = company;
        map.put(getCompanySerialNumberString(), this);
    }

    public byte[] getCompanySerialNumber() {
        return CompanySerialNumber;
    }

    public final String getCompanySerialNumberString() {
        return Globals.getHexString(CompanySerialNumber);
    }

    public String getCompanyCard() {
        return CompanyCard;
    }

    public static boolean isCompanyCardConnected() {
        return CompanyCardConnected;
    }

    public static void setCompanyCardConnected(boolean aCompanyCardConnected) {
        CompanyCardConnected = aCompanyCardConnected;
    }
}
