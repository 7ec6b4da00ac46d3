/*
 * Shows an undecorated About window with the program version, contact details read from Settings,
 * and a logo over a background image. The constructor builds the components, swaps in a logo file
 * from the working directory if one exists, then centres the frame on whichever screen holds the
 * mouse pointer. Clicking the website label or the logo opens the site in the default browser.
 * Clicking the e-mail address opens a mail draft whose subject is the program name and version.
 * Escape or the close button disposes the window.
 */
package IxteNix;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class AboutWindow extends JFrame {

    /** Creates new form AboutWindow */
    public AboutWindow() {
        // The components must exist before the logo override. getWidth and getHeight below are
        // only meaningful after the pack call at the end of initComponents.
        initComponents();
        // A logo.png in the current working directory replaces the bundled logo image.
        File f = new File("logo.png");
        if (f.exists()) {
            logo.setIcon(new ImageIcon("logo.png"));
        }
        String verStr = Main.GetVersionStr();
        verStr = verStr.replaceAll("/", "-");
        String html = "<html>" + "<head>" +
                "</head>" + "<bod style\"color=\"#FFFFFF\"><b>" +
                Main.messages.getString("ApplicationVersion") + " " + verStr +
                "</b><table border=0 style\"color=\"#FFFFFF\"><tr><td colspan=2><b>" +
                Main.messages.getString("Contact") + "</b></td></tr><tr><td>" +
                Main.messages.getString("Website") + " : </td><td><a href=\"" +
                Settings.getWebsite() +
                "\" target=\"_blank\">" + Settings.getWebsite() +
                "</a></td></tr><tr><td>" +
                Main.messages.getString("Email") + " : </td><td>" +
                Settings.getEmail() +
                "</td></tr><tr><td>" +
                Main.messages.getString("Phone") + " : </td><td>" +
                Settings.getPhone() +
                "</td></tr></table><table border=0 style\"color=\"#FFFFFF\"><tr><td colspan=2><b>" +
                Main.messages.getString("Copyright") + " - " +
                Main.messages.getString("Programmers") + ":" +
                "</b></td></tr><tr><td>&nbsp;</td><td>Példa Ádám</td></tr><tr><td>&nbsp;</td><td>Teszt Elek</td></tr></table>" +
                "</body></html>";
        try {
            // Centres on the screen that contains the pointer rather than on the primary screen.
            // For a second screen at x=1920, width 1920, and a 500-pixel-wide window, x becomes
            // (1920-500)/2+1920 = 2630. The first screen whose inclusive bounds contain the
            // pointer wins. If none matches, or anything throws, the window keeps its default
            // location.
            Point mousePoint = java.awt.MouseInfo.getPointerInfo().getLocation();
            java.awt.GraphicsEnvironment ge = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();
            java.awt.GraphicsDevice[] gs = ge.getScreenDevices();
            for (java.awt.GraphicsDevice device : gs) {
                java.awt.Rectangle bounds = device.getDefaultConfiguration().getBounds();
                if ((mousePoint.x >= bounds.x) && (mousePoint.y >= bounds.y) && (mousePoint.x <= bounds.x+bounds.width) && (mousePoint.y <= bounds.y+bounds.height)) {
                    int screenWidth = bounds.width;
                    int screenHeight = bounds.height;
                    int width = this.getWidth();
                    int height = this.getHeight();
                    this.setLocation(((screenWidth - width) / 2)+bounds.x, ((screenHeight - height) / 2)+bounds.y);
                    return;
                }
            }
        } catch (Exception ex) {}
    }
    private void initComponents() {

        Appname = new javax.swing.JLabel();
        CloseButton = new javax.swing.JButton();
        WebsiteLabel = new javax.swing.JLabel();
        EmaiLabel = new javax.swing.JLabel();
        PhoneLabel = new javax.swing.JLabel();
        phone = new javax.swing.JLabel();
        website = new javax.swing.JLabel();
        email = new javax.swing.JLabel();
        logo = new javax.swing.JLabel();
        AddressLabel = new javax.swing.JLabel();
        ConntactLabel = new javax.swing.JLabel();
        address = new javax.swing.JLabel();
        BackPic = new javax.swing.JLabel();

        // The frame has no title bar, so the in-window close button and the Escape handler stand
        // in for one. Closing disposes the frame rather than exiting.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Main.GetTitle());
        setForeground(java.awt.Color.white);
        setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setUndecorated(true);
        setResizable(false);
        addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
        });

        // Positions are absolute pixels. A width or height of -1 in the constraints means the
        // component's preferred size.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        Appname.setFont(Appname.getFont().deriveFont(Appname.getFont().getStyle() | java.awt.Font.BOLD, Appname.getFont().getSize() + 3));
        Appname.setForeground(new java.awt.Color(255, 255, 255));
        Appname.setText(Main.messages.getString("ApplicationVersion") + Main.GetVersionStr());
        getContentPane().add(Appname, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 450, -1));

        CloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/quit.png"))); // NOI18N
        CloseButton.setToolTipText("");
        // The button is icon-only: border, content fill and focus ring are switched off so only
        // the quit image shows.
        CloseButton.setBorder(null);
        CloseButton.setBorderPainted(false);
        CloseButton.setContentAreaFilled(false);
        CloseButton.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        CloseButton.setFocusPainted(false);
        CloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CloseButtonActionPerformed(evt);
            }
        });
        getContentPane().add(CloseButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 0, 40, 30));
    
        WebsiteLabel.setFont(WebsiteLabel.getFont().deriveFont(WebsiteLabel.getFont().getSize() + 3f));
        WebsiteLabel.setForeground(new java.awt.Color(255, 255, 255));
        WebsiteLabel.setText(Main.messages.getString("Website"));
        getContentPane().add(WebsiteLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, 90, 20));

        EmaiLabel.setFont(EmaiLabel.getFont().deriveFont(EmaiLabel.getFont().getSize() + 3f));
        EmaiLabel.setForeground(new java.awt.Color(255, 255, 255));
        EmaiLabel.setText(Main.messages.getString("Email"));
        getContentPane().add(EmaiLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 80, 90, 20));

        PhoneLabel.setFont(PhoneLabel.getFont().deriveFont(PhoneLabel.getFont().getSize() + 3f));
        PhoneLabel.setForeground(new java.awt.Color(255, 255, 255));
        PhoneLabel.setText(Main.messages.getString("Phone"));
        getContentPane().add(PhoneLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 100, 90, 20));

        // Labels use white text to stand out on the background picture. Website and email get a
        // hand cursor because they react to clicks, while phone keeps the default cursor.
        phone.setBackground(new java.awt.Color(255, 255, 255));
        phone.setForeground(new java.awt.Color(255, 255, 255));
        phone.setText(Settings.getPhone());
        phone.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        phone.setFocusCycleRoot(true);
        getContentPane().add(phone, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 100, 180, 20));

        website.setBackground(new java.awt.Color(255, 255, 255));
        website.setForeground(new java.awt.Color(255, 255, 255));
        website.setText(Settings.getWebsite());
        website.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        website.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                websiteMouseClicked(evt);
            }
        });
        getContentPane().add(website, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 60, 180, 20));

        email.setBackground(new java.awt.Color(255, 255, 255));
        email.setForeground(new java.awt.Color(255, 255, 255));
        email.setText(Settings.getEmail());
        email.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        email.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                emailMouseClicked(evt);
            }
        });
        getContentPane().add(email, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 80, 180, 20));

        logo.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        logo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/logo.png"))); // NOI18N
        logo.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        logo.setMaximumSize(new java.awt.Dimension(200, 150));
        logo.setMinimumSize(new java.awt.Dimension(200, 150));
        logo.setPreferredSize(new java.awt.Dimension(200, 150));
        logo.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                logoMouseClicked(evt);
            }
        });
        getContentPane().add(logo, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 130, 500, 100));

        AddressLabel.setFont(AddressLabel.getFont().deriveFont(AddressLabel.getFont().getStyle() | java.awt.Font.BOLD, AddressLabel.getFont().getSize() + 3));
        AddressLabel.setForeground(new java.awt.Color(255, 255, 255));
        AddressLabel.setText(Main.messages.getString("Address"));
        getContentPane().add(AddressLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 40, 180, -1));

        ConntactLabel.setFont(ConntactLabel.getFont().deriveFont(ConntactLabel.getFont().getStyle() | java.awt.Font.BOLD, ConntactLabel.getFont().getSize() + 3));
        ConntactLabel.setForeground(new java.awt.Color(255, 255, 255));
        ConntactLabel.setText(Main.messages.getString("Contact"));
        getContentPane().add(ConntactLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 40, 230, -1));

        address.setForeground(new java.awt.Color(255, 255, 255));
        // Newlines in the configured address become <br> inside an HTML label, so the address
        // renders on several lines within its 180x70 box.
        address.setText("<html>"+Settings.getAddress().replaceAll("\\n","<br>")+"</html>");
        address.setToolTipText("");
        address.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        getContentPane().add(address, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 60, 180, 70));

        // Added last so it sits lowest in the z-order. Swing paints earlier-added components on
        // top, which lets every label and the button show over this image.
        BackPic.setBackground(new java.awt.Color(255, 255, 255));
        BackPic.setFont(new java.awt.Font("Tahoma", 0, 36));
        BackPic.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/splash.png"))); // NOI18N
        BackPic.setOpaque(true);
        getContentPane().add(BackPic, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, -1, -1));

        // Sizes the frame to cover every component's bounds, including the background at its
        // natural size. The constructor's centring depends on this size.
        pack();
    }

    private void formKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
            this.dispose();
        }
    }

    private void CloseButtonActionPerformed(ActionEvent evt) {
        this.dispose();
    }

    /**
     * Opens the label's text as a URI in the default browser. A malformed address or an I/O
     * failure while launching is silently ignored.
     */
    private void websiteMouseClicked(MouseEvent evt) {
        try {
            java.awt.Desktop.getDesktop().browse(new java.net.URI(website.getText()));
        } catch (java.net.URISyntaxException | IOException ex) {
        }
    }

    private void emailMouseClicked(MouseEvent evt) {
        try {
            // URLEncoder produces form encoding, so the replacements turn it into URI style:
            // spaces become %20 instead of '+', and ! ' ( ) ~ stay literal. A subject of "Prog
            // 1.2" therefore becomes "Prog%201.2". Only the subject is encoded; the address is
            // used exactly as the label shows it.
            URI mailto = new URI(
                    "mailto:" + email.getText()
                    + "?subject="
                    + URLEncoder.encode(Settings.getProgramName()+" "+Main.GetVersionStr(), "UTF-8")
                        .replaceAll("\\+", "%20")
                        .replaceAll("\\%21", "!")
                        .replaceAll("\\%27", "'")
                        .replaceAll("\\%28", "(")
                        .replaceAll("\\%29", ")")
                        .replaceAll("\\%7E", "~")
            );
            java.awt.Desktop.getDesktop().mail(mailto);
        } catch (java.net.URISyntaxException | IOException ex) {}          
    }

    /**
     * The logo acts as a second link to the website.
     */
    private void logoMouseClicked(MouseEvent evt) {
        websiteMouseClicked(evt);
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel AddressLabel;
    /**
     * The click handlers read the website and email text back from these labels rather than from
     * Settings.
     */
    private javax.swing.JLabel Appname;
    private javax.swing.JLabel BackPic;
    private javax.swing.JButton CloseButton;
    private javax.swing.JLabel ConntactLabel;
    private javax.swing.JLabel EmaiLabel;
    private javax.swing.JLabel PhoneLabel;
    private javax.swing.JLabel WebsiteLabel;
    private javax.swing.JLabel address;
    private javax.swing.JLabel email;
    private javax.swing.JLabel logo;
    private javax.swing.JLabel phone;
    private javax.swing.JLabel website;
    // End of variables declaration
}
