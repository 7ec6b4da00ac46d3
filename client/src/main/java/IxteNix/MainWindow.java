/*
 * Builds the client's main frame: a tabbed pane holding a status log, a vehicle table over
 * Main.Terminals and a driver-card table over Main.DriverCards, plus File, View and Help menus.
 * initComponents builds the status tab and menus first; the constructor then adds the vehicle and
 * card tabs, so tab indices 0, 1 and 2 are status, vehicles and cards, which the title updaters
 * and menu handlers rely on. Right-clicking a vehicle row opens a popup whose items call the
 * command methods; most refuse while the terminal's thread is alive, otherwise assign a new
 * TachographRemote to the terminal's Socket with a starting state and call
 * Main.StartTerminalThread. Other code reports changes through UpdateTerminalTable,
 * UpdateDriverTable and DriverTableDataInserted, which fire model events and refresh the tab
 * titles.
 */
package IxteNix;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.PatternPredicate;

public class MainWindow extends javax.swing.JFrame {

    /**
     * Log rows shown in the status tab, with columns taken from Terminal.StatusLabels; it is
     * public so other code can append rows, and both the Clear button and Refresh empty it by
     * setting the row count to zero.
     */
    public DefaultTableModel modelStatusListTable = new javax.swing.table.DefaultTableModel(new Object[][]{}, Terminal.StatusLabels);
    /**
     * Model row indices are used directly as indices into Main.Terminals by the tooltip, the popup
     * handler and UpdateTerminalTable, so model rows are treated as matching the list's order.
     */
    private final TerminalListModel Terminalmodel;
    /**
     * Like the terminal model, its rows are read back by index into Main.DriverCards in the card
     * tooltip and in UpdateDriverTable.
     */
    private final DriverCardListModel DriverCardmodel;
    /**
     * Created in the constructor before the vehicle table exists; it reaches the table through the
     * outer instance when an event arrives, which is after construction.
     */
    private final MouseAdapter Terminaladapter;
    private JXTable tableVehicleList;
    private final JXTable tableCardList;
    private JMenuItem AboutItem;
    private JMenuItem CardsItem;
    private JButton Clear;
    private JMenuItem ExitItem;
    private JMenu FileMenu;
    private JMenuItem HelpItem;
    private JMenu HelpMenu;
    private JMenuItem LoginLogoutItem;
    private JMenuBar MenuBar;
    private JMenuItem RefreshItem;
    private JMenuItem SettingItem;
    private JMenuItem StatusItem;
    private JPanel StatusPanel;
    private JScrollPane StatusScrollPane;
    private JMenuItem VehiclesItem;
    private JMenu ViewMenu;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    private JPopupMenu.Separator jSeparator4;
    private JTabbedPane tabView;
    /**
     * Static, so every MainWindow that runs initComponents replaces it with its own table; it is
     * created there, and the constructor configures its columns and highlighters afterwards.
     */
    public static JXTable tableStatusList;

    /**
     * Creates new form MainWindow
     */
    public MainWindow() {
        // Must run first: it creates tabView, tableStatusList and LoginLogoutItem, which the
        // following lines use, and its pack() sets the frame size used for centring.
        initComponents();
        // Replaces the plain logout label set in initComponents with a formatted one that includes
        // the current user name from Settings.
        LoginLogoutItem.setText(Globals.Stringformat(Main.messages.getString("LogoutUsername"), Settings.getUsername()));
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int screenHeight = screenSize.height;
        int screenWidth = screenSize.width;
        Dimension frameSize = this.getSize();
        int frameheight = frameSize.height;
        int framewidth = frameSize.width;
        // Centres the packed frame on the screen; for a 1920x1080 screen and a 1000x600 frame the
        // location becomes ((1920-1000)/2, (1080-600)/2) = (460, 240).
        this.setLocation((screenWidth - framewidth) / 2, (screenHeight - frameheight) / 2);

        // These indices are view positions, set while no column has been hidden yet, so they line
        // up with model columns 0 to 4.
        tableStatusList.getColumnExt(0).setPreferredWidth(100);
        tableStatusList.getColumnExt(1).setPreferredWidth(120);
        tableStatusList.getColumnExt(2).setPreferredWidth(60);
        tableStatusList.getColumnExt(3).setPreferredWidth(60);
        tableStatusList.getColumnExt(4).setPreferredWidth(540);
        // Converts model column 2 to its view position before hiding it, so the right column is
        // hidden even if columns have been reordered.
        tableStatusList.getColumnExt(tableStatusList.convertColumnIndexToView(2)).setVisible(false);
        // Each predicate tests the text in column 3 against a localized level word used as a
        // regular expression; a matching row gets the given background with black text, e.g. a row
        // whose column 3 holds the Error text is painted red.
        PatternPredicate patternPredicate = new PatternPredicate(Main.messages.getString("Info"), 3);
        ColorHighlighter info = new ColorHighlighter(patternPredicate, Color.LIGHT_GRAY, Color.BLACK);
        patternPredicate = new PatternPredicate(Main.messages.getString("Error"), 3);
        ColorHighlighter error = new ColorHighlighter(patternPredicate, Color.RED, Color.BLACK);
        patternPredicate = new PatternPredicate(Main.messages.getString("Warning"), 3);
        ColorHighlighter warning = new ColorHighlighter(patternPredicate, Color.YELLOW, Color.BLACK);
        patternPredicate = new PatternPredicate(Main.messages.getString("Success"), 3);
        ColorHighlighter success = new ColorHighlighter(patternPredicate, Color.GREEN, Color.BLACK);
        // SwingX applies the highlighters in the order given, so if a row matches more than one
        // pattern the later highlighter's colours win.
        tableStatusList.setHighlighters(info, error, warning, success);
        Terminaladapter = new MouseAdapter() {

            // The popup trigger comes with the press on Linux and macOS, with the release on Windows.
            @Override
            public void mousePressed(final MouseEvent e) {
                mouseReleased(e);
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                // Selects the row under the pointer, so the menu always refers to the clicked row;
                // a click below the last row gives -1, clears the selection and ends the handler.
                int r = MainWindow.this.tableVehicleList.rowAtPoint(e.getPoint());
                if (r >= 0 && r < MainWindow.this.tableVehicleList.getRowCount()) {
                    MainWindow.this.tableVehicleList.setRowSelectionInterval(r, r);
                } else {
                    MainWindow.this.tableVehicleList.clearSelection();
                }
                if (MainWindow.this.tableVehicleList.getSelectedRow() == -1) {
                    return;
                }
                // The table may be sorted or filtered, so the view row must be converted to a
                // model row before it can index Main.Terminals; e.g. with a filter showing only
                // one row, view row 0 might be model row 7.
                int rowindex = MainWindow.this.tableVehicleList.convertRowIndexToModel(MainWindow.this.tableVehicleList.getSelectedRow());
                if (rowindex < 0) {
                    return;
                }
                if (Main.Terminals == null) {
                    return;
                }
                // Every item listener below captures this Terminal, so a chosen command acts on it
                // even if the table is re-sorted while the menu is open.
                Terminal t = Main.Terminals.get(rowindex);
                // Since mousePressed forwards here, both press and release select the row, but the
                // menu is built only on the event that reports the popup trigger, so it is shown
                // once per click.
                if (e.isPopupTrigger() && e.getComponent() instanceof JXTable) {
                    PopupMenu popup;
                    MenuItem mi;

                    popup = new PopupMenu();
                    // A disabled header item that shows the vehicle's registration number and
                    // cannot be chosen.
                    mi = new MenuItem();
                    mi.setLabel(Globals.Stringformat(Main.messages.getString("VechicleMenu"), t.getRegistrationNumber()));
                    mi.setEnabled(false);
                    popup.add(mi);
                    popup.addSeparator();
                    mi = new MenuItem();
                    mi.setLabel(Main.messages.getString("OnlineCheck"));
                    // Unlike the other items, the online check is never disabled, so an offline
                    // terminal can still be polled.
                    mi.setName("mnu_0");
                    popup.add(mi);
                    mi.addActionListener((ActionEvent evt) -> {
                        CheckOnlineStatus(t);
                    });
                    popup.addSeparator();
                    mi = new MenuItem();
                    mi.setLabel(Main.messages.getString("DownloadCurrentTachograph"));
                    // Commands that talk to the terminal are disabled while it is in StateOffline;
                    // only the header, the online check and the cancel item stay enabled in that
                    // state.
                    if (t.getTerminalState() == Terminal.StateOffline) {
                        mi.setEnabled(false);
                    }
                    popup.add(mi);
                    mi.addActionListener((ActionEvent evt) -> {
                        // The screen position of the click is passed so the download dialog can be
                        // placed where the user clicked.
                        DownloadTachograph(t, e.getXOnScreen(), e.getYOnScreen());
                    });
                    mi = new MenuItem();
                    mi.setLabel(Main.messages.getString("DownloadCurrentCards"));
                    if (t.getTerminalState() == Terminal.StateOffline) {
                        mi.setEnabled(false);
                    }
                    popup.add(mi);
                    mi.addActionListener((ActionEvent evt) -> {
                        DownloadCards(t);
                    });
                    popup.addSeparator();
                    mi = new MenuItem();
                    mi.setLabel(Main.messages.getString("DownloadLastTachograph"));
                    if (t.getTerminalState() == Terminal.StateOffline) {
                        mi.setEnabled(false);
                    }
                    popup.add(mi);
                    mi.addActionListener((ActionEvent evt) -> {
                        DownloadLastTachographData(t);
                    });
                    mi = new MenuItem();
                    mi.setLabel(Main.messages.getString("DownloadLastCards"));
                    if (t.getTerminalState() == Terminal.StateOffline) {
                        mi.setEnabled(false);
                    }
                    popup.add(mi);
                    mi.addActionListener((ActionEvent evt) -> {
                        DownloadLastCards(t);
                    });
                    // The access-point list item is added only for terminals whose ID starts with
                    // "TSW".
                    if (t.getID().startsWith("TSW")) {
                        popup.addSeparator();
                        mi = new MenuItem();
                        mi.setLabel(Main.messages.getString("GetAPList"));
                        if (t.getTerminalState() == Terminal.StateOffline) {
                            mi.setEnabled(false);
                        }
                        popup.add(mi);
                        mi.addActionListener((ActionEvent evt) -> {
                            GetAPList(t, e.getXOnScreen(), e.getYOnScreen());
                        });
                    }
                    popup.addSeparator();
                    // Firmware update, tachograph file check and parameter reading are offered
                    // only when Main.UserMode is 1.
                    if (Main.UserMode == 1) {
                        mi = new MenuItem();
                        mi.setLabel(Main.messages.getString("UpdateFW"));
                        if (t.getTerminalState() == Terminal.StateOffline) {
                            mi.setEnabled(false);
                        }
                        popup.add(mi);
                        mi.addActionListener((ActionEvent evt) -> {
                            UpdateFW(t);
                        });
                        mi = new MenuItem();
                        mi.setLabel("Check Tachograph File");
                        if (t.getTerminalState() == Terminal.StateOffline) {
                            mi.setEnabled(false);
                        }
                        popup.add(mi);
                        mi.addActionListener((ActionEvent evt) -> {
                            CheckTachographFile(t);
                        });
                        mi = new MenuItem();
                        mi.setLabel("Read Parameters");
                        if (t.getTerminalState() == Terminal.StateOffline) {
                            mi.setEnabled(false);
                        }
                        popup.add(mi);
                        mi.addActionListener((ActionEvent evt) -> {
                            ReadParameter(t, e.getXOnScreen(), e.getYOnScreen());
                        });
                    }
                    mi = new MenuItem();
                    mi.setLabel(Main.messages.getString("EraseDownloads"));
                    if (t.getTerminalState() == Terminal.StateOffline) {
                        mi.setEnabled(false);
                    }
                    popup.add(mi);
                    mi.addActionListener((ActionEvent evt) -> {
                        Erase(t);
                    });
                    mi = new MenuItem();
                    mi.setLabel(Main.messages.getString("RestartTerminal"));
                    if (t.getTerminalState() == Terminal.StateOffline) {
                        mi.setEnabled(false);
                    }
                    popup.add(mi);
                    mi.addActionListener((ActionEvent evt) -> {
                        RestartTerminal(t);
                    });
                    popup.addSeparator();
                    mi = new MenuItem();
                    // Cancel stays enabled in every state; CancelCommand itself decides whether
                    // there is anything to stop.
                    mi.setLabel(Main.messages.getString("CancelCommand"));
                    popup.add(mi);
                    mi.addActionListener((ActionEvent evt) -> {
                        CancelCommand(t);
                    });
                    // An AWT PopupMenu has to be attached to a component before show can display
                    // it relative to that component.
                    MainWindow.this.tableVehicleList.add(popup);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
        // Built after the adapter but before the table, since the table's constructor needs the
        // model.
        Terminalmodel = new TerminalListModel(Main.Terminals);
        // Subclassed only to give per-cell tooltips that read date strings from the Terminal
        // behind the row.
        tableVehicleList = new JXTable(Terminalmodel) {
            @Override
            @SuppressWarnings("null")
            public String getToolTipText(MouseEvent e) {
                String tip = null;
                Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                // Points below the last row return an empty tooltip; columns not listed in the
                // switch return null, which Swing treats as no tooltip.
                if (rowIndex < 0) {
                    return "";
                }
                int colIndex = columnAtPoint(p);
                int realColumnIndex = convertColumnIndexToModel(colIndex);
                int realRowIndex = convertRowIndexToModel(rowIndex);
                // The view row is converted to a model row first, so the tooltip belongs to the
                // right terminal under sorting and filtering.
                Terminal t = Main.Terminals.get(realRowIndex);
                switch (realColumnIndex) {
                    case 1:
                        // Column 1 holds an ImageIcon, and its description text is used as the
                        // tooltip; a different value type in that column would throw
                        // ClassCastException here.
                        tip = ((ImageIcon) getValueAt(rowIndex, colIndex)).getDescription();
                        break;
                    case 2:
                        tip = t.getTerminalLastOnlineFormatString();
                        break;
                    case 7:
                        tip = t.getTachographLastDownloadedFormatString();
                        break;
                    case 9:
                        tip = t.getTachographNextDownloadDateFormatString();
                        break;
                    case 10:
                        tip = t.getCardLastDownloadDateFormatString();
                        break;
                    case 11:
                        tip = t.getCardNextDownloadDateFormatString();
                        break;
                    default:
                        break;
                }
                return tip;
            }
        };
        tableVehicleList.addMouseListener(Terminaladapter);
        tableVehicleList.setColumnControlVisible(true);
        JScrollPane scrollPane = new JScrollPane(tableVehicleList);
        // The vehicle model is treated as having 13 columns; TerminalListModel.Width and Visible
        // are indexed by model column and must each hold at least 13 entries.
        for (int i = 0; i < 13; i++) {
            tableVehicleList.getColumnExt(tableVehicleList.convertColumnIndexToView(i)).setPreferredWidth(TerminalListModel.Width[i]);
            tableVehicleList.getColumnExt(tableVehicleList.convertColumnIndexToView(i)).setVisible(TerminalListModel.Visible[i]);

        }
        // AddFilter wraps the scroll pane with a filter field and installs the row sorter that the
        // filtering and the row conversions above depend on.
        JPanel TerminaljPanel = AddFilter(scrollPane, tableVehicleList);
        // Tab index 1, since the status tab was added first; the provisional title with the total
        // count is replaced at once by UpdateVehicleTitle.
        tabView.addTab(Main.messages.getString("MainWindow.Vehicles") + " (" + Main.Terminals.size() + ")", Globals.createImageIcon("/IxteNix/images/client_icon_32x32.png", Main.messages.getString("MainWindow.Vehicles")), TerminaljPanel);
        UpdateVehicleTitle();

        DriverCardmodel = new DriverCardListModel(Main.DriverCards);
        tableCardList = new JXTable(DriverCardmodel) {
            @Override
            @SuppressWarnings("null")
            public String getToolTipText(MouseEvent e) {
                String tip = null;
                Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                if (rowIndex < 0) {
                    return "";
                }
                int colIndex = columnAtPoint(p);
                int realColumnIndex = convertColumnIndexToModel(colIndex);
                int realRowIndex = convertRowIndexToModel(rowIndex);
                // Same view-to-model conversion as the vehicle tooltip, here indexing
                // Main.DriverCards.
                DriverCard d = Main.DriverCards.get(realRowIndex);
                switch (realColumnIndex) {
                    case 0:
                        // Column 0 shows a fixed localized hint rather than a value from the card.
                        tip = Main.messages.getString("DisplayDriverCardsErrorsToolTipp");
                        break;
                    case 5:
                        tip = d.getLastDownloadDateFormatString();
                        break;
                    case 6:
                        tip = d.getNextDownloadDateFormatString();
                        break;
                    default:
                        break;
                }
                return tip;
            }
        };
        tableCardList.setColumnControlVisible(true);
        scrollPane = new JScrollPane(tableCardList);
        // The card model is treated as having 8 columns; DriverCardListModel.Width and Visible
        // must cover model indices 0 to 7.
        for (int i = 0; i < 8; i++) {
            tableCardList.getColumnExt(tableCardList.convertColumnIndexToView(i)).setPreferredWidth(DriverCardListModel.Width[i]);
            tableCardList.getColumnExt(tableCardList.convertColumnIndexToView(i)).setVisible(DriverCardListModel.Visible[i]);
        }
        JPanel DriverjPanel = AddFilter(scrollPane, tableCardList);

        // Becomes tab index 2, the index UpdateCardsTitle and onMenuCards use; its title shows the
        // number of rows in the table.
        tabView.addTab(Main.messages.getString("MainWindow.Cards") + " (" + tableCardList.getRowCount() + ")", Globals.createImageIcon("/IxteNix/images/driver_32x32.png", Main.messages.getString("MainWindow.Cards")), DriverjPanel);
    }

    /**
     * Returns a new panel with a 200-pixel filter field and a Filter button above the given scroll
     * pane, and installs a TableRowSorter on the table that both controls drive. The panel must be
     * added to a tab by the caller.
     */
    private JPanel AddFilter(JScrollPane scrollPane, JXTable table) {
        JButton filterjButton = new JButton(Main.messages.getString("Filter"));
        JPanel TerminaljPanel = new JPanel();
        JTextField filterjTextField = new JTextField();

        javax.swing.GroupLayout driverjPanelLayout = new javax.swing.GroupLayout(TerminaljPanel);
        TerminaljPanel.setLayout(driverjPanelLayout);
        driverjPanelLayout.setHorizontalGroup(
                driverjPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(scrollPane)
                        .addGroup(driverjPanelLayout.createSequentialGroup()
                                .addGap(2, 2, 2)
                                .addComponent(filterjTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(filterjButton)
                                .addContainerGap(690, Short.MAX_VALUE))
        );
        driverjPanelLayout.setVerticalGroup(
                driverjPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, driverjPanelLayout.createSequentialGroup()
                                .addGroup(driverjPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(filterjTextField, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(filterjButton))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 542, Short.MAX_VALUE))
        );
        // Create a TableRowSorter for the table model
        @SuppressWarnings("unchecked")
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
        table.setRowSorter(sorter);
        // Shared by the button and by Enter in the text field, so either one applies the current
        // text.
        ActionListener filterActionListener = (ActionEvent e) -> {
            String text = filterjTextField.getText();
            // Empty text removes the filter and shows every row again.
            if (text.length() == 0) {
                sorter.setRowFilter(null);
            } else {
                // With no column indices, regexFilter keeps a row if any column's string value
                // contains a match, e.g. "AB1" keeps every row with AB1 anywhere in it; an invalid
                // pattern makes regexFilter throw PatternSyntaxException before setRowFilter is
                // reached, so the previous filter stays.
                sorter.setRowFilter(RowFilter.regexFilter(text));
            }
            // The sorter's model tells which of the two tables this panel serves, so only that
            // tab's title is refreshed to the new visible row count.
            if (sorter.getModel().equals(tableVehicleList.getModel())) {
                UpdateVehicleTitle();
            } else if (sorter.getModel().equals(tableCardList.getModel())) {
                UpdateCardsTitle();
            }
        };
        filterjButton.addActionListener(filterActionListener);
        filterjTextField.addActionListener(filterActionListener);
        return TerminaljPanel;
    }

    /**
     * Sets the vehicle tab title to visible rows over online terminals; e.g. 10 terminals, a
     * filter showing 4 rows and 7 terminals not in StateOffline give "Vehicles (4/7)".
     */
    private void UpdateVehicleTitle() {
        int online = 0;
        // Counts online terminals by mapping each non-offline terminal to 1 and summing from 0;
        // the count covers the whole list, not just the filtered rows.
        online = Main.Terminals.stream().filter((t) -> (t.getTerminalState() != Terminal.StateOffline)).map((_item) -> 1).reduce(online, Integer::sum);
        tabView.setTitleAt(1, Main.messages.getString("MainWindow.Vehicles") + " (" + tableVehicleList.getRowCount() + "/" + Integer.toString(online) + ")");
    }

    /**
     * Uses the table's row count, which reflects the active filter, so the card tab shows how many
     * rows are currently visible.
     */
    private void UpdateCardsTitle() {
        tabView.setTitleAt(2, Main.messages.getString("MainWindow.Cards") + " (" + tableCardList.getRowCount() + ")");
    }

    /**
     * Fires a full data-changed event rather than a single-row insert, so the table and its sorter
     * reload every row; the null check skips the event if the model does not exist yet.
     */
    public void DriverTableDataInserted(DriverCard c) {
        if (DriverCardmodel != null) {
            DriverCardmodel.fireTableDataChanged();
        }
        UpdateCardsTitle();
    }

    /**
     * Locates the card with indexOf, which uses equals, and fires a single-cell update at that
     * model row; a card not in the list is ignored, and an out-of-range index from the model is
     * logged rather than thrown.
     */
    public void UpdateDriverTable(DriverCard c, int collumn) {
        if (DriverCardmodel == null) {
            return;
        }
        int row = Main.DriverCards.indexOf(c);
        if (row == -1) {
            return;
        }
        try {
            DriverCardmodel.fireTableCellUpdated(row, collumn);
        } catch (IndexOutOfBoundsException ex) {
            Main.getLogger().error(null, ex);
        }
        UpdateCardsTitle();
    }

    /**
     * Same pattern as UpdateDriverTable for the vehicle table, but guarded on Main.Terminals being
     * null; the title is refreshed afterwards because a state change can alter the online count.
     */
    public void UpdateTerminalTable(Terminal term, int collumn) {
        if (Main.Terminals == null) {
            return;
        }
        int row = Main.Terminals.indexOf(term);
        if (row == -1) {
            return;
        }
        try {
            Terminalmodel.fireTableCellUpdated(row, collumn);
        } catch (IndexOutOfBoundsException ex) {
            Main.getLogger().error("Can't find row : {} collumn : {}", Integer.toString(row), Integer.toString(collumn));
        }
        UpdateVehicleTitle();
    }

    /**
     * If the terminal's thread is running, State.Break is added to the wstate collection of its
     * current TachographRemote; otherwise the user is told that no command is in progress.
     */
    public void CancelCommand(Terminal t) {
        if ((t.TerminalThread != null) && t.TerminalThread.isAlive()) {
            t.Socket.wstate.add(TachographRemote.State.Break);
        } else {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("NoCommandInProgress"), Main.GetTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Clears the terminal's last message before delegating to Main.CheckOnlineState; a false
     * result is reported as another command being in progress.
     */
    public void CheckOnlineStatus(Terminal t) {
        t.clearLastMessage();
        if (Main.CheckOnlineState(t) == false) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Checks first that no command thread is alive, then opens a modal Download dialog at the
     * click position and proceeds only if it returns status 1, using the chosen day count and
     * detailed-speed option to build the remote session.
     */
    public void DownloadTachograph(Terminal t, int x, int y) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            // Frame.getFrames lists every frame the application created; the first one is used as
            // the dialog's owner.
            Download d = new Download(this.getFrames()[0], true, x, y);
            if (d.getReturnStatus() == 1) {
                try {
                    // The Socket is assigned before the download flags are set and the thread is
                    // started, so the thread finds the new session in place.
                    t.Socket = new TachographRemote(t, d.getDownloadDays(), d.getDownloadDetailedSpeed());
                    t.clearDownload();
                    t.setDownloadTachograph();
                    t.setManualdownload(true);
                    Main.StartTerminalThread(t);
                } catch (NumberFormatException er) {
                    Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }

    }

    /**
     * Starts the session at InitializeDownload and flags both card slots for a manual download;
     * the terminal state is left as it is.
     */
    public void DownloadCards(Terminal t) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            t.Socket = new TachographRemote(t);
            t.Socket.tstate = TachographRemote.State.InitializeDownload;
            t.clearDownload();
            t.setDownloadCard1();
            t.setDownloadCard2();
            t.setManualdownload(true);
            Main.StartTerminalThread(t);
        }
    }

    /**
     * Unlike DownloadCards, this starts directly at DownloadCard1Data and marks the terminal
     * StateSending before starting the thread.
     */
    public void DownloadLastCards(Terminal t) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            t.Socket = new TachographRemote(t);
            t.Socket.tstate = TachographRemote.State.DownloadCard1Data;
            t.setTerminalState(Terminal.StateSending);
            t.clearDownload();
            t.setDownloadCard1();
            t.setDownloadCard2();
            t.setManualdownload(true);
            Main.StartTerminalThread(t);
        }
    }

    /**
     * Starts at DownloadTachographData with the terminal marked StateSending, flagging only the
     * tachograph for a manual download.
     */
    public void DownloadLastTachographData(Terminal t) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            t.Socket = new TachographRemote(t);
            t.Socket.tstate = TachographRemote.State.DownloadTachographData;
            t.setTerminalState(Terminal.StateSending);
            t.clearDownload();
            t.setDownloadTachograph();
            t.setManualdownload(true);
            Main.StartTerminalThread(t);
        }
    }

    /**
     * Works in two phases: read the access-point list, let the user edit it in the APList dialog,
     * then write it back. t.AP is set to null before the read so a non-null value afterwards shows
     * the list arrived.
     */
    public void GetAPList(Terminal t, int x, int y) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            t.Socket = new TachographRemote(t);
            t.Socket.tstate = TachographRemote.State.GetAPList;
            t.AP = null;
            Main.StartTerminalThread(t);
            // Waiting requires holding the monitor of t.Socket; the calling thread blocks for up
            // to 20000 ms or until that object is notified, and an interrupt is only logged before
            // the result check runs.
            synchronized (t.Socket) {
                try {
                    t.Socket.wait(20000);
                } catch (InterruptedException ex) {
                    t.getLogger().error(null, ex);
                }
            }
            // The dialog opens only if the terminal returned a list and APListData reports it
            // loaded; otherwise the user is told the feature is not available.
            if (t.AP == null || !APListData.isLoaded()) {
                Globals.showMessageDialog(tableVehicleList, Main.messages.getString("APNotImplemented"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
            } else {
                APList d = new APList(t, this.getFrames()[0], true, x, y);
                if (d.getReturnStatus() == 1) {
                    // The edited list is stored on the terminal before the busy check, so it is
                    // kept even if the write cannot start because the read thread is still alive.
                    t.AP = d.GetData();
                    if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
                        Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
                    } else {
                        t.Socket = new TachographRemote(t);
                        // A new session in SetAPList state sends the stored t.AP back to the
                        // terminal.
                        t.Socket.tstate = TachographRemote.State.SetAPList;
                        Main.StartTerminalThread(t);
                    }
                }
            }
        }
    }

    /**
     * Asks for a firmware file with a Motorola-hex filter; addChoosableFileFilter adds that filter
     * without removing the all-files option, and cancelling the chooser starts nothing.
     */
    private void UpdateFW(Terminal t) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            final JFileChooser fc = new JFileChooser();
            javax.swing.filechooser.FileFilter ff = new javax.swing.filechooser.FileNameExtensionFilter(Main.messages.getString("MotorolaHexFile"), "mhx");
            fc.addChoosableFileFilter(ff);
            int returnVal = fc.showOpenDialog(Main.TermTable);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                // This TachographRemote constructor takes a File, as opposed to the String path
                // used by CheckTachographFile.
                t.Socket = new TachographRemote(t, file);
                Main.StartTerminalThread(t);
            }
        }
    }

    /**
     * Asks for a .ddd file and passes its absolute path as a String to the session constructor;
     * cancelling the chooser starts nothing.
     */
    private void CheckTachographFile(Terminal t) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            final JFileChooser fc = new JFileChooser();
            javax.swing.filechooser.FileFilter ff = new javax.swing.filechooser.FileNameExtensionFilter("Tachograph Downloaded file.", "ddd");
            fc.addChoosableFileFilter(ff);
            int returnVal = fc.showOpenDialog(Main.TermTable);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                String file = fc.getSelectedFile().getAbsolutePath();
                t.Socket = new TachographRemote(t, file);
                Main.StartTerminalThread(t);
            }
        }
    }

    /**
     * Starts a ReadParameter session and also sets the tachograph-download and manual flags; the
     * NumberFormatException catch reports the busy-command message.
     */
    public void ReadParameter(Terminal t, int x, int y) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            try {
                t.Socket = new TachographRemote(t);
                t.Socket.tstate = TachographRemote.State.ReadParameter;
                t.clearDownload();
                t.setDownloadTachograph();
                t.setManualdownload(true);
                Main.StartTerminalThread(t);
            } catch (NumberFormatException er) {
                Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The delete-all flag is set on the terminal before the session enters DeleteTachographData
     * and the thread starts.
     */
    private void Erase(Terminal t) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            t.Socket = new TachographRemote(t);
            t.setDeleteAll();
            t.Socket.tstate = TachographRemote.State.DeleteTachographData;
            Main.StartTerminalThread(t);
        }
    }

    /**
     * Starts a session whose first state is Restart, once no other command thread is alive for the
     * terminal.
     */
    public void RestartTerminal(Terminal t) {
        if (t.TerminalThread != null && t.TerminalThread.isAlive()) {
            Globals.showMessageDialog(tableVehicleList, Main.messages.getString("AnotherCommandInProgress"), Main.GetName() + Main.messages.getString("ErrorTitle"), JOptionPane.ERROR_MESSAGE);
        } else {
            t.Socket = new TachographRemote(t);
            t.Socket.tstate = TachographRemote.State.Restart;
            Main.StartTerminalThread(t);
        }
    }

    /**
     * Creates the status tab, which becomes tab 0, and the menu bar with its accelerators, then
     * packs the frame; the constructor depends on everything created here.
     */
    private void initComponents() {

        tabView = new javax.swing.JTabbedPane();
        StatusPanel = new javax.swing.JPanel();
        StatusScrollPane = new javax.swing.JScrollPane();
        tableStatusList = new org.jdesktop.swingx.JXTable();
        Clear = new javax.swing.JButton();
        MenuBar = new javax.swing.JMenuBar();
        FileMenu = new javax.swing.JMenu();
        SettingItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        LoginLogoutItem = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        ExitItem = new javax.swing.JMenuItem();
        ViewMenu = new javax.swing.JMenu();
        StatusItem = new javax.swing.JMenuItem();
        VehiclesItem = new javax.swing.JMenuItem();
        CardsItem = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        RefreshItem = new javax.swing.JMenuItem();
        HelpMenu = new javax.swing.JMenu();
        HelpItem = new javax.swing.JMenuItem();
        AboutItem = new javax.swing.JMenuItem();

        setTitle(Main.GetName() + Main.GetVersionStr());
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/client_online_32x32.png")).getImage());

        // The status table is bound to the public log model, so rows appended to
        // modelStatusListTable appear in this tab.
        tableStatusList.setModel(modelStatusListTable);
        tableStatusList.setColumnControlVisible(true);
        StatusScrollPane.setViewportView(tableStatusList);

        Clear.setText(Main.messages.getString("MainWindow.ClearLog"));
        Clear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ClearActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout StatusPanelLayout = new javax.swing.GroupLayout(StatusPanel);
        StatusPanel.setLayout(StatusPanelLayout);
        StatusPanelLayout.setHorizontalGroup(
                StatusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(StatusPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(StatusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(StatusScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 999, Short.MAX_VALUE)

                                        .addComponent(Clear))
                                .addContainerGap())
        );
        StatusPanelLayout.setVerticalGroup(
                StatusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(StatusPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(Clear)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(StatusScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 482, Short.MAX_VALUE)
                                .addContainerGap())
        );

        // Added before the constructor adds any other tab, which fixes the status tab at index 0.
        tabView.addTab(Main.messages.getString("MainWindow.Status"), new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/status_32x32.png")), StatusPanel); // NOI18N

        FileMenu.setText(Main.messages.getString("MainWindow.File"));

        // Ctrl+S opens settings, Ctrl+L logs out and Ctrl+X exits; Ctrl+1 to Ctrl+3 below switch
        // tabs, while F5 and F1 work without a modifier.
        SettingItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        SettingItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/global_settings_24x24.png")));
        SettingItem.setText(Main.messages.getString("MainWindow.Settings"));
        SettingItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuSettings(evt);
            }
        });
        FileMenu.add(SettingItem);

        FileMenu.add(jSeparator1);

        LoginLogoutItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_L, java.awt.event.InputEvent.CTRL_MASK));
        LoginLogoutItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/logout_24x24.png")));
        LoginLogoutItem.setText(Main.messages.getString("MainWindow.Logout"));
        LoginLogoutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuLoginLogout(evt);
            }
        });
        FileMenu.add(LoginLogoutItem);

        FileMenu.add(jSeparator2);

        ExitItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_MASK));
        ExitItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/exit_24x24.png")));
        ExitItem.setText(Main.messages.getString("MainWindow.Exit"));
        ExitItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuExit(evt);
            }
        });
        FileMenu.add(ExitItem);

        MenuBar.add(FileMenu);

        ViewMenu.setText(Main.messages.getString("MainWindow.View"));

        // Ctrl+1, Ctrl+2 and Ctrl+3 select tab indices 0, 1 and 2 through onMenuStatus,
        // onMenuVehicles and onMenuCards.
        StatusItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_1, java.awt.event.InputEvent.CTRL_MASK));
        StatusItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/status_24x24.png")));
        StatusItem.setText(Main.messages.getString("MainWindow.Status"));
        StatusItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuStatus(evt);
            }
        });
        ViewMenu.add(StatusItem);

        VehiclesItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_2, java.awt.event.InputEvent.CTRL_MASK));
        VehiclesItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/client_icon_24x24.png")));
        VehiclesItem.setText(Main.messages.getString("MainWindow.Vehicles"));
        VehiclesItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuVehicles(evt);
            }
        });
        ViewMenu.add(VehiclesItem);

        CardsItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_3, java.awt.event.InputEvent.CTRL_MASK));
        CardsItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/driver_24x24.png")));
        CardsItem.setText(Main.messages.getString("MainWindow.Cards"));
        CardsItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuCards(evt);
            }
        });
        ViewMenu.add(CardsItem);

        ViewMenu.add(jSeparator4);

        RefreshItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0));
        RefreshItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/refresh_24x24.png")));
        RefreshItem.setText(Main.messages.getString("MainWindow.Refresh"));
        RefreshItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                RefreshItemActionPerformed(evt);
            }
        });
        ViewMenu.add(RefreshItem);

        MenuBar.add(ViewMenu);

        HelpMenu.setText(Main.messages.getString("MainWindow.Help"));

        HelpItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0));
        HelpItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/help_24x24.png")));
        HelpItem.setText(Main.messages.getString("MainWindow.Help"));
        HelpItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuHelp(evt);
            }
        });
        HelpMenu.add(HelpItem);

        AboutItem.setIcon(new javax.swing.ImageIcon(getClass().getResource("/IxteNix/images/about_24x24.png")));
        AboutItem.setText(Main.messages.getString("MainWindow.About"));
        AboutItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMenuAbout(evt);
            }
        });
        HelpMenu.add(AboutItem);

        MenuBar.add(HelpMenu);

        setJMenuBar(MenuBar);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(tabView)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(tabView, javax.swing.GroupLayout.Alignment.TRAILING)
        );

        tabView.getAccessibleContext().setAccessibleName(Main.messages.getString("MainWindow.Status"));

        // Sizes the frame to its components' preferred sizes; the constructor reads this size to
        // centre the window.
        pack();
    }

    /**
     * These three handlers hard-code the tab order built in initComponents and the constructor:
     * status 0, vehicles 1, cards 2.
     */
    private void onMenuStatus(ActionEvent evt) {
        tabView.setSelectedIndex(0);
    }

    private void onMenuVehicles(ActionEvent evt) {
        tabView.setSelectedIndex(1);
    }

    private void onMenuCards(ActionEvent evt) {
        tabView.setSelectedIndex(2);
    }

    private void onMenuLoginLogout(ActionEvent evt) {
        Main.logout();
    }

    private void onMenuSettings(ActionEvent evt) {
        SettingsWindow s = new SettingsWindow();
        s.setVisible(true);
    }

    private void onMenuExit(ActionEvent evt) {
        Main.Exit();
    }

    private void onMenuHelp(ActionEvent evt) {
        showHelp();
    }

    private void onMenuAbout(ActionEvent evt) {
        AboutWindow a = new AboutWindow();
        a.setVisible(true);
    }

    /**
     * Reloads the terminal list only when Main.LoadingTerminals is false, emptying the status log
     * first; during a load it shows a please-wait warning instead.
     */
    private void RefreshItemActionPerformed(ActionEvent evt) {
        if (Main.LoadingTerminals == false) {
            modelStatusListTable.setRowCount(0);
            Main.ReadTerminalList();
        } else {
            Globals.showMessageDialog(this, Main.messages.getString("PleasWaitLoadingTerminals"), Main.GetName() + Main.messages.getString("WarningTitle"), JOptionPane.WARNING_MESSAGE);
        }
    }

    private void ClearActionPerformed(ActionEvent evt) {
        modelStatusListTable.setRowCount(0);
    }

    /**
     * Opens the help URL from Settings in the default browser when the desktop supports browsing;
     * if Desktop or BROWSE is unsupported, nothing happens.
     */
    public static void showHelp() {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return;
            }
            try {
                // A malformed URL or a browser launch failure is swallowed by the empty catch, so
                // the user sees no error.
                URI uri = new URI(Settings.getHelpUrl());
                desktop.browse(uri);
            } catch (IOException | URISyntaxException ignored) {
            }
        }
    }

}
