/*
 * Finds the smart card reader that holds the configured tachograph company card, connects to it,
 * and relays command APDUs to the card, translating between T=0 and T=1 framing when the sender's
 * framing differs from the card's. InitSmartCard is the entry point: it lists readers through
 * GetTerminalList, tries the saved reader, then probes every reader with
 * ReadCompanyCardSerialNumber, and falls back to AddCompanyCard to register or pick a card; each
 * success ends in ConnectToCard. State is shared through instance fields (terminal, card,
 * cardchannel, cardnumber, cardtype, companycard) and through CompanyCard's static connected flag,
 * which CardConnected and CardDisconnected set and the status queries read. Errors reach the user
 * by dialog, terminal status line or tray icon, and setErrorString also queues a change notice on
 * the main connection. getSmartCardValues and getSmartCardChange pack the resulting state into
 * bytes, and setWorking and clearWorking lock the reader to one terminal id.
 */
package IxteNix;

import java.awt.Component;
import java.awt.TrayIcon;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.swing.JOptionPane;

import jnasmartcardio.Smartcardio;

public class SmartCardReader {

    TerminalFactory context;
    /**
     * Reader list from the latest GetTerminalList call; Settings stores an index into it as the
     * selected card reader, so a reordered or shorter list changes which reader that index means.
     */
    List<CardTerminal> terminals;
    /**
     * Reader chosen by InitSmartCard or AddCompanyCard; ConnectToCard uses it whenever no explicit
     * CardTerminal is passed.
     */
    private CardTerminal terminal;
    private Card card;
    /**
     * Basic channel of the last connected card; the two-argument getCommandResponseBytes sends
     * through it.
     */
    private CardChannel cardchannel;

    /**
     * Set by InitSmartCard once readers are listed and cleared by ReaderDisconnected; while it is
     * false, ConnectToCard runs InitSmartCard first.
     */
    private boolean ReaderConnected = false;

    /**
     * Together with LockedTerminalId this forms a lock held by one terminal id at a time; see
     * setWorking and clearWorking.
     */
    private boolean working = false;
    private String LockedTerminalId = "";

    /**
     * Owner for dialogs; only AddCompanyCard replaces it, and only with a non-null component.
     */
    private Component parent = null;

    /**
     * Framing the card reported on connect: 0 for T=0, 1 for T=1.
     */
    private int CardProtocol = 0;
    /**
     * Framing inferred from the shape of the last command passed to getCommandResponseBytes; it
     * keeps its previous value when a command matches none of the length rules there.
     */
    private int DtcoProtocol;
    /**
     * Holds a deferred command plus one extra trailing byte while a T=0 sender talks to a T=1
     * card; a later 0xC0 command sends this buffer to the card instead of itself.
     */
    private byte[] T0T1Buffer;

    /**
     * Serial from the last successful read, cleared by CardDisconnected; InitSmartCard and
     * AddCompanyCard read this field after ReadCompanyCardSerialNumber as a side result.
     */
    private byte[] cardnumber;
    /**
     * Type from the last card read; a type byte outside 0 to 4 leaves the previous value in place.
     */
    private CardType cardtype;

    /**
     * Company card record matched to or registered for the current card; null means none is known,
     * which isUnknownCompanyCard and getSmartCardChange test.
     */
    private CompanyCard companycard;

    private enum CardType {

        NoCard, DriverCard, WorkshopCard, ControlCard, CompanyCard, UnknownCard
    };

    /**
     * Last error text; null means no error has been recorded, which hasError reports.
     */
    private String errorString = null;

    SmartCardReader() {
    }

    /**
     * Passes no terminal, so notices that would go to a terminal status line go to dialogs or the
     * tray icon instead.
     */
    public boolean InitSmartCard(boolean message) {
        return InitSmartCard(message, null);
    }

    /**
     * Refreshes terminals from the default PC/SC factory and returns true only when at least one
     * reader is listed. Notices go, in order of preference, to a countdown dialog while
     * Main.LoadingTerminals is set, to the given terminal's status line, or to the tray icon.
     */
    private boolean GetTerminalList(Terminal term) {

        boolean jnasmartcardio = false;
        TerminalFactory terminalFactory = null;

        try {
            if (jnasmartcardio) {
                Security.insertProviderAt(new Smartcardio(), 0);
                context = TerminalFactory.getInstance("PC/SC", null);
            } else {
                terminalFactory = TerminalFactory.getDefault();
            }
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(SmartCardReader.class.getName()).log(Level.SEVERE, null, ex);
            terminalFactory = TerminalFactory.getDefault();

            jnasmartcardio = false;
        }

        try {

            if (jnasmartcardio) {
                terminals = context.terminals().list();
            } else {
                terminals = terminalFactory.terminals().list();
            }

            // An empty list raises no CardException, so it gets its own notice here, with the same
            // three-way choice of target as the exception path below.
            if (terminals.isEmpty()) {
                Main.getLogger().info("No smart card reader available.");

                if (Main.LoadingTerminals) {
                    Globals.showMessageDialogCountDown(parent, Main.messages.getString("NoSmartCardReader"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE, 60);
                } else if (term != null) {
                    term.setStatusMsg(Terminal.MessageType.Error, Main.GetName() + Main.messages.getString("SmartCardReaderError"));
                } else {
                    Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("NoSmartCardReader"), TrayIcon.MessageType.ERROR);
                }

                return false;
            }
            
            return true;

        } catch (CardException ex) {
            

            // The PC/SC error name is read from the cause's message, so this relies on the
            // exception carrying a cause. Losing all readers marks the reader disconnected, which
            // makes the next ConnectToCard run InitSmartCard again.
            if (ex.getCause().getMessage().equals("SCARD_E_NO_READERS_AVAILABLE")) {
                
                ReaderDisconnected();
                
                if (Main.LoadingTerminals) {
                    Globals.showMessageDialogCountDown(parent, Main.messages.getString("NoSmartCardReader"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE, 60);
                } else if (term != null) {
                    term.setStatusMsg(Terminal.MessageType.Error, Main.GetName() + Main.messages.getString("SmartCardReaderError"));
                } else {
                    Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("NoSmartCardReader"), TrayIcon.MessageType.ERROR);
                }
            } else {
                // Any other failure records an error string, which also queues a change notice;
                // the dialog is used only when the owner component has focus.
                setErrorString("Smart card reader unknown error: " + ex.getMessage());
                Main.getLogger().error("Smart card reader unknown error", ex);
                
                if (parent != null && parent.isFocusOwner()) {
                    Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                } else if (term != null) {
                    term.setStatusMsg(Terminal.MessageType.Error, Main.GetName() + Main.messages.getString("SmartCardReaderError"));
                } else {
                    Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                }
            }

            
            // Drops any open card so no stale connection outlives a failed listing.
            Close();

            return false;
        }
    }

    /**
     * Chooses and connects the reader holding the configured company card, trying the saved reader
     * index, then every listed reader, then AddCompanyCard when no valid serial is saved. It
     * returns true only through ConnectToCard; message selects a confirm dialog over a status or
     * tray notice when the card is not found.
     */
    public boolean InitSmartCard(boolean message, Terminal term) {

        // Starts from a closed card with cardnumber cleared, so a serial left from an earlier read
        // cannot match below.
        CardDisconnected();

        if(!GetTerminalList(term))
            return false;

        byte[] zero = {0, 0, 0, 0, 0, 0, 0, 0};
        int i = 0;

        // Set before any serial read: ReadCompanyCardSerialNumber goes through ConnectToCard,
        // which would re-enter InitSmartCard while this flag is false.
        ReaderConnected = true;

        // A saved index past the end of the current list is reset to -1 and persisted; for example
        // index 2 with two readers listed becomes -1, which skips the fast path below.
        if (terminals.size() <= Settings.getSelectedCardReader()) {
            Settings.setSelectedCardReader(-1);
            Settings.Save();
        }

        if (Settings.getSelectedCardReader() > -1) {
            terminal = terminals.get(Settings.getSelectedCardReader());

            try {
                // Fast path: read the serial in the saved reader and compare it with the saved
                // company serial.
                byte[] serial = ReadCompanyCardSerialNumber(terminal);

                if (serial != null && Arrays.equals(serial, Settings.getCompanySerialNumber())) {
                    // The record is looked up by the serial's hex string; a miss leaves
                    // companycard null while the connection still proceeds.
                    companycard = (CompanyCard) CompanyCard.map.get(Globals.getHexString(serial));
                    // the serial read has reset the card, so it is opened again
                    return ConnectToCard(true, term);
                }

            } catch (CardException ex) {
                // Close runs before the switch; a removed card falls through to scanning all
                // readers, while an unresponsive card, a sharing violation or any other error ends
                // the attempt with false.
                Close();

                switch (ex.getCause().getMessage()) {
                    case "SCARD_W_REMOVED_CARD":
                        Main.getLogger().info("Card probably in another card reader.");
                        CardDisconnected();
                        break;
                    case "SCARD_W_UNRESPONSIVE_CARD":
                        Globals.showMessageDialog(parent, Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()), Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    case "SCARD_E_SHARING_VIOLATION":
                        setErrorString("Sharing violation: " + ex.getMessage());
                        Main.getLogger().error("Sharing violation", ex);
                        Globals.showMessageDialog(parent, Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()), Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
                        return false;
                    default:
                        setErrorString("Smart card reader unknown error: " + ex.getMessage());
                        Main.getLogger().error("Smart card reader unknown error", ex);
                        
                        if (parent != null && parent.isFocusOwner()) {
                            Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                        } else if (term != null) {
                            term.setStatusMsg(Terminal.MessageType.Error, Main.GetName() + Main.messages.getString("SmartCardReaderError"));
                        } else {
                            Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                        }

                        return false;
                }
            }
        }

        // A saved serial that is exactly eight bytes and not eight zero bytes means a company card
        // is configured, so every reader is probed for it; otherwise control goes to
        // AddCompanyCard.
        if (!Arrays.equals(Settings.getCompanySerialNumber(), zero) && Settings.getCompanySerialNumber().length == 8) {

            // i tracks the reader index by hand and rises only for readers that did not match, so
            // it equals the loop position at the moment of a match.
            for (CardTerminal t : terminals) {

                try {
                    // The return value is ignored; the comparison below reads the cardnumber
                    // field, which this call sets on success and which failure paths clear.
                    ReadCompanyCardSerialNumber(t);

                } catch (CardException ex) {
                    Close();

                    // A removed or unresponsive card moves on to the next reader; a sharing
                    // violation or an unknown error stops the whole scan with false.
                    switch (ex.getCause().getMessage()) {
                        case "SCARD_W_REMOVED_CARD":
                            Main.getLogger().info("No card in the card reader.");
                            CardDisconnected();

                            break;
                        case "SCARD_W_UNRESPONSIVE_CARD":
                            Main.getLogger().error("The smart card in the \"{}\" is not responding to a reset.", t.getName());
                            setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), t.getName()));
                            
                            Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
                            break;
                        case "SCARD_E_SHARING_VIOLATION":
                            Main.getLogger().error("Sharing violation", ex);
                            setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), t.getName()));
                            Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
                            return false;
                        default:
                            Main.getLogger().error("Smart card reader unknown error", ex);
                            setErrorString("Smart card reader unknown error: " + ex.getMessage());
                            if (parent != null && parent.isFocusOwner()) {
                                Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                            } else if (term != null) {
                                term.setStatusMsg(Terminal.MessageType.Error, Main.GetName() + Main.messages.getString("SmartCardReaderError"));
                            } else {
                                Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                            }

                            return false;
                    }
                }

                // On a match the index goes into Settings without Settings.Save, and the card is
                // opened again because the serial read disconnected it with a reset.
                if (Arrays.equals(Settings.getCompanySerialNumber(), cardnumber)) {
                    Settings.setSelectedCardReader(i);
                    terminal = terminals.get(i);
                    
                    return ConnectToCard(true, term);
                }

                i++;
            }

            // No reader holds the configured card. With message set, a countdown confirm asks for
            // it and a yes retries the whole search without term; otherwise a status or tray
            // notice is shown.
            if (message) {
                int n = Globals.showConfirmDialogCountDown(null, Globals.Stringformat(Main.messages.getString("PleaseInsertSpecifiedCompanyCard"), Settings.getCompanyCard()), Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), 30);
                if (n == JOptionPane.YES_OPTION) {
                    return InitSmartCard(message);
                }
            } else {
                if (term != null) {
                    term.setStatusMsg(Terminal.MessageType.Error, Main.GetName() + Main.messages.getString("SmartCardReaderError"));
                } else {
                    Main.trayIcon.displayMessage(Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), Globals.Stringformat(Main.messages.getString("PleaseInsertSpecifiedCompanyCard"), Settings.getCompanyCard()), TrayIcon.MessageType.WARNING);
                }
            }
            return false;
        } else {
            // No configured serial: AddCompanyCard registers or selects a card and stores its
            // reader index, which is then used to connect.
            if (AddCompanyCard(null)) {
                terminal = terminals.get(Settings.getSelectedCardReader());
                return ConnectToCard(true, term);
            }
        }
        return false;
    }

    /**
     * Both shorter overloads pass a null CardTerminal, so the connection goes to the terminal
     * field.
     */
    public boolean ConnectToCard(boolean message) {
        return ConnectToCard(message, null, null);
    }

    public boolean ConnectToCard(boolean message, Terminal term) {
        return ConnectToCard(message, term, null);
    }

    /**
     * Opens cterm, or the terminal field when cterm is null, asking for T=1, and stores the card,
     * its basic channel and its reported protocol. InitSmartCard runs first when the reader is
     * marked disconnected or there is nothing to open. On a CardException it notifies, closes and
     * returns false; on success it sets the shared connected flag.
     */
    public boolean ConnectToCard(boolean message, Terminal term, CardTerminal cterm) {
        try {
            if (!ReaderConnected || (cterm == null && terminal == null)) {
                if (!InitSmartCard(message)) {
                    return false;
                }
            }

            if (cterm == null) {
                cterm = terminal;
            }

            card = cterm.connect("T=1");

        } catch (CardException ex) {
            // A missing or removed card gets a countdown confirm when message is set, else a
            // status or tray notice, and clears the card state.
            switch (ex.getCause().getMessage()) {
                case "SCARD_E_NO_SMARTCARD":
                case "SCARD_W_REMOVED_CARD":
                    if (message) {
                        Globals.showConfirmDialogCountDown(parent, Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), Settings.getCompanyCard()), Main.messages.getString("SmartCardReaderWarning"), 30);
                    } else {
                        if (term != null) {
                            term.setStatusMsg(Terminal.MessageType.Error, Main.GetName() + Main.messages.getString("SmartCardReaderError"));
                        } else {
                            Main.trayIcon.displayMessage(Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), Settings.getCompanyCard()), TrayIcon.MessageType.WARNING);
                        }
                    }

                    CardDisconnected();
                    break;
                case "SCARD_W_UNRESPONSIVE_CARD":
                    Main.getLogger().error("The smart card in the \"{}\" is not responding to a reset.", cterm.getName());
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), cterm.getName()));
                    Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
                    break;
                case "SCARD_E_SHARING_VIOLATION":
                    Main.getLogger().error("Sharing violation", ex);
                    setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), cterm.getName()));
                    Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
                    break;
                default:
                    Main.getLogger().error("Smart card reader unknown error", ex);
                    setErrorString("Smart card reader unknown error: " + ex.getMessage());
                    
                    if (parent != null && parent.isFocusOwner()) {
                        Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                    } else {
                        if (term != null) {
                            term.setStatusMsg(Terminal.MessageType.Error, Main.GetName() + Main.messages.getString("SmartCardReaderError"));
                        } else {
                            Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                        }
                    }
                    break;
            }

            // Every failure path closes and returns false, including the unresponsive and sharing
            // cases that only show a dialog.
            Close();
            return false;
        }

        // cardchannel must be refreshed on each connect because the two-argument
        // getCommandResponseBytes sends through it.
        cardchannel = card.getBasicChannel();

        String protocol = card.getProtocol();

        // CardProtocol drives the framing translation in getCommandResponseBytes; an unlisted
        // protocol keeps the previous value and records an error, yet the connection still counts
        // as made.
        switch (protocol) {
            case "T=0":
                CardProtocol = 0;
                Main.getLogger().info("Smart card protocol 0.");
                break;
            case "T=1":
                CardProtocol = 1;
                Main.getLogger().info("Smart card protocol 1.");
                break;
            default:
                Main.getLogger().error("Unknown smart card protocol.");
                setErrorString("Unknown smart card protocol.");
        }

        CardConnected();
        return true;
    }

    /**
     * Probes all readers for company cards, then registers one unknown card, adopts the only known
     * card, lets the user pick among several known cards, or asks for a card. Choices are kept in
     * Settings and in companycard. A non-null p becomes the dialog owner and lets a new card be
     * registered even when known cards are present too.
     */
    public boolean AddCompanyCard(Component p) {
        int si = -1;
        if (p != null) {
            parent = p;
        }

        if(!GetTerminalList(null))
            return false;

        byte[] insertcardnumber = null;
        boolean multiplecard = false;
        // Parallel arrays packed at positions 0 to cardcount-1: Cards holds indexes into
        // Main.CompanyCards and reader the matching reader index; each reader adds at most one
        // entry, so terminals.size() slots suffice.
        int[] Cards = new int[terminals.size()];
        int[] reader = new int[terminals.size()];

        int cardcount = 0;
        int i, cn;

        if (terminals.size() > 1) {
            i = 0;
            for (CardTerminal t : terminals) {
                try {
                    // Cleared before each probe so a serial read from the previous reader cannot
                    // be counted again for this one.
                    cardnumber = null;
                    ReadCompanyCardSerialNumber(t);
                } catch (CardException ex) {
                    switch (ex.getCause().getMessage()) {
                        case "SCARD_W_REMOVED_CARD":
                            Main.getLogger().info("No Card in the card reader");
                            CardDisconnected();
                            break;
                        case "SCARD_W_UNRESPONSIVE_CARD":
                            Main.getLogger().error("The smart card in the \"{}\" is not responding to a reset.", t.getName());
                            setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), t.getName()));
                            Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
                            break;
                        case "SCARD_E_SHARING_VIOLATION":
                            Main.getLogger().error("Sharing violation", ex);
                            setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), t.getName()));
                            Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
                            break;
                        default:
                            Main.getLogger().error("Smart card reader unknown error", ex);
                            setErrorString("Smart card reader unknown error: " + ex.getMessage());
                            
                            if (parent != null && parent.isFocusOwner()) {
                                Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                            } else {
                                Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                            }
                            break;
                    }

                    // Close follows every failed probe, whatever the error, and the loop goes on
                    // with the next reader.
                    Close();
                }

                // Known serials are collected; the first unknown serial is kept with its reader in
                // si; any further unknown serial sets multiplecard instead.
                if (cardnumber != null) {
                    cn = searchCompanyCardSerial(cardnumber);
                    if (cn > -1) {
                        reader[cardcount] = i;
                        Cards[cardcount++] = cn;
                    } else if (si == -1) {
                        si = i;
                        insertcardnumber = cardnumber;
                    } else {
                        multiplecard = true;
                    }
                }

                i++;
            }
        } else if (terminals.size() == 1) {
            try {
                terminal = terminals.get(0);
                cardnumber = ReadCompanyCardSerialNumber(terminal);

                if (cardnumber != null) {
                    cn = searchCompanyCardSerial(cardnumber);
                    if (cn > -1) {
                        reader[cardcount] = 0;
                        Cards[cardcount++] = cn;
                    } else {
                        si = 0;
                        // The single-reader path copies the serial into a fresh eight-byte array
                        // rather than keeping the field reference; the copy takes a serial of up
                        // to eight bytes.
                        insertcardnumber = new byte[8];
                        System.arraycopy(cardnumber, 0, insertcardnumber, 0, cardnumber.length);
                    }
                }
            } catch (CardException ex) {

                switch (ex.getCause().getMessage()) {
                    case "SCARD_W_REMOVED_CARD":
                        Main.getLogger().warn("No Card in the card reader");
                        CardDisconnected();
                        break;
                    case "SCARD_W_UNRESPONSIVE_CARD":
                        Main.getLogger().error("The smart card in the \"{}\" is not responding to a reset.", terminal.getName());
                        setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardNotRespondToReset"), terminal.getName()));
                        Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardNotRespondToResetTitle"), JOptionPane.ERROR_MESSAGE);
                        break;
                    case "SCARD_E_SHARING_VIOLATION":
                        Main.getLogger().error("Sharing violation", ex);
                        setErrorString(Globals.Stringformat(Main.messages.getString("SmartCardinUseByAnotherApplication"), terminal.getName()));
                        Globals.showMessageDialog(parent, errorString, Main.messages.getString("SmartCardReaderWarning"), JOptionPane.WARNING_MESSAGE);
                        break;
                    default:
                        Main.getLogger().error("Smart card reader unknown error", ex);
                        setErrorString("Smart card reader unknown error: " + ex.getMessage());
                        
                        if (parent != null && parent.isFocusOwner()) {
                            Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                        } else {
                            Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                        }

                        break;
                }

                Close();
            }
        } else {
            return false;
        }

        // Registration runs only for exactly one unknown card, and only when a dialog owner was
        // passed or no known card was found. Example: readers holding one known and one unknown
        // card with p null skip this and adopt the known card below; with p set the unknown card
        // is registered.
        if (insertcardnumber != null && !multiplecard && (p != null || cardcount <= 0)) {

            if (multiplecard) {
                Globals.showMessageDialog(parent, Main.messages.getString("MultipleCompanyCards"), Main.messages.getString("MultipleCompanyCardsTitle"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            String s;
            // Loops until the user cancels, which returns false, or enters exactly 16 characters;
            // any other length shows the length error and asks again.
            while (true) {

                s = Globals.showInputDialog(parent, Globals.Stringformat(Main.messages.getString("TakeOutTheSmartCard"), terminals.get(si).getName()), Main.messages.getString("CardNumber"), JOptionPane.PLAIN_MESSAGE);

                if (s == null) {
                    return false;
                } else if (s.length() == 16) {
                    break;
                } else {
                    Globals.showMessageDialog(parent, Globals.Stringformat(Main.messages.getString("CardNumberLenthError"), s.length()), Main.messages.getString("CardNumberLenthErrorTitle"), JOptionPane.ERROR_MESSAGE);
                }
            }

            // Only the reader index is saved here; the card record is built from the read serial
            // and the typed number and sent to the main connection with the insert command.
            Settings.setSelectedCardReader(si);
            Settings.Save();

            Globals.showMessageDialog(parent, Main.messages.getString("PutBackTheCard"), Main.messages.getString("PutBackTheCardTitle"), JOptionPane.PLAIN_MESSAGE);

            companycard = new CompanyCard(insertcardnumber, s);
            Main.MainConnection.AddCompanyCard(companycard, CommProt.PROTOCOL_COMPANY_CARD_COMMAND_INSERT);

            return true;
        } else if (cardcount == 1) {
            Settings.setCompanyCard(Main.CompanyCards.get(Cards[0]).getCompanySerialNumber(), Main.CompanyCards.get(Cards[0]).getCompanyCard());
            Settings.setSelectedCardReader(reader[0]);
            Settings.Save();

            companycard = Main.CompanyCards.get(Cards[0]);

            Main.trayIcon.displayMessage(Main.GetName() + Main.messages.getString("UsingCompanyCardTitle"), Globals.Stringformat(Main.messages.getString("UsingCompanyCard"), Settings.getCompanyCard()), TrayIcon.MessageType.INFO);
            return true;
        } else if (cardcount > 0) {

            String sc;
            String option[] = new String[cardcount];
            for (int j = 0; j < cardcount; j++) {
                option[j] = Main.CompanyCards.get(Cards[j]).getCompanyCard();
            }

            sc = (String) JOptionPane.showInputDialog(parent, Main.messages.getString("PleaseSelectCompanyCard"), Main.messages.getString("SelectCompanyCard"), JOptionPane.PLAIN_MESSAGE, null, option, option[0]);

            if (sc == null) {
                return false;
            }

            cn = -1;
            for (i = 0; i < cardcount; i++) {
                if (Main.CompanyCards.get(Cards[i]).getCompanyCard().equals(sc)) {
                    cn = i;
                    break;
                }
            }

            if (cn == -1) {
                return false;
            }

            Settings.setCompanyCard(Main.CompanyCards.get(Cards[cn]).getCompanySerialNumber(), Main.CompanyCards.get(Cards[cn]).getCompanyCard());
            Settings.setSelectedCardReader(reader[cn]);
            Settings.Save();

            companycard = Main.CompanyCards.get(Cards[cn]);

            return true;
        } else if (multiplecard) {

            Globals.showMessageDialog(parent, Main.messages.getString("MultipleCompanyCards"), Main.messages.getString("MultipleCompanyCardsTitle"), JOptionPane.ERROR_MESSAGE);

            return false;
        } else {
            // No usable card: a yes on the countdown confirm retries through InitSmartCard(true).
            int n = Globals.showConfirmDialogCountDown(parent, Main.messages.getString("PleaseInsertCompanyCard"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), 30);
            if (n == JOptionPane.YES_OPTION) {
                return InitSmartCard(true);
            }
        }

        return false;
    }

    /**
     * Linear search of Main.CompanyCards by serial bytes; returns the first matching index, or -1
     * for a null or empty list or no match.
     */
    private int searchCompanyCardSerial(byte[] serial) {

        if (Main.CompanyCards == null || Main.CompanyCards.isEmpty()) {
            return -1;
        } else {
            for (int i = 0; i < Main.CompanyCards.size(); i++) {
                if (Arrays.equals(Main.CompanyCards.get(i).getCompanySerialNumber(), serial)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Connects to term, runs five commands in order, each needing a success status before the
     * next, and returns the serial only when the type byte is 4. Any failed step clears the card
     * state and returns null. On success the card is disconnected with a reset, so callers must
     * reconnect before further use. None of these commands meets the translation conditions in
     * getCommandResponseBytes, so each is sent unchanged.
     */
    public byte[] ReadCompanyCardSerialNumber(CardTerminal term) throws CardException {

        if (!ConnectToCard(false, null, term)) {
            return null;
        }

        byte[] selectIcc = {(byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02, (byte) 0x00, (byte) 0x02};
        byte[] resp = getCommandResponseBytes(cardchannel, selectIcc, Main.getLogger());

        if (!AnalyzeCardResponse(resp)) {
            Main.getLogger().error("Select Select EF ICC : {}", Globals.getHexString(resp));
            setErrorString("Select Select EF ICC : {}" + Globals.getHexString(resp));
            CardDisconnected();
            return null;
        }

        byte[] readExtendedSerialNumber = {(byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x01, (byte) 0x08};
        resp = getCommandResponseBytes(cardchannel, readExtendedSerialNumber, Main.getLogger());

        if (!AnalyzeCardResponse(resp)) {
            Main.getLogger().info("Read cardExtendedSerialNumber : {}", Globals.getHexString(resp));
            CardDisconnected();
            return null;
        }

        // The serial is the response minus its two trailing status bytes; it is stored in the
        // field before the type check, and CardDisconnected clears it again if a later step fails.
        cardnumber = new byte[resp.length - 2];
        System.arraycopy(resp, 0, cardnumber, 0, resp.length - 2);

        byte[] selectTachograph = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C, (byte) 0x06,
            (byte) 0xFF, (byte) 0x54, (byte) 0x41, (byte) 0x43, (byte) 0x48, (byte) 0x4f};

        resp = getCommandResponseBytes(cardchannel, selectTachograph, Main.getLogger());

        if (!AnalyzeCardResponse(resp)) {
            Main.getLogger().info("Select Tacho : {}", Globals.getHexString(resp));
            CardDisconnected();
            return null;
        }

        byte[] selectApplicationIdentification = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02,
            (byte) 0x05, (byte) 0x01};

        resp = getCommandResponseBytes(cardchannel, selectApplicationIdentification, Main.getLogger());

        if (!AnalyzeCardResponse(resp)) {
            Main.getLogger().info("Select Application Information : {}", Globals.getHexString(resp));
            CardDisconnected();
            return null;
        }

        byte[] readCardType = new byte[]{(byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, (byte) 0x01};
        resp = getCommandResponseBytes(cardchannel, readCardType, Main.getLogger());

        if (!AnalyzeCardResponse(resp)) {
            Main.getLogger().info("Read typeofCardId : {}", Globals.getHexString(resp));
            CardDisconnected();
            return null;
        }

        // Type codes 0 to 4 map to the enum; any other value leaves cardtype unchanged and fails
        // the check below.
        switch (resp[0]) {
            case 0:
                cardtype = CardType.NoCard;
                break;
            case 1:
                cardtype = CardType.DriverCard;
                break;
            case 2:
                cardtype = CardType.WorkshopCard;
                break;
            case 3:
                cardtype = CardType.ControlCard;
                break;
            case 4:
                cardtype = CardType.CompanyCard;
                break;
        }

        // Only type 4 passes; other types, including 0, clear cardnumber and return null, yet
        // cardtype keeps the value just read for the status queries.
        if (resp[0] != 4) {
            Main.getLogger().info("No Company Card : {}", Globals.getHexString(resp));
            CardDisconnected();
            return null;
        }

        // A CardException from this disconnect propagates to the callers, which switch on its
        // PC/SC error name.
        card.disconnect(true);
        return cardnumber;
    }

    /**
     * Disconnects with a reset and reconnects to the terminal field with notices sent to the tray
     * rather than dialogs; it needs a card object from an earlier connect.
     */
    public boolean RecconnectCard() {
        try {
            card.disconnect(true);
        } catch (CardException ex) {
            
            Main.getLogger().error("Smart card reader unknown error", ex);
            setErrorString("Smart card reader unknown error: " + ex.getMessage());
            if (parent != null && parent.isFocusOwner()) {
                Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
            } else {
                Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
            }
            Close();
            return false;
        }

        return ConnectToCard(false);
    }

    public byte[] getATRBytes() {
        return getATRBytes(card);
    }

    /**
     * Returns the answer-to-reset bytes held by c, which must not be null.
     */
    public byte[] getATRBytes(Card c) {
        return c.getATR().getBytes();
    }

    /**
     * Sends through the channel of the current connection.
     */
    public byte[] getCommandResponseBytes(byte[] apdu, org.slf4j.Logger log) {
        return getCommandResponseBytes(cardchannel, apdu, log);
    }

    /**
     * Sends Comand and returns the raw response, or null when sending fails. A first byte of 0x20
     * is skipped by sending from offset 1. Commands with instruction 0x88, 0xC0 or 0xD6, or with
     * first byte 0x0C, go through framing translation, where DtcoProtocol is inferred from their
     * length and compared with CardProtocol.
     */
    public byte[] getCommandResponseBytes(CardChannel ch, byte[] Comand, org.slf4j.Logger log) {
        byte[] Answer;
        byte Dad = 0;

        if (Comand[0] == 0x20) {
            Dad = 1;
        }

        // The tachograph may talk T=0 or T=1 while the card uses the other one; these commands get translated
        if ((Comand[1] == (byte) 0x88) || (Comand[1] == (byte) 0xC0) || (Comand[1] == (byte) 0xD6) || (Comand[0] == (byte) 0x0C)) {

            // A 0x00/0x88 command of 22 bytes is taken as T=1 and one of 21 bytes as T=0; other
            // lengths, and every 0xC0 command, keep the previous DtcoProtocol.
            if ((Comand[0] == (byte) 0x00) && (Comand[1] == (byte) 0x88)) {
                if (Comand.length == 22) {
                    DtcoProtocol = 1;
                }

                if (Comand.length == 21) {
                    DtcoProtocol = 0;
                }

            } else if ((Comand[0] == (byte) 0x0C) && (Comand[1] == (byte) 0xB0)) {
                // For 0x0C/0xB0, 15 bytes means T=1 and 14 means T=0.
                if (Comand.length == 15) {
                    DtcoProtocol = 1;
                }

                if (Comand.length == 14) {
                    DtcoProtocol = 0;
                }

            } else if ((Comand[0] == (byte) 0x0C) && (Comand[1] == (byte) 0xD6)) {
                // For 0x0C/0xD6, byte 6 plus 13 equal to the length means T=0 and anything else
                // T=1; with byte 6 at 10, a 23-byte command is T=0 and a 24-byte one is T=1.
                if ((Comand[6] + 13) == Comand.length) {
                    DtcoProtocol = 0;
                } else {
                    DtcoProtocol = 1;
                }

            }

            // Same framing on both sides: the command is forwarded unchanged.
            if (CardProtocol == DtcoProtocol) {
                Answer = sendCardData(ch, Comand, Dad, Comand.length - Dad);
                log.info("Send on protocol : {} to card : {}", Globals.getHexString(Comand), Integer.toString(CardProtocol));
                log.info("Received on protocol : {} from card :{}", Globals.getHexString(Answer), Integer.toString(DtcoProtocol));
            } else {
                // T=0 sender, T=1 card: non-0xC0 commands are held and answered with a made-up
                // two-byte reply, and the following 0xC0 command sends the held one to the card.
                if ((DtcoProtocol == 0) && (CardProtocol == 1)) {

                    if (Comand[1] == (byte) 0xC0) {
                        // With nothing buffered the 0xC0 command itself is sent; the buffer stays
                        // set after use, so later 0xC0 commands send it again.
                        if (T0T1Buffer == null) {
                            Answer = sendCardData(ch, Comand, Dad, Comand.length - Dad);
                            log.info("Send on protocol : {} to card : {}", Globals.getHexString(Comand), Integer.toString(CardProtocol));
                        } else {
                            Answer = sendCardData(ch, T0T1Buffer, Dad, T0T1Buffer.length - Dad);
                            log.info("Send on protocol : {} to card : {}", Globals.getHexString(T0T1Buffer), Integer.toString(CardProtocol));
                        }

                        log.info("Received on protocol : {} from card :{}", Globals.getHexString(Answer), Integer.toString(DtcoProtocol));
                    } else {
                        // The held copy gets one extra trailing byte, 0x80 for 0x88 and 0 for the
                        // others; for 0xB0, byte 7 of the command is read, so such a command needs
                        // at least eight bytes.
                        T0T1Buffer = new byte[Comand.length + 1];
                        System.arraycopy(Comand, 0, T0T1Buffer, 0, Comand.length);

                        // The reply is 0x61 followed by 0x80 for 0x88, byte 7 of the command for
                        // 0xB0, 10 for 0xD6, and 0 for any other instruction; nothing reaches the
                        // card in this step.
                        Answer = new byte[2];
                        Answer[0] = (byte) 0x61;

                        if (Comand[1] == (byte) 0x88) {
                            T0T1Buffer[Comand.length] = (byte) 0x80;
                            Answer[1] = (byte) 0x80;
                        } else if (Comand[1] == (byte) 0xB0) {
                            T0T1Buffer[Comand.length] = (byte) 0;
                            Answer[1] = Comand[7];
                        } else if (Comand[1] == (byte) 0xD6) {
                            T0T1Buffer[Comand.length] = (byte) 0;
                            Answer[1] = (byte) 10;
                        }

                        log.info("Send on protocol : {} to card : {}", Globals.getHexString(Comand), Integer.toString(CardProtocol));
                        log.info("Received on protocol : {} from card :{}", Globals.getHexString(Answer), Integer.toString(DtcoProtocol));
                    }

                } else {
                    // T=1 sender, T=0 card: the first 21 bytes (0x88) or 14 bytes (0xB0) from
                    // offset Dad are sent, then a 5-byte 0xC0 command fetches the result, using
                    // the second byte of the first response as its length.
                    if ((DtcoProtocol == 1) && (CardProtocol == 0)) {

                        if (Comand[1] == (byte) 0x88) {
                            Answer = sendCardData(ch, Comand, Dad, 21);
                            log.info("Send on protocol : {} to card : {}", Globals.getHexString(Comand, Dad, 21), Integer.toString(CardProtocol));
                            log.info("Received on protocol : {} from card :{}", Globals.getHexString(Answer), Integer.toString(DtcoProtocol));
                        } else if (Comand[1] == (byte) 0xB0) {

                            Answer = sendCardData(ch, Comand, Dad, 14);
                            log.info("Send on protocol : {} to card : {}", Globals.getHexString(Comand, Dad, 14), Integer.toString(CardProtocol));
                            log.info("Received on protocol : {} from card :{}", Globals.getHexString(Answer), Integer.toString(DtcoProtocol));
                        } else {
                            // Other instructions send nothing and take a two-byte zero reply, so
                            // the follow-up asks for length 0.
                            log.error("No answer.");
                            Answer = new byte[2];
                        }
                        if (Answer == null) {
                            return null;
                        }

                        // Comand is rewritten in place, so the caller's array changes; Dad is
                        // reset because the new command starts at byte 0.
                        Comand[0] = 0;
                        Comand[1] = (byte) 0xC0;
                        Comand[2] = 0;
                        Comand[3] = 0;
                        Comand[4] = Answer[1];

                        Dad = 0;
                        Answer = sendCardData(ch, Comand, Dad, 5);
                        log.info("Send on protocol : {} to card : {}", Globals.getHexString(Comand, Dad, 5), Integer.toString(CardProtocol));
                        log.info("Received on protocol : {} from card :{}", Globals.getHexString(Answer), Integer.toString(DtcoProtocol));

                    } else {
                        Answer = null;
                    }
                }
            }
        } else {
            // Commands outside the translation set are forwarded as they are, minus the skipped
            // first byte when Dad is 1.
            Answer = sendCardData(ch, Comand, Dad, Comand.length - Dad);
            log.info("Send to card :{}", Globals.getHexString(Comand));
            log.info("Received from card :{}", Globals.getHexString(Answer));
        }

        return Answer;
    }

    /**
     * Transmits len bytes of apdu starting at offset as one command and returns the full response
     * including its status bytes, or null after any CardException, which also closes the card.
     */
    private byte[] sendCardData(CardChannel ch, byte[] apdu, int offset, int len) {
        byte[] rapdu;

        try {
            ResponseAPDU r = ch.transmit(new CommandAPDU(apdu, offset, len));
            rapdu = r.getBytes();
        } catch (CardException ex) {
            
            // Dispatches on the PC/SC error name in the cause's message: lost readers mark the
            // reader disconnected, a removed card shows a dialog and a tray warning, a reset card
            // is silent, and anything else records an error.
            switch (ex.getCause().getMessage()) {
                case "SCARD_E_NO_READERS_AVAILABLE":
                    Main.trayIcon.displayMessage(Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), Globals.Stringformat(Main.messages.getString("PleaseInsertTheCompanyCard"), Settings.getCompanyCard()), TrayIcon.MessageType.WARNING);
                    ReaderDisconnected();
                    break;
                case "SCARD_W_REMOVED_CARD":
                    Globals.showMessageDialog(parent, "No Smartcard present in the smart card reader.", "Smartcard warning", JOptionPane.WARNING_MESSAGE);
                    Main.trayIcon.displayMessage(Main.GetName() + Main.messages.getString("SmartCardRemovedTitle"), Main.messages.getString("SmartCardRemoved"), TrayIcon.MessageType.WARNING);
                    CardDisconnected();
                    break;
                case "SCARD_W_RESET_CARD":
                    break;
                default:
                    Main.getLogger().error("Smart card reader unknown error", ex);
                    setErrorString("Smart card reader unknown error: " + ex.getMessage());
                    if (parent != null && parent.isFocusOwner()) {
                        Globals.showMessageDialog(parent, Main.messages.getString("SmartCardReaderUnknownError"), Main.GetName() + Main.messages.getString("SmartCardReaderError"), JOptionPane.ERROR_MESSAGE);
                    } else {
                        Main.trayIcon.displayMessage(Main.messages.getString("SmartCardReaderError"), Main.messages.getString("SmartCardReaderUnknownError"), TrayIcon.MessageType.ERROR);
                    }
                    break;
            }

            Close();
            return null;
        }
        return rapdu;
    }

    /**
     * True only when the last two bytes are 0x90 0x00; null gives false. The array must hold at
     * least two bytes because the status sits at length minus 2, e.g. eight data bytes plus status
     * give length 10 and status at index 8.
     */
    public boolean AnalyzeCardResponse(byte[] resp) {
        if (resp == null) {
            return false;
        }
        int swstart = resp.length - 2;

        switch(resp[swstart])
        {
            case (byte) 0x90:
                if (resp[swstart + 1] == 0x00) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Reads the connected flag kept as static state in CompanyCard, not a field of this reader.
     */
    public boolean isCardConnected()
    {
        return CompanyCard.isCompanyCardConnected();
    }
    
    public void CardConnected()
    {
        CompanyCard.setCompanyCardConnected(true);
    }

    /**
     * Disconnects with a reset when a card object exists, logs instead of throwing on failure, and
     * always clears the shared flag and cardnumber; the card field itself is kept.
     */
    private void CardDisconnected(){
        try {
            if(card != null)
                card.disconnect(true);
        } catch (CardException ex) {
            Main.getLogger().error("Card disconnect error: ", ex);
        }
        
        CompanyCard.setCompanyCardConnected(false);
        cardnumber = null;
    }

        
    public boolean isReaderConnected() {
        return ReaderConnected;
    }

    /**
     * Clearing ReaderConnected makes the next ConnectToCard rerun InitSmartCard.
     */
    private void ReaderDisconnected() {
        ReaderConnected = false;
        CardDisconnected();
    }

    /**
     * Unknown means the last card read had type 4 but no company card record was matched or
     * registered.
     */
    public boolean isUnknownCompanyCard() {
        if (companycard == null && cardtype == CardType.CompanyCard) {
            return true;
        }

        return false;
    }

    public boolean isKnownCompanyCard() {
        if (companycard != null && cardtype == CardType.CompanyCard) {
            return true;
        }

        return false;
    }

    /**
     * True when a type was read and it is neither CompanyCard nor NoCard; a null type gives false.
     */
    public boolean isNotCompanyCard() {
        if (cardtype != null && cardtype != CardType.CompanyCard && cardtype != CardType.NoCard) {
            return true;
        }

        return false;
    }

    /**
     * setErrorString is the only writer here and is always given text, so once an error is
     * recorded this stays true.
     */
    public boolean hasError() {
        if (errorString != null) {
            return true;
        }

        return false;
    }

    /**
     * Disconnects only when the shared flag says a card is connected, then requests a garbage
     * collection.
     */
    public void Close() {
        if (isCardConnected()) {
            CardDisconnected();
        }

        System.gc();
    }

    public boolean isWorking() {
        return working;
    }

    /**
     * Takes the lock for lti when it is free; a call from another id while locked only logs and
     * leaves the lock with its holder, and the holder calling again changes nothing.
     */
    public void setWorking(String lti) {
        
        if (!working) {
            LockedTerminalId = lti;
            working = true;
        } else if (LockedTerminalId.compareTo(lti) != 0) {
            Main.getLogger().error("Smart Card locked to another terminal." + LockedTerminalId + ". We tried to access it from : " + lti);
        }
        
    }

    /**
     * Releases the lock only when lti equals the holder's id; other callers are ignored without a
     * log.
     */
    public void clearWorking(String lti) {
        
        if (getLockedTerminalId().compareTo(lti) == 0) {
            working = false;
            LockedTerminalId = "";
        }
        
    }

    /**
     * Free means a card is connected and no terminal holds the lock.
     */
    public boolean isFree() {
        return (isCardConnected() && !working) ? true : false;
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * Besides storing the text, queues this reader in the main connection's CardReaderChange list
     * and adds a CompanyCardChange state, so each error is pushed as a change notice.
     */
    private void setErrorString(String error) {
        errorString = error;
        Main.MainConnection.CardReaderChange.add(this);
        Main.MainConnection.wstate.add(TachographRemote.State.CompanyCardChange);
    }

    public String getLockedTerminalId() {
        return LockedTerminalId;
    }

    /**
     * Four 0/1 flags: card connected, known company card, unknown company card, other card type.
     * Example: a registered company card that is connected gives {1, 1, 0, 0}.
     */
    public byte[] getSmartCardValues() {

        byte[] ret = {0x00, 0x00, 0x00, 0x00};

        if (isCardConnected()) {
            ret[0]++;
        }

        if (isKnownCompanyCard()) {
            ret[1]++;
        }

        if (isUnknownCompanyCard()) {
            ret[2]++;
        }

        if (isNotCompanyCard()) {
            ret[3]++;
        }

        return ret;
    }

    /**
     * Builds a 29-byte change record. Byte 0 is the state in priority order: 0x04 for a recorded
     * error or an unknown company card, 0x05 for another card type, 0x03 while locked, then 0x01
     * when connected or 0x00. Bytes 1 to 4 stay zero, bytes 5 to 12 hold the serial and bytes 13
     * to 28 the card name.
     */
    public byte[] getSmartCardChange() {

        byte[] ret = new byte[29];
        int index = 0;

        if (hasError()) {
            ret[index] = 0x04;
        } else if (isUnknownCompanyCard()) {
            ret[index] = 0x04;
        } else if (isNotCompanyCard()) {
            ret[index] = 0x05;
        } else {
            if (working) {
                ret[index] = 0x03;
            } else {
                if (isCardConnected()) {
                    ret[index] = 0x01;
                } else {
                    ret[index] = 0x00;
                }
            }
        }

        index++;

        // With a company card record, its 8-byte serial goes to index 5 and the first 16 bytes of
        // its name, in the platform default charset, to index 13; the name must encode to at least
        // 16 bytes. Without a record, a read serial still fills bytes 5 to 12 and the name bytes
        // stay zero.
        if (companycard != null) {
            index += 4;
            System.arraycopy(companycard.getCompanySerialNumber(), 0, ret, index, 8);
            index += 8;
            System.arraycopy(companycard.getCompanyCard().getBytes(), 0, ret, index, 16);
        } else if (cardnumber != null) {
            index += 4;
            System.arraycopy(cardnumber, 0, ret, index, 8);
        }

        return ret;
    }
}
