/*
 * Adapts a list of Terminal objects to a Swing table, one row per terminal and thirteen fixed
 * columns. The constructor fills static per-column arrays with a localized header, a value type, a
 * visibility flag and a width. The table then asks this model for row and column counts, names and
 * types, and reads cells through getValueAt. getValueAt turns each column index into a call on the
 * terminal at that row.
 */
package IxteNix;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class TerminalListModel extends AbstractTableModel { 
    /**
     * Holds the caller's list by reference rather than a copy, so the row count and cells always
     * follow that list's current contents; a row index is a list position.
     */
    ArrayList<Terminal> terminals;
    
    /**
     * Each index constant is both a slot in the four metadata arrays and a case label in
     * getValueAt, so together they must cover 0 to CollumCount-1 with no gaps or repeats.
     */
    public static final int IdIndex = 0; 
    public static final int StateIndex = 1;
    public static final int LastOnlineIndex = 2;
    public static final int VechicleNameIndex = 3;
    public static final int RegistrationNumberIndex = 4;
    public static final int IdentificationNumberIndex = 5;
    public static final int CompanyCardIndex = 6;
    public static final int DownloadedIndex = 7;
    public static final int DownloadDaysIndex = 8;
    public static final int NextDownloadIndex = 9;
    public static final int LastCardDownloadIndex = 10;
    public static final int NextCardDownloadIndex = 11;
    public static final int LastMessageIndex = 12;

    /**
     * Sizes every metadata array, and through VehicleLabels.length it is also what getColumnCount
     * reports (13). Adding a column means raising this value and filling every array for the new
     * index.
     */
    public static final int CollumCount = 13;
    
    /**
     * These arrays are static and shared by all instances, so each constructor call rewrites all
     * of them, and the labels come from Main.messages as it is at that moment.
     */
    public static final String[] VehicleLabels = new String [CollumCount];
    public static final Class[] colTypes = new Class [CollumCount];
    /**
     * The constructor fills Visible and Width for each column, but this class itself reads only
     * VehicleLabels and colTypes.
     */
    public static final boolean[] Visible = new boolean [CollumCount];
    public static final int[] Width = new int [CollumCount];
    
    /**
     * Sets one slot in each array for every column before storing the list. A column skipped here
     * would keep a null label and type, a false flag and a width of 0.
     */
    TerminalListModel(ArrayList<Terminal> term) {
        VehicleLabels[IdIndex] = Main.messages.getString("Id"); 
        colTypes[IdIndex] = String.class;
        Visible[IdIndex] = false;
        Width[IdIndex] = 125;        
    
        VehicleLabels[StateIndex] = Main.messages.getString("State");
        // Declaring Icon.class lets a JTable pick its icon renderer for the state column instead
        // of showing the value as text.
        colTypes[StateIndex] = Icon.class;
        Visible[StateIndex] = true;
        Width[StateIndex] = 16;    
    
        VehicleLabels[LastOnlineIndex] = Main.messages.getString("LastOnline");
        colTypes[LastOnlineIndex] = Date.class;
        Visible[LastOnlineIndex] = true;
        Width[LastOnlineIndex] = 80;     
        
        VehicleLabels[VechicleNameIndex] = Main.messages.getString("VechicleName");
        colTypes[VechicleNameIndex] = String.class;
        Visible[VechicleNameIndex] = true;
        Width[VechicleNameIndex] = 150;        
    
        VehicleLabels[RegistrationNumberIndex] = Main.messages.getString("RegistrationNumber");
        colTypes[RegistrationNumberIndex] = String.class;
        Visible[RegistrationNumberIndex] = true;
        Width[RegistrationNumberIndex] = 70;          
        
        VehicleLabels[IdentificationNumberIndex] = Main.messages.getString("VehicleIdentificationNumber");
        colTypes[IdentificationNumberIndex] = String.class;
        Visible[IdentificationNumberIndex] = false;
        Width[IdentificationNumberIndex] = 100;          
   
        VehicleLabels[CompanyCardIndex] = Main.messages.getString("CompanyCard");
        colTypes[CompanyCardIndex] = String.class;
        Visible[CompanyCardIndex] = false;
        Width[CompanyCardIndex] = 150;          
        
        VehicleLabels[DownloadedIndex] = Main.messages.getString("DownloadedOn");
        colTypes[DownloadedIndex] = Date.class;
        Visible[DownloadedIndex] = false;
        Width[DownloadedIndex] = 80;          
        
        VehicleLabels[DownloadDaysIndex] = Main.messages.getString("Days");
        colTypes[DownloadDaysIndex] = Integer.class;
        Visible[DownloadDaysIndex] = false;
        Width[DownloadDaysIndex] = 30;          
     
        VehicleLabels[NextDownloadIndex] = Main.messages.getString("NextDownload");
        colTypes[NextDownloadIndex] = Date.class;
        Visible[NextDownloadIndex] = true;
        Width[NextDownloadIndex] = 80;          
        
        VehicleLabels[LastCardDownloadIndex] = Main.messages.getString("CardDownloadOn");
        colTypes[LastCardDownloadIndex] = Date.class;
        Visible[LastCardDownloadIndex] = false;
        Width[LastCardDownloadIndex] = 80;          
        
        VehicleLabels[NextCardDownloadIndex] = Main.messages.getString("NextCardDownload");
        colTypes[NextCardDownloadIndex] = Date.class;
        Visible[NextCardDownloadIndex] = true;
        Width[NextCardDownloadIndex] = 80;          
        
        VehicleLabels[LastMessageIndex] = Main.messages.getString("LastMessage");
        colTypes[LastMessageIndex] = String.class;
        Visible[LastMessageIndex] = true;
        Width[LastMessageIndex] = 400;          
        
        terminals = term;
    } 

    @Override
    public int getRowCount() {
        // An empty list gives zero rows. The constructor does not check for a null list, so one
        // would fail here.
        return terminals.size();
    }

    @Override
    public int getColumnCount() {
        return VehicleLabels.length;
    }

    @Override
    public String getColumnName(int col) {
        // col comes from the table and must lie in 0 to 12; any other value throws
        // ArrayIndexOutOfBoundsException.
        return VehicleLabels[col];
    }

    @Override
    public Class getColumnClass(int col) {
        return colTypes[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Throws IndexOutOfBoundsException if the backing list shrank and the table still asks for
        // an old row.
        Terminal term = terminals.get(rowIndex);
        
        // Example: columnIndex 8 (DownloadDaysIndex) returns the terminal's download-day count, a
        // column that colTypes declares as Integer.
        switch(columnIndex) {
        case IdIndex:
            return term.getID();
        case StateIndex:
            return term.getStateIcon();
        case LastOnlineIndex:
            return term.getTerminalLastOnlineString();
        case VechicleNameIndex:
            return term.getName();
        case RegistrationNumberIndex:
            return term.getRegistrationNumber();
        case IdentificationNumberIndex:
            return term.getIdentificationnNumber();
        case CompanyCardIndex:
            return term.getCompanyCardNumber();
        case DownloadedIndex:
            return term.getTachographLastDownloadedString();
        case DownloadDaysIndex:
            return term.getTachographDownloadDays();
        case NextDownloadIndex:
            return term.getTachographNextDownloadDateString();
        case LastCardDownloadIndex:
            return term.getCardLastDownloadDateString();
        case NextCardDownloadIndex:
            return term.getCardNextDownloadDateString();
        case LastMessageIndex:
            return term.getLastMessage();
        default:
            // A column index outside the known cases yields an empty string rather than an
            // exception.
            return new String();
        }

    }
    
}
