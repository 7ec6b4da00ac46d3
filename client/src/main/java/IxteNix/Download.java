package IxteNix;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JDialog;

/**
 * Modal dialog of a manual tachograph download: the number of days and whether the detailed
 * speed is downloaded too. It shows itself at the given screen position.
 */
public class Download extends JDialog {

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;

    /**
     * Creates new form Download
     */
    public Download(Frame parent, boolean modal, int x, int y) {
        super(parent, modal);
        initComponents();
        setLocation(x, y);
        // When modal is true, this blocks until the dialog is disposed, so the choices can be read
        // as soon as the constructor returns.
        setVisible(true);
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * @throws NumberFormatException when the field does not hold a number.
     */
    public int getDownloadDays() {
        // Surrounding spaces are trimmed. Zero or negative numbers are returned unchecked.
        return Integer.parseInt(txtDays.getText().trim());
    }

    public boolean getDownloadDetailedSpeed() {
        return DownloadDetailedSpeed.isSelected();
    }

    private void initComponents() {
        DownloadNrDays = new javax.swing.JLabel();
        txtDays = new javax.swing.JTextField();
        DownloadDetailedSpeed = new javax.swing.JCheckBox();
        ButtonOK = new javax.swing.JButton();
        ButtonCancel = new javax.swing.JButton();

        // Closing the window disposes without changing returnStatus, so it still reads RET_CANCEL.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Main.GetName() + Main.messages.getString("DownloadCurrentTachograph"));
        setResizable(false);

        DownloadNrDays.setText(Main.messages.getString("SettingsWindow.DownloadNrDays"));
        // The fields start from the settings. Nothing in this dialog writes the choices back to
        // them.
        txtDays.setText(Integer.toString(Settings.getTachographDownloadDays()));
        DownloadDetailedSpeed.setText(Main.messages.getString("SettingsWindow.DownloadDetailedSpeed"));
        DownloadDetailedSpeed.setSelected(Settings.isDownloadDetailedSpeed());
        ButtonOK.setText(Main.messages.getString("SettingsWindow.ButtonOK"));
        ButtonOK.addActionListener(this::ButtonOKActionPerformed);
        ButtonCancel.setText(Main.messages.getString("SettingsWindow.ButtonCancel"));
        ButtonCancel.addActionListener(this::ButtonCancelActionPerformed);

        // The grid has three rows of two, filled row by row. The blank label keeps OK and Cancel
        // together on the last row.
        javax.swing.JPanel panel = new javax.swing.JPanel(new GridLayout(3, 2, 6, 6));
        panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(DownloadNrDays);
        panel.add(txtDays);
        panel.add(DownloadDetailedSpeed);
        panel.add(new javax.swing.JLabel());
        panel.add(ButtonOK);
        panel.add(ButtonCancel);
        getContentPane().add(panel);
        // Pressing Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(ButtonOK);
        pack();
    }

    private void ButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
        returnStatus = RET_OK;
        dispose();
    }

    private void ButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
        returnStatus = RET_CANCEL;
        dispose();
    }

    // Variables declaration - do not modify
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonOK;
    private javax.swing.JCheckBox DownloadDetailedSpeed;
    private javax.swing.JLabel DownloadNrDays;
    private javax.swing.JTextField txtDays;
    // End of variables declaration
}
