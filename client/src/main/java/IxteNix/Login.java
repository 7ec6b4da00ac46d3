package IxteNix;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JDialog;

/**
 * Login dialog: asks for the user name and password of the server. It shows itself and does not
 * block; OK hands the entries to Main.login, which saves them and reads the lists.
 */
public class Login extends JDialog {

    /** A return status code - returned if Cancel button has been pressed */
    public static final int RET_CANCEL = 0;
    /** A return status code - returned if OK button has been pressed */
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;

    /**
     * Creates new form Login
     */
    public Login(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * @return the return status of this dialog - one of RET_OK or RET_CANCEL
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    public String getUsername() {
        return txtUsername.getText().trim();
    }

    public String getPassword() {
        return new String(txtPassword.getPassword());
    }

    private void initComponents() {
        lblUsername = new javax.swing.JLabel();
        txtUsername = new javax.swing.JTextField();
        lblPassword = new javax.swing.JLabel();
        txtPassword = new javax.swing.JPasswordField();
        ButtonOK = new javax.swing.JButton();
        ButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle(Main.GetName() + Main.messages.getString("LoginTitle"));
        setResizable(false);

        lblUsername.setText(Main.messages.getString("Login.Username"));
        txtUsername.setText(Settings.getUsername());
        lblPassword.setText(Main.messages.getString("Login.Password"));
        ButtonOK.setText(Main.messages.getString("SettingsWindow.ButtonOK"));
        ButtonOK.addActionListener(this::ButtonOKActionPerformed);
        ButtonCancel.setText(Main.messages.getString("SettingsWindow.ButtonCancel"));
        ButtonCancel.addActionListener(this::ButtonCancelActionPerformed);
        txtPassword.addActionListener(this::ButtonOKActionPerformed);

        javax.swing.JPanel panel = new javax.swing.JPanel(new GridLayout(3, 2, 6, 6));
        panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(lblUsername);
        panel.add(txtUsername);
        panel.add(lblPassword);
        panel.add(txtPassword);
        panel.add(ButtonOK);
        panel.add(ButtonCancel);
        getContentPane().add(panel);
        getRootPane().setDefaultButton(ButtonOK);
        pack();
    }

    private void ButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
        returnStatus = RET_OK;
        setVisible(false);
        Main.login();
    }

    private void ButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
        returnStatus = RET_CANCEL;
        setVisible(false);
    }

    // Variables declaration - do not modify
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonOK;
    private javax.swing.JLabel lblPassword;
    private javax.swing.JLabel lblUsername;
    private javax.swing.JPasswordField txtPassword;
    private javax.swing.JTextField txtUsername;
    // End of variables declaration
}
