package IxteNix;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over the shared list of driver cards, in the pattern of TerminalListModel; the
 * display-error flag of column 0 can be changed in the table.
 */
public class DriverCardListModel extends AbstractTableModel {
    /**
     * The list is kept by reference and not copied, so the rows follow the shared list.
     */
    ArrayList<DriverCard> cards;

    /**
     * These indexes are the column numbers that DriverCard passes to UpdateDriverTable. A change
     * here must be matched there.
     */
    public static final int DisplayErrorIndex = 0;
    public static final int CardNumberIndex = 1;
    public static final int LastNameIndex = 2;
    public static final int FirstNameIndex = 3;
    public static final int LastRDUIndex = 4;
    public static final int LastDownloadIndex = 5;
    public static final int NextDownloadIndex = 6;
    public static final int LastMessageIndex = 7;

    public static final int CollumCount = 8;

    /**
     * Static and refilled by every constructor from Main.messages, so Main.messages must be loaded
     * before the first model is built.
     */
    public static final String[] CardLabels = new String[CollumCount];
    /**
     * Declaring column 0 as Boolean makes JTable render and edit it as a check box. Each array
     * holds one entry per index.
     */
    public static final Class[] colTypes = {Boolean.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class};
    /**
     * Column 4, the last RDU id, is hidden.
     */
    public static final boolean[] Visible = {true, true, true, true, false, true, true, true};
    public static final int[] Width = {16, 130, 120, 120, 125, 80, 80, 400};

    DriverCardListModel(ArrayList<DriverCard> list) {
        CardLabels[DisplayErrorIndex] = "";
        CardLabels[CardNumberIndex] = Main.messages.getString("CardNumber");
        CardLabels[LastNameIndex] = Main.messages.getString("LastName");
        CardLabels[FirstNameIndex] = Main.messages.getString("FirstName");
        CardLabels[LastRDUIndex] = Main.messages.getString("Id");
        CardLabels[LastDownloadIndex] = Main.messages.getString("DownloadedOn");
        CardLabels[NextDownloadIndex] = Main.messages.getString("NextCardDownload");
        CardLabels[LastMessageIndex] = Main.messages.getString("LastMessage");
        cards = list;
    }

    @Override
    public int getRowCount() {
        return cards.size();
    }

    @Override
    public int getColumnCount() {
        return CardLabels.length;
    }

    @Override
    public String getColumnName(int col) {
        return CardLabels[col];
    }

    @Override
    public Class getColumnClass(int col) {
        return colTypes[col];
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == DisplayErrorIndex;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        if (col == DisplayErrorIndex) {
            // The cast relies on the Boolean editor of column 0. setDisplayError sends a changed
            // value on to the server.
            cards.get(row).setDisplayError((Boolean) value);
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        DriverCard card = cards.get(rowIndex);
        switch (columnIndex) {
            case DisplayErrorIndex:
                return card.isDisplayError();
            case CardNumberIndex:
                return card.getCardNumberString();
            case LastNameIndex:
                return card.getLastName();
            case FirstNameIndex:
                return card.getFirstName();
            case LastRDUIndex:
                return card.getLastRDU();
            case LastDownloadIndex:
                return card.getLastDownloadDateString();
            case NextDownloadIndex:
                return card.getNextDownloadDateString();
            case LastMessageIndex:
                return card.getLastMessage();
            default:
                // An index outside 0..7 shows as an empty cell.
                return "";
        }
    }
}
