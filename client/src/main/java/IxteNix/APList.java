package IxteNix;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog that edits the access point list of a terminal: SSID, authentication, password
 * and key type of each entry, and whether open networks may be used.
 */
public class APList extends JDialog {

    /** Authentication types, by the code of the entry's low 5 bits. */
    public static final String[] TypeString = {"Open", "Shared", "WPA-PSK", "WPA2-PSK", "WPA/WPA2-PSK"};
    /** Key types, by the code of the entry's top 3 bits. */
    public static final String[] KeyArray = {"None", "WEP", "TKIP", "AES", "TKIP/AES"};

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;
    private final Terminal terminal;

    /**
     * Creates new form APList
     */
    public APList(Terminal t, Frame parent, boolean modal, int x, int y) {
        super(parent, modal);
        terminal = t;
        initComponents();
        // Rows start from the terminal's current list, in its order.
        for (APListData ap : t.AP) {
            model.addRow(ap.getData());
        }
        setLocation(x, y);
        // When modal is true, this call blocks until the dialog is disposed, so getReturnStatus
        // and GetData can be used once the constructor returns.
        setVisible(true);
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * @return the edited list, numbered from 0.
     */
    public ArrayList<APListData> GetData() {
        // Both setters are called on the class, so they change state shared by every APListData,
        // not just this terminal's. The count is reset before any entry below is created.
        APListData.setUseopen(chkUseOpen.isSelected());
        APListData.setCount(0);
        ArrayList<APListData> list = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            // Text not in the array gives -1, which Math.max turns into 0, so an unknown value
            // becomes Open or None. The # column is never read; list order comes from row order.
            int type = java.util.Arrays.asList(TypeString).indexOf(String.valueOf(model.getValueAt(i, 2)));
            int key = java.util.Arrays.asList(KeyArray).indexOf(String.valueOf(model.getValueAt(i, 4)));
            list.add(new APListData(terminal, String.valueOf(model.getValueAt(i, 1)).getBytes(StandardCharsets.UTF_8),
                    String.valueOf(model.getValueAt(i, 3)).getBytes(StandardCharsets.UTF_8), Math.max(type, 0), Math.max(key, 0)));
        }
        return list;
    }

    private void initComponents() {
        model = new DefaultTableModel(new Object[][]{}, new String[]{"#", "SSID", "Auth", Main.messages.getString("SettingsWindow.FTPPassword"), "Key"}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Column 0 (#) is read-only; every other cell can be edited.
                return column > 0;
            }
        };
        table = new javax.swing.JTable(model);
        table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(TypeString)));
        table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(new JComboBox<>(KeyArray)));
        chkUseOpen = new javax.swing.JCheckBox("Open", APListData.isUseopen());
        ButtonAdd = new javax.swing.JButton("+");
        ButtonRemove = new javax.swing.JButton("-");
        ButtonOK = new javax.swing.JButton(Main.messages.getString("SettingsWindow.ButtonOK"));
        ButtonCancel = new javax.swing.JButton(Main.messages.getString("SettingsWindow.ButtonCancel"));

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Main.GetName() + Main.messages.getString("GetAPList"));
        // A new row is numbered with the current row count, so after removals the # column can
        // repeat or skip numbers. GetData ignores that column.
        ButtonAdd.addActionListener(e -> model.addRow(new Object[]{model.getRowCount(), "", TypeString[0], "", KeyArray[0]}));
        ButtonRemove.addActionListener(e -> {
            // With no row selected the index is -1 and nothing is removed.
            if (table.getSelectedRow() >= 0) {
                model.removeRow(table.getSelectedRow());
            }
        });
        ButtonOK.addActionListener(e -> {
            // A cell still being edited is committed first. Otherwise the last typed value would
            // be missing from the model that GetData reads.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            returnStatus = RET_OK;
            dispose();
        });
        // Cancel, like closing the window, leaves returnStatus at RET_CANCEL.
        ButtonCancel.addActionListener(e -> dispose());

        javax.swing.JPanel buttons = new javax.swing.JPanel();
        buttons.add(chkUseOpen);
        buttons.add(ButtonAdd);
        buttons.add(ButtonRemove);
        buttons.add(ButtonOK);
        buttons.add(ButtonCancel);
        getContentPane().add(new javax.swing.JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(600, 300);
    }

    // Variables declaration - do not modify
    private javax.swing.JButton ButtonAdd;
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonOK;
    private javax.swing.JButton ButtonRemove;
    private javax.swing.JCheckBox chkUseOpen;
    private DefaultTableModel model;
    private javax.swing.JTable table;
    // End of variables declaration
}
