/*
 * Runs one client session with the server as a loop-driven state machine. Each constructor picks a
 * path: the main connection, a terminal session, a download, a firmware upload, or a check of an
 * existing file. A caller then runs run() on a thread, which loops TachographStateMachine until
 * the state becomes Break. Each step builds a request in the shared send buffer and usually calls
 * SendAnalyzeResp, which sends it through CommProt; AnalyzeResp then reads one frame, decodes
 * source, destination, parameter and sequence, and sets the next state. After ConnectToServer, the
 * server's identification request leads to SendUsernamePassword, and the login reply continues
 * with cstate; a terminal session then reserves its terminal and continues with tstate. Download
 * data arrives as numbered chunks written to a temp file, which is checked, moved to storage and
 * reported. Other threads queue work in wstate, and a terminal session polls it only while
 * Waiting.
 */
package IxteNix;

import java.awt.TrayIcon;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.zip.CRC32;

import org.slf4j.Logger;

import ro.norsazo.model.TachoDownload;

/**
 * TachographRemote Send and receive messages from communication flow.
 *
 */
public class TachographRemote implements Runnable {

    /**
     * Steps of the session loop. TachographStateMachine runs one handler per pass for the current
     * value, and any value its switch does not list falls to the default branch, which sets Break.
     */
    public enum State {
        ConnectToServer, SendUsernamePassword, ConnectToTerminal, SendTerminalIds, TerminalListLoaded, SendCompanyCards, CompanyCardsSent, SendDriverCards,
        ExecuteCompanyCardCommand, UpdateDriverDisplayError, SendSmartCardReaderCount, CompanyCardChange, ReadCurrentTachographDownload, InitializeDownload,
        StartRemoteSession, RemoteCompanyCardReady, CompanyCardToVUDataNoData, CompanyCardToVUData, RemoteDownloadAccessGranted, RemoteAuthenticationSucceeded,
        CloseRemoteAuthentication, RemoteDownloadDataRequest, Authentificated, AuthenticationFailed, RequestTransferExit, DownloadTachographData, DownloadCard1Data,
        DownloadCard2Data, DeleteTachographData, DeleteCard1Data, DeleteCard2Data, FormatFileSystem, DownloadComplete, AbortDownload, StartFWUpload, UploadingFW,
        UploadComplete, CheckOnlineStatus, Restart, GetAPList, SetAPList, KeepAliveConnection, Break, WaitResponse, WaitingDownload, Resend, Waiting, CheckFile,
        ReadParameter, ReadStatus,
    }
    /**
     * Connection to the server, created in ConnectToServer and null until then; Close absorbs the
     * NullPointerException this gives when the session never connected.
     */
    private CommProt com;
    /**
     * Number of terminal records announced in the sequence-0 packet of the terminal list.
     * TerminalIndex counts the Terminal records added to Main.Terminals, and the list is complete
     * when it reaches this count.
     */
    private int TerminalCount;
    private int TerminalIndex;
    /**
     * Terminal this session works for; null on the main connection, which is how most handlers
     * tell the two flows apart. A TERMINAL_CONNECTED notice carrying the same ID replaces it with
     * the instance found by Terminal.getTerminalbyId.
     */
    private Terminal term;
    /**
     * Company-card list size from the sequence-0 packet. CompanyCardIndex counts the 24-byte
     * records parsed, and it also grows when an insert or update of a card succeeds.
     */
    private int CompanyCardCount;
    private int CompanyCardIndex;
    /**
     * Card and command stored by AddCompanyCard and sent by ExecuteCompanyCardCommand. When the
     * server rejects an insert, compcardcommand is switched to update so the same card is sent
     * again on the next pass.
     */
    private CompanyCard compcard;
    private byte compcardcommand;
    /**
     * Driver-card list size from the sequence-0 packet; DriverCardIndex counts the DriverCard
     * records added, and the list counts as loaded when it reaches this count.
     */
    private int DriverCardCount;
    private int DriverCardIndex;
    /**
     * Payload of the last request. SendCommand stores it together with source, dest, param and seq
     * so that the Resend state can repeat the exact request after a timeout, a checksum mismatch
     * or a retryable negative reply.
     */
    private byte[] send;
    /**
     * Payload of the last received frame, with the four header bytes and the trailing checksum
     * byte removed by AnalyzeResp; the handlers read it at fixed offsets, so most of them check
     * its length first.
     */
    private byte[] resp;
    /**
     * Command bytes that a CAN reply asks the client to pass to the company card;
     * ProcessAuthentication copies them here and the CompanyCardToVUData state consumes them.
     */
    private byte[] apdu;
    /**
     * Byte count returned by ReadResponse: -1 on a read error, 0 on a timeout, otherwise the frame
     * length, which AnalyzeResp reduces to the payload length before any handler uses it.
     */
    private int resplength;
    /**
     * Path of the temp file being filled by a download, or of the existing file to parse in the
     * CheckFile flow; CheckTachographFile and CardDownloaded read it after the last chunk has been
     * written.
     */
    private String filename;
    private String datetext;
    /**
     * Temp file that receives download chunks; a new one is opened for each sequence-0 header and
     * closed when the last chunk of that download arrives.
     */
    private FileOutputStream f;
    /**
     * Firmware image opened by the upload constructor; UploadingFW reads it chunk by chunk, and a
     * firmware sequence error repositions it to the chunk the terminal asks for.
     */
    private FileInputStream fi;
    /**
     * fsize is the firmware length in bytes, cfsize the bytes already read into chunks, and fcrc
     * the CRC32 of the whole image, or 0 when the terminal does not take one; the upload ends once
     * cfsize reaches fsize.
     */
    private long fsize;
    private long cfsize;
    private long fcrc;
    /**
     * errorcount counts CAN negative replies and authentication errors, crcerrorcount checksum
     * mismatches and apduerror card APDU errors; each has its own limit, after which the session
     * restarts the terminal or stops.
     */
    private int errorcount;
    private int crcerrorcount;
    private int apduerror;
    /**
     * Length of the download window. The download constructor stores days times 86400, and
     * CheckTachographFile divides it by Globals.ONEDAY to report days; term.setDownloadTimes uses
     * it for automatic downloads.
     */
    private long downloaddays;
    /**
     * Header of the last request sent through SendCommand, kept for Resend. seq also holds the
     * chunk number expected next during a download and the record index during list transfers, so
     * several handlers reset it to 0 before a new exchange.
     */
    private byte source;
    private byte dest;
    private byte param;
    private byte seq;
    /**
     * dsize is the total size from the sequence-0 download header and cdsize the bytes written so
     * far; both feed the percent display and the test for the end of the file.
     */
    private long dsize;
    private long cdsize;
    /**
     * Values from the current download header: downloadtime and downloadstartdate are converted
     * from seconds to milliseconds, downloadeddays is kept as sent, and downloadflag bit 0 must be
     * set or the download is reported as failed.
     */
    private long downloadtime;
    private long downloadstartdate;
    private long downloadeddays;
    private byte downloadflag;
    /**
     * Vehicle identity read from an extended tachograph header, stored as UTF-8 after decoding
     * with the code page byte sent before each field; empty values are filled from the file name
     * parser after the file is moved.
     */
    private byte[] VechicleIdentificationNumber;
    private byte VechicleRegistrationNation;
    private byte[] VechicleRegistrationNumber;
    /**
     * Card holder fields read from an extended driver-card header of at least 108 bytes; they
     * serve log lines, notices and the slot's last card number.
     */
    private String CardNumber;
    private String HolderSurename;
    private String HolderFirstName;
    private byte CardIssuingMemberState;
    /**
     * waitingdownload counts reads in the WaitingDownload state since the last probe;
     * waitingdownloadcount counts the probes so far and sets the number of dots in the waiting
     * message.
     */
    private int waitingdownload;
    private int waitingdownloadcount;
    /**
     * Consecutive empty reads; any received frame resets it. It drives Resend up to
     * Globals.RetryCount and, in the Waiting state, the keep-alive after a keep-alive period's
     * worth of empty reads.
     */
    private int timeout = 0;
    /**
     * Set after a repeated chunk arrives. The first repeat only waits for another frame, and a
     * second repeat in a row makes the session request the chunk again.
     */
    private boolean duplicate = false;
    /**
     * Number of access-point records announced by the terminal, and the index at which the next
     * record is stored in term.AP.
     */
    private int APListCount;
    private int APListIndex;
    /**
     * Card numbers waiting for a display-error update to the server; UpdateDriverCardDisplayError
     * refuses numbers already pending, so each number is queued once until it is sent.
     */
    private Queue<String> UpdateDriverCardDislpayError;
    /**
     * Reader events queued from outside this class; CompanyCardChange sends one of them per pass.
     */
    public Queue<SmartCardReader> CardReaderChange;
    /**
     * Holds parameter values added from SENDING_RDI frames and CAN replies; ReadParameter sends
     * getRDIByte, and the loop advances with next() until NoSuchElementException ends the reading.
     */
    private RDI RDI = new RDI();
    /**
     * Set when CheckSmartCard found the reader locked by another terminal, so the terminal's abort
     * acknowledgement only ends the session instead of updating the card download interval.
     */
    private boolean smartcardbusy = false;
    /**
     * state is the current step. cstate is where the main flow goes after login, and tstate is
     * where a terminal flow goes once the server reports the terminal connected.
     */
    public State state;
    public State cstate;
    public State tstate;
    /**
     * Polled only when a read in the Waiting state times out, one step per empty read. A Break at
     * its head cancels a terminal session on the next read, and AnalyzeResp only peeks, so it
     * stays queued.
     */
    public Queue<State> wstate;
    /**
     * Log target: init takes the terminal's logger, and the main-connection constructor takes
     * Main's.
     */
    public Logger logger;

    /* Connect to server with main flow */
    TachographRemote() {
        // init sets the logger only when a terminal is given, so the main connection assigns
        // Main's logger afterwards.
        init(null);
        logger = Main.getLogger();

        // Overrides the ConnectToTerminal set by init, so after login the main connection loads
        // the terminal list instead of reserving a terminal.
        cstate = State.SendTerminalIds;
    }

    /* Connect to server with terminal flow */
    TachographRemote(Terminal t) {
        // tstate stays null here; the callers shown in AnalyzeResp set it right after
        // construction, for example to WaitingDownload or DownloadCard1Data, before the terminal
        // thread starts.
        init(t);

    }

    /*
     * Connect to server with a manual or global settings triggered download
     * @param t terminal object
     * @param dd days to download
     * @param dds enable or not detailed speed
     */
    TachographRemote(Terminal t, int dd, boolean dds) {
        init(t);

        // Computed in long; for example, dd = 30 gives 30 * 86400 = 2,592,000 seconds.
        downloaddays = (long) dd * (long) 60 * (long) 60 * (long) 24;
        // The detailed-speed choice is stored on the terminal, where RequestFrontDownload and
        // RemoteDownloadDataRequest read it when building their requests.
        t.setDownloaddetailedspeed(dds);
        // After the server connects the terminal, this session starts the download through
        // InitializeDownload.
        tstate = State.InitializeDownload;
    }

    /* Upload RDU firmware */
    TachographRemote(Terminal t, File file) {
        init(t);

        tstate = State.StartFWUpload;
        try {
            fi = new FileInputStream(file.getAbsolutePath());
            fsize = file.length();
            fi.mark((int) fsize);

            // The CRC is computed through a memory map of the file's channel, and mapping does not
            // move the stream's read position, so UploadingFW still starts from the first byte.
            if (term.FWUpdateSendCRC()) {
                fcrc = getCRCFileInputStream(fi);
            } else {
                fcrc = 0;
            }
            t.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(Main.messages.getString("StartingFWUpload"), file.getName()));
        } catch (FileNotFoundException ex) {
            // On a file that cannot be opened, the error is shown through DisplayError and fi
            // stays null.
            DisplayError(ex.getMessage());
        }
    }

    /* Parse existing tachograph download */
    TachographRemote(Terminal t, String filename) {
        init(t);

        this.filename = filename;
        // Uses the configured number of download days in Globals.ONEDAY units; it is needed when
        // the file check decides to download again with a new window.
        downloaddays = Settings.getTachographDownloadDays() * Globals.ONEDAY;
        // After the server connects the terminal, the existing file is parsed, and the session
        // ends unless the check picked another step.
        tstate = State.CheckFile;
    }

    /**
     * Maps the whole file read-only and feeds it byte by byte to CRC32; update(int) uses only the
     * low eight bits, so negative bytes give the same CRC as their unsigned values. Returns 0 when
     * the channel cannot be sized or mapped.
     */
    private long getCRCFileInputStream(FileInputStream inputStream) {
        try {
            FileChannel fileChannel = inputStream.getChannel();

            int len = (int) fileChannel.size();

            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, len);

            CRC32 crc = new CRC32();

            for (int cnt = 0; cnt < len; cnt++) {
                int i = buffer.get(cnt);
                crc.update(i);
            }

            return crc.getValue();
        } catch (IOException ex) {
            logger.error("getCRCFileInputStream : ", ex);
        }
        return 0;
    }

    /**
     * Queue a command for a company card.
     *
     * @param c
     * @param command
     */
    public void AddCompanyCard(CompanyCard c, byte command) {
        // Only the latest card and command are kept; each queued ExecuteCompanyCardCommand uses
        // whatever is stored when it runs, and a terminal session runs it only when the Waiting
        // state polls wstate.
        compcard = c;
        compcardcommand = command;
        wstate.add(State.ExecuteCompanyCardCommand);
    }

    /**
     * Queues the card number and one UpdateDriverDisplayError step unless the number is already
     * pending, so repeated calls before the send produce a single update.
     */
    public void UpdateDriverCardDisplayError(String cardnumber) {
        if (!UpdateDriverCardDislpayError.contains(cardnumber)) {
            UpdateDriverCardDislpayError.add(cardnumber);
            wstate.add(State.UpdateDriverDisplayError);
        }
    }

    /**
     * Check for settings and if roaming download. Cancel download if not
     * downloading.
     *
     * @return
     */
    private boolean CheckRoamingDownload() {
        // Roaming downloads are refused unless settings allow them: the download is delayed with
        // false, the terminal is shown online, a notice is sent and the loop is told to stop.
        // Every caller returns at once on false.
        if (term.isRoaming() && !Settings.isDownloadRoaming()) {
            term.DelayDownload(false);
            SendNotification(Main.messages.getString("CantDownloadTachographInRoaming"));
            term.setTerminalState(Terminal.StateOnline);
            state = State.Break;
            return false;
        }
        return true;
    }

    /**
     * Init default values.
     *
     * @param t terminal
     */
    private void init(Terminal t) {
        if (t != null) {
            term = t;
            logger = t.logger;
        }
        errorcount = 0;
        crcerrorcount = 0;
        apduerror = 0;
        waitingdownloadcount = 0;
        cstate = State.ConnectToTerminal;
        UpdateDriverCardDislpayError = new LinkedList<>();
        wstate = new LinkedList<>();
        CardReaderChange = new LinkedList<>();
    }

    @Override
    public void run() {
        // Runs one session to its end, then closes the connection, releases open files and wakes
        // any thread waiting on this object.
        try {
            // Allows DisplayError to show one tray balloon during this session.
            Main.displayconnectionerror = true;
            TachographStateMachine();
        } catch (Exception ex) {
            logger.error("TachographStateMachine : ", ex);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            logger.error("TachographStateMachine sleep : ", ex);
        }
        Close();
        // a temp file or firmware file left open by a broken session is released
        try {
            if (f != null) f.close();
            if (fi != null) fi.close();
        } catch (IOException ex) {
            logger.error("TachographStateMachine close : ", ex);
        }
        // Object.notify needs this object's monitor, so the wake-up runs inside a block
        // synchronized on it.
        synchronized (this) {
            notify();
        }
    }

    /**
     * Close connection.
     */
    public void Close() {
        // Break is set before closing, so the loop stops and a read that fails because of the
        // close only marks the terminal offline. A session that never connected has com null, and
        // that NullPointerException is ignored.
        try {
            state = State.Break;
            com.Close();
        } catch (CommException ex) {
            DisplayError(ex.getMessage());
        } catch (NullPointerException e) {

        }
    }

    /**
     * Handle disconnection from server.
     */
    public void Disconnected() {
        // Reports the lost connection to Main and stops this loop.
        Main.ConnectionError(true);
        state = State.Break;
    }

    /* Main communication flow state machine */
    public void TachographStateMachine() {
        // Each pass runs the handler for the current state, which usually sends a request and
        // reads a reply that sets the next state. The loop stops on Break unless the terminal
        // still has deletions pending, in which case the Break branch routes to the delete steps.
        state = State.ConnectToServer;
        do {
            switch (state) {
                case ConnectToServer:
                    ConnectToServer();
                    break;
                case SendUsernamePassword:
                    SendUsernamePassword();
                    break;
                case ConnectToTerminal:
                    ConnectToTerminal();
                    break;
                case SendTerminalIds:
                    SendTerminalIds();
                    break;
                case TerminalListLoaded:
                    TerminalListLoaded();
                    break;
                case SendCompanyCards:
                    SendCompanyCards();
                    break;
                case CompanyCardsSent:
                    CompanyCardsSent();
                    break;
                case SendDriverCards:
                    SendDriverCards();
                    break;
                case ExecuteCompanyCardCommand:
                    ExecuteCompanyCardCommand();
                    break;
                case UpdateDriverDisplayError:
                    UpdateDriverDisplayError();
                    break;
                case SendSmartCardReaderCount:
                    SendSmartCardReaderCount();
                    break;
                case CompanyCardChange:
                    CompanyCardChange();
                    break;
                case ReadCurrentTachographDownload:
                    ReadCurrentTachographDownload();
                    break;
                case InitializeDownload:
                    // A front-download terminal gets the front download request when its firmware
                    // supports it; otherwise the CAN remote authentication starts with
                    // SendTesterPresent.
                    if (term != null && term.isFrontdownload()) {
                        if (term.FrontDownloadAvailable()) {
                            RequestFrontDownload();
                        } else {
                            // The terminal needs front download but its firmware is too old: the
                            // request and its flags are cleared and the session ends.
                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("ToOldFW"));
                            ClearDownload(term);
                            state = State.Break;
                        }
                    } else {
                        SendTesterPresent();
                    }
                    break;
                case StartRemoteSession:
                    StartRemoteSession();
                    break;
                case RemoteCompanyCardReady:
                    RemoteCompanyCardReady();
                    break;
                // Both states answer the terminal with sub-function 3: the no-data form sends only
                // the header, while the other first passes apdu to the card and forwards the
                // card's answer.
                case CompanyCardToVUDataNoData:
                    CompanyCardToVUData();
                    break;
                case CompanyCardToVUData:
                    CompanyCardToVUData(apdu);
                    break;
                case CloseRemoteAuthentication:
                    CloseRemoteAuthentication();
                    break;
                case RemoteDownloadDataRequest:
                    RemoteDownloadDataRequest();
                    break;
                case Authentificated:
                    Authentificated();
                    break;
                case AuthenticationFailed:
                    AuthenticationFailed();
                    break;
                case RequestTransferExit:
                    RequestTransferExit();
                    break;
                case DownloadTachographData:
                    ReadData();
                    break;
                case DownloadCard1Data:
                    ReadCardData(1);
                    break;
                case DownloadCard2Data:
                    ReadCardData(2);
                    break;
                case DownloadComplete:
                    DownloadComplete();
                    break;
                case AbortDownload:
                    AbortDownload();
                    break;
                case DeleteTachographData:
                    // When the terminal can format its file system, any delete request becomes one
                    // format, whose confirmation clears all delete flags.
                    if (term.FormatAvailable()) {
                        state = State.FormatFileSystem;
                    } else {
                        DeleteTachographData();
                    }
                    break;
                case DeleteCard1Data:
                    if (term.FormatAvailable()) {
                        state = State.FormatFileSystem;
                    } else {
                        DeleteCardData(1);
                    }
                    break;
                case DeleteCard2Data:
                    if (term.FormatAvailable()) {
                        state = State.FormatFileSystem;
                    } else {
                        DeleteCardData(2);
                    }
                    break;
                case FormatFileSystem:
                    FormatFileSystem();
                    break;
                case StartFWUpload:
                    StartFWUpload();
                    break;
                case UploadingFW:
                    UploadingFW();
                    break;
                case UploadComplete:
                    UploadComplete();
                    break;
                case Restart:
                    Restart();
                    break;
                case CheckOnlineStatus:
                    CheckOnlineStatus();
                    break;
                case GetAPList:
                    GetAPList();
                    break;
                case SetAPList:
                    SetAPList();
                    break;
                case KeepAliveConnection:
                    KeepAliveConnection();
                    break;
                case Resend:
                    // Repeats the stored header and payload; a closed socket instead ends the
                    // session with the terminal offline.
                    if (com.isConnected()) {
                        SendAnalyzeResp(send, source, dest, param, seq, Globals.ResponseTimeout);
                    } else {
                        state = State.Break;
                        term.setTerminalState(Terminal.StateOffline);
                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SocketClosed"));
                    }
                    break;
                case WaitResponse:
                    logger.info(Main.messages.getString("WaitResponse"));
                    AnalyzeResp(Globals.ResponseTimeout);
                    break;
                case ReadStatus:
                    // After a short pause, asks the terminal once for its download status and then
                    // ends; ProcessStatus skips its recovery logic because state is still
                    // ReadStatus while the reply is read.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        logger.error("ReadStatus sleep : ", ex);
                    }
                    CheckDownloadStatus();
                    state = State.Break;
                    break;
                case WaitingDownload:
                    // Counted before reading, so a timeout in AnalyzeResp sees a nonzero counter
                    // and keeps waiting instead of declaring the terminal offline.
                    waitingdownload++;
                    logger.info(Main.messages.getString("WaitDownload"));
                    AnalyzeResp(Globals.ResponseTimeout);
                    // Only when the reply left the state unchanged: terminals that report a
                    // download status are asked for it every round, and others are probed only
                    // after a keep-alive period's worth of reads.
                    if (state == State.WaitingDownload) {
                        if (term.DownloadStatusAvailable()) {
                            CheckDownloadStatus();
                            waitingdownload = 0;
                            waitingdownloadcount++;
                        } else if (waitingdownload >= (Settings.getKeepAliveTime() / (Globals.ResponseTimeout / 1000))) {
                            waitingdownload = 0;
                            waitingdownloadcount++;
                            // Rounds allowed: the waiting time divided by the keep-alive in
                            // minutes. While fewer probes have been made, the terminal is asked
                            // for its online status, and an empty answer to that probe ends the
                            // session offline because waitingdownload was just reset to 0; after
                            // that many rounds the download starts again.
                            if (Globals.CheckTerminalsDownloadingWaitingTime / (Settings.getKeepAliveTime() / 60) > waitingdownloadcount) {
                                CheckOnlineStatus();
                            } else {
                                waitingdownloadcount = 0;
                                state = State.InitializeDownload;

                            }
                        }
                    }
                    break;
                case Waiting:
                    // Reads with the longer main timeout; empty reads raise timeout and let one
                    // queued wstate step run, and after a keep-alive period's worth of empty reads
                    // a keep-alive is sent.
                    AnalyzeResp(Globals.MainWaitTimeout);
                    if (timeout >= (Settings.getKeepAliveTime() / (Globals.MainWaitTimeout / 1000))) {
                        timeout = 0;
                        state = State.KeepAliveConnection;
                    }
                    break;
                case CheckFile: {
                    // CheckTachographFile returns true when it already chose the next step; if the
                    // state is unchanged, the session ends here.
                    CheckTachographFile(filename);
                    if (state == State.CheckFile) {
                        state = State.Break;
                    }
                    break;
                }
                case ReadParameter:
                    ReadParameter();
                    try {
                        // Advances to the next parameter; when none remain, the collected values
                        // are shown and the session ends.
                        RDI.next();
                    } catch (NoSuchElementException ex) {
                        RDI.viewMap();
                        state = State.Break;
                    }
                    break;
                case Break:
                    // A Break is final only once no delete is pending or the terminal went
                    // offline; otherwise the next delete step runs, tachograph data first, then
                    // slot 1, then slot 2.
                    if (term.getTerminalState() != Terminal.StateOffline) {
                        if (term.isDeletetachograph()) {
                            state = State.DeleteTachographData;
                        } else if (term.isDeletecard1()) {
                            state = State.DeleteCard1Data;
                        } else if (term.isDeletecard2()) {
                            state = State.DeleteCard2Data;
                        }
                    } else {
                        // An offline terminal cannot delete, so its pending deletes are dropped,
                        // which lets the loop condition end the loop.
                        term.clearDeleteDownload();
                    }
                    break;
                default:
                    state = State.Break;
                    break;
            }
        } while (state != State.Break || (term != null && (term.isDeletetachograph() || term.isDeletecard1() || term.isDeletecard2())));
        // Frees the smart-card lock held for this terminal and stamps the check time; if the
        // terminal is not offline and the card is free, its download is delayed with true.
        if (term != null) {
            Main.sc.clearWorking(term.getID());
            term.setTerminalLastChecked();
            if (term.getTerminalState() != Terminal.StateOffline) {
                if (Main.sc.isFree()) {
                    term.DelayDownload(true);
                }
            }
        }
    }

    /**
     * Connect to server. If the server can't be reached close thread.
     */
    private void ConnectToServer() {
        // Connects to the terminal's own server when both its address and port are set, else to
        // the configured server. The first frame expected is the server's identification request,
        // which moves the state to SendUsernamePassword.
        try {
            if (term != null && term.getServertaddress().length() > 0 && term.getServerport() > 0) {
                com = new CommProt(term.getServertaddress(), term.getServerport(), this.logger);
            } else {
                com = new CommProt(Settings.getServerName(), Settings.getServerPort(), this.logger);
            }
            // Builds one log line with the terminal's flags and the three flow states, recording
            // how this session was started.
            String info = "";
            if (term != null) {
                info += "Terminal State: 0x" + Globals.getHexString(term.getTerminalState());
                info += " isManualdownload: " + term.isManualdownload();
                info += " isWebinitializeddownload: " + term.isWebinitializeddownload();
                info += " isCompanydownload: " + term.isCompanydownload();
                info += " isDontupdatedownloaddate: " + term.isDontupdatedownloaddate();
                info += " isDownloaddetailedspeed: " + term.isDownloaddetailedspeed();
                info += " isDownloadeventsandfaults: " + term.isDownloadeventsandfaults();
                info += " isDownloadtechnicaldata: " + term.isDownloadtechnicaldata();
                info += " isFrontdownload: " + term.isFrontdownload();
                info += " getDownloadTachograph: " + term.getDownloadTachograph();
                info += " getTachographLastDownloadedFormatString: " + term.getTachographLastDownloadedFormatString();
                info += " getTachographNextDownloadDateFormatString: " + term.getTachographNextDownloadDateFormatString();
                info += " getDownloadCard1: " + term.getDownloadCard1();
                info += " getDownloadCard2: " + term.getDownloadCard2();
                info += " getCardLastDownloadDateFormatString: " + term.getCardLastDownloadDateFormatString();
                info += " getCardNextDownloadDateFormatString: " + term.getCardNextDownloadDateFormatString();
                info += " SendingDriverCardChange: " + term.SendingDriverCardChange();
                info += " getCarddownloadinterval: " + term.getCarddownloadinterval();
                info += " isDeletetachograph: " + term.isDeletetachograph();
                info += " isDeletecard1: " + term.isDeletecard1();
                info += " isDeletecard2: " + term.isDeletecard2();
                info += " isIgnition: " + term.isIgnition();
                info += " isRoaming: " + term.isRoaming();

            }
            if (tstate != null) {
                info += " tstate: " + tstate.toString();
            }
            if (cstate != null) {
                info += " cstate: " + cstate.toString();
            }
            if (wstate != null) {
                info += " wstate: " + wstate.toString();
            }
            if (info.length() > 0) {
                logger.info(info);
            }
            // Gives resp a buffer before the first read.
            resp = new byte[30];
            AnalyzeResp(Globals.ResponseTimeout);
        } catch (CommException ex) {
            logger.error(ex.getMessage());
            String server;
            // Only a failure to reach the configured server reports the main connection lost
            // through Disconnected; a terminal-specific server only has its error shown.
            if (term != null && term.getServertaddress().length() > 0 && term.getServerport() > 0) {
                server = term.getServertaddress() + ":" + term.getServerport();
            } else {
                server = Settings.getServerName() + ":" + Settings.getServerPort();
                Disconnected();
            }
            DisplayError(Main.messages.getString("CantConnectToServer") + ": " + server);
            state = State.Break;
        }
    }

    /**
     * Send username and password to server.
     */
    private void SendUsernamePassword() {
        // An empty password, for example after a login error cleared it, makes the settings reload
        // before the login is built.
        if(Settings.getPassword().isEmpty()){
            Settings.Load();
        }
        // Layout: username, 0, password, 0, client version, 0, one status byte, the tachograph and
        // card download intervals as 4 bytes each, then 1 for the main connection or 0 for a
        // terminal session.
        byte[] username = Settings.getUsername().getBytes(StandardCharsets.UTF_8);
        byte[] password = Settings.getPassword().getBytes(StandardCharsets.UTF_8);
        byte[] version = Main.GetVersionStr().getBytes(StandardCharsets.UTF_8);
        byte main = (term == null) ? (byte) 0x01 : (byte) 0x00;
        int index = 0;
        // Size example: username 4, password 6 and version 5 bytes give 15 + 3 terminators + 1
        // status byte + 8 interval bytes + 1 flag byte = 28 bytes.
        send = new byte[username.length + password.length + version.length + 3 * 1 + 1 + 8 + 1];
        System.arraycopy(username, 0, send, index, username.length);
        index += username.length;
        send[index++] = 0;
        System.arraycopy(password, 0, send, index, password.length);
        index += password.length;
        send[index++] = 0;
        System.arraycopy(version, 0, send, index, version.length);
        index += version.length;
        send[index++] = 0;
        send[index] = 0;
        // Status bit 0 reports a card reader present and bit 1 a card inserted; both together give
        // 3.
        if (Main.sc.isReaderConnected()) {
            send[index] |= 1 << 0;
        }
        if (Main.sc.isCardConnected()) {
            send[index] |= 1 << 1;
        }
        index++;
        Globals.WriteLongToArray(Settings.getTachographDownloadDaysInterval(), send, index);
        index += 4;
        Globals.WriteLongToArray(Settings.getCardDownloadDaysInterval(), send, index);
        index += 4;
        send[index] = main;
        // Sent with sequence 0; the server answers CONNECTED_TO_SERVER, a login error or a
        // user-not-active notice, all handled in AnalyzeResp.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CONNECTING, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * Ask server to reserve terminal for thread.
     */
    private void ConnectToTerminal() {
        // The payload is just the terminal ID; the reply CONNECTED_TO_TERMINAL moves to tstate,
        // while busy, not-connected, denied or unknown-terminal replies end the session.
        send = term.getIDBytes();
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CONNECT_TO_TERMINAL, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * Request the terminal list from the server.
     */
    private void SendTerminalIds() {
        // Only the first request carries the company serial number and sets the tray to the
        // loading image; the reply streams terminal records, which the Waiting state reads without
        // further requests.
        if (seq == 0 && Settings.getCompanySerialNumber() != null) {
            Main.LoadingTerminals = true;
            Main.trayIcon.setImage(Main.ClientTerminalList);
            Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingTerminalsTrayIconTitle"));
            send = new byte[8];
            // The fresh 8-byte array is replaced by the array from settings, and that is what is
            // sent.
            send = Settings.getCompanySerialNumber();
        } else {
            send = new byte[0];
        }
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_TERMINAL_IDS, seq, Globals.ResponseTimeout);
    }

    /**
     * Tells Main that the terminal and driver lists are loaded, then moves on to report the
     * smart-card readers.
     */
    private void TerminalListLoaded() {
        Main.DataLoaded();
        state = State.SendSmartCardReaderCount;
    }

    /**
     * Request the company card list from the server.
     */
    private void SendCompanyCards() {
        // The tray image changes only on the first request of the list.
        if (seq == 0) {
            Main.trayIcon.setImage(Main.ClientCompanyList);
            Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingCompanyCardsTrayIconTitle"));
        }
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_COMPANY_CARDS, seq, Globals.ResponseTimeout);
    }

    /**
     * Without a connected card, the readers are scanned and a reader-count report is queued on the
     * main connection, to run when that connection next polls wstate; then the terminal list is
     * requested again with seq 0.
     */
    private void CompanyCardsSent() {
        if (!Main.sc.isCardConnected()) {
            Main.trayIcon.setImage(Main.ClientSmartCardList);
            Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("ReadingSmartcards"));
            Main.sc.InitSmartCard(true);
            Main.MainConnection.wstate.add(State.SendSmartCardReaderCount);
        }
        seq = 0;
        state = State.SendTerminalIds;
    }

    /**
     * Load driver cards from server.
     */
    private void SendDriverCards() {
        // The tray changes only at seq 0; the count and records come back as SENDING_DRIVER_CARDS
        // frames, and when all have arrived the state moves to TerminalListLoaded.
        if (seq == 0) {
            Main.trayIcon.setImage(Main.ClientDriverCardList);
            Main.trayIcon.setToolTip(Main.GetName() + Main.messages.getString("LoadingDriverCardsTrayIconTitle"));
        }
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_DRIVER_CARDS, seq, Globals.ResponseTimeout);
    }

    /**
     * Add / delete / update company cards.
     */
    private void ExecuteCompanyCardCommand() {
        // Layout: the command byte, the 8-byte company serial at offset 1 and the 16-byte card
        // number at offset 9; shorter sources leave zero bytes, and longer ones make arraycopy
        // throw.
        send = new byte[1 + 8 + 16];
        send[0] = compcardcommand;
        byte[] temp = compcard.getCompanySerialNumber();
        System.arraycopy(temp, 0, send, 1, temp.length);
        temp = compcard.getCompanyCard().getBytes();
        System.arraycopy(temp, 0, send, 9, temp.length);
        // The reply RESPONSE_COMPANY_CARD_COMMAND reports success or error in resp[0], handled in
        // AnalyzeResp.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_EXECUTE_COMPANY_CARD_COMMAND, seq, Globals.ResponseTimeout);
    }

    /**
     * Update driver card display error.
     */
    private void UpdateDriverDisplayError() {
        // The step is queued only together with a number, so poll finds one here; the card must be
        // known to DriverCard, since its display-error flag is read below.
        String cardnumber = UpdateDriverCardDislpayError.poll();
        // The card number in the platform default charset, followed by one flag byte: 1 when the
        // card shows a display error, else 0.
        byte[] temp = cardnumber.getBytes();
        int index = 0;
        int len = temp.length;
        send = new byte[len + 1];
        System.arraycopy(temp, 0, send, index, temp.length);
        index += temp.length;
        if (DriverCard.getDriverCardbyCardNumber(cardnumber).isDisplayError()) {
            send[index] = 1;
        } else {
            send[index] = 0;
        }
        // Sent without waiting for a reply; the step repeats until the queue is empty and then
        // returns to Waiting.
        SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DISPLAY_ERROR, seq);
        if (UpdateDriverCardDislpayError.isEmpty()) {
            state = State.Waiting;
        } else {
            state = State.UpdateDriverDisplayError;
        }
    }

    /**
     * Send the count of readers connected to the computer and which cards if
     * any are connected.
     */
    private void SendSmartCardReaderCount() {
        // Sequence 0 carries the reader values; if a card is inserted, a second frame with
        // sequence 1 carries the card change. No reply is awaited, and seq is reset before
        // Waiting.
        send = Main.sc.getSmartCardValues();
        seq = 0;
        SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, seq);
        seq++;
        if (Main.sc.isCardConnected()) {
            send = Main.sc.getSmartCardChange();
            SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, seq);
        }
        seq = 0;
        state = State.Waiting;
    }

    /**
     * Send what reader / card was connected / disconnected.
     */
    private void CompanyCardChange() {
        // Sends one queued reader change per pass with sequence 1 and stays in this step until the
        // queue is empty.
        if (!CardReaderChange.isEmpty()) {
            SmartCardReader reader = CardReaderChange.poll();
            send = reader.getSmartCardChange();
            SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_COMPANY_CARD_CHANGE, (byte) 1);
        }
        seq = 0;
        if (CardReaderChange.isEmpty()) {
            state = State.Waiting;
        }
    }

    /**
     * Read the current tachograph download.
     */
    private void ReadCurrentTachographDownload() {
        // Sequence 0 asks for the header of the download already stored on the terminal;
        // AnalyzeResp compares its date with the last download to decide whether to fetch it or
        // start a new one.
        seq = 0;
        ReadData();
    }

    /**
     * Check whether the smartcard is locked by another terminal.
     *
     * @return true if smartcard busy
     */
    private boolean CheckSmartCard() {
        // Busy means the card is working and locked to a different terminal ID; a null lock ID
        // counts as different unless this terminal's ID is also null. The download then aborts,
        // and the abort reply ends the session because smartcardbusy is set.
        if (Main.sc.isWorking() && (Main.sc.getLockedTerminalId() == null ? term.getID() != null : !Main.sc.getLockedTerminalId().equals(term.getID()))) {
            SendNotification(Main.messages.getString("SmartCardReaderBusy"));
            smartcardbusy = true;
            term.setTerminalState(Terminal.StateOnline);
            state = State.AbortDownload;
            return true;
        }
        return false;
    }

    /**
     * Tester present.
     */
    private void SendTesterPresent() {
        if (!CheckRoamingDownload()) {
            return;
        }
        if (CheckSmartCard()) {
            return;
        }
        term.setTerminalState(Terminal.StateAutentificating);
        send = new byte[2];
        // Fixed two-byte CAN request; a reply whose first byte is 126 and second is 0 moves to
        // StartRemoteSession, and any other second byte fails the authentication.
        send[0] = (byte) 0x3E;
        send[1] = 0;
        SendNotification(Main.messages.getString("InitializeRemoteSession"));
        SendAnalyzeResp(send);
    }

    /**
     * Start remote session.
     */
    private void StartRemoteSession() {
        if (!CheckRoamingDownload()) {
            return;
        }
        if (CheckSmartCard()) {
            return;
        }
        term.setTerminalState(Terminal.StateAutentificating);
        send = new byte[2];
        // Fixed two-byte request; a CAN reply of 80 followed by 126 moves to
        // RemoteCompanyCardReady.
        send[0] = (byte) 0x10;
        send[1] = (byte) 0x7E;
        SendAnalyzeResp(send);
    }

    /**
     * Front bluetooth download send required parameters.
     */
    private void RequestFrontDownload() {
        if (!CheckRoamingDownload()) {
            return;
        }
        // Card slot 2 is cleared before the flag byte is built.
        term.clearDownloadCard2();
        send = new byte[13];
        // Automatic downloads get their window from downloaddays; company and web downloads keep
        // the window already set on the terminal.
        if (!term.isCompanydownload() && !term.isWebinitializeddownload()) {
            term.setDownloadTimes(downloaddays);
        }
        // Layout: the terminal's current time, the window start and the window end as 4 bytes
        // each, then one flag byte at index 12.
        Globals.WriteLongToArray(term.getCurrenttime(), send, 0);
        Globals.WriteLongToArray(term.getDownloadfrom(), send, 4);
        Globals.WriteLongToArray(term.getDownloadto(), send, 8);
        // Bits 1, 2 and 4 select tachograph, card 1 and card 2, and bit 16 detailed speed;
        // terminals that can skip technical data also take bits 32 and 64, set when events or
        // technical data are not wanted. Example: tachograph, card 1 and speed, without events,
        // give 1 + 2 + 16 + 32 = 51.
        if (term.CanDisableTechnicalDataDownload()) {
            send[12] = (byte) ((term.getDownloadTachograph() ? 1 : 0)
                    | (term.getDownloadCard1() ? 2 : 0)
                    | (term.getDownloadCard2() ? 4 : 0)
                    | (term.isDownloaddetailedspeed() ? 16 : 0)
                    | (term.isDownloadeventsandfaults() ? 0 : 32)
                    | (term.isDownloadtechnicaldata() ? 0 : 64));
        } else {
            send[12] = (byte) ((term.getDownloadTachograph() ? 1 : 0)
                    | (term.getDownloadCard1() ? 2 : 0)
                    | (term.getDownloadCard2() ? 4 : 0)
                    | (term.isDownloaddetailedspeed() ? 16 : 0));
        }
        seq = 0;
        // No reply is awaited; once sent, the session waits in WaitingDownload for the terminal to
        // report the data.
        if (SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_AUTHENTIFICATED, seq)) {
            if (term.getDownloadTachograph() && (term.getDownloadCard1() || term.getDownloadCard2())) {
                SendSuccess(Main.messages.getString("RequestDownloadAll"));
            } else if (term.getDownloadTachograph()) {
                SendSuccess(Main.messages.getString("RequestDownloadTachograph"));
            } else if (term.getDownloadCard1() || term.getDownloadCard2()) {
                SendSuccess(Main.messages.getString("RequestDownloadDriverCard"));
            }
            term.setTerminalState(Terminal.StateDownloading);
            state = State.WaitingDownload;
        }
    }

    /* Create CAN header */
    private void CreateHeader(int b) {
        // Fills the five header bytes. Callers size send first and put their payload from index 5,
        // and b is the sub-function: 1 with the ATR, 3 for card data, 7 for the download request
        // and 9 to close.
        send[0] = (byte) 49;
        send[1] = (byte) 1;
        send[2] = (byte) 1;
        send[3] = (byte) -128;
        send[4] = (byte) b;
    }

    /**
     * Check if smartcard accepts remote authentication, authenticate with it.
     */
    private void RemoteCompanyCardReady() {
        // The card check, lock and reconnect run inside one block synchronized on this session
        // object.
        synchronized (this) {
            logger.info("synchronized started");
            if (!Main.sc.isCardConnected()) {
                // Connects the card for this terminal when none is connected; if that fails, the
                // remote authentication is closed instead of continuing.
                boolean connected = Main.sc.InitSmartCard(true, term);
                CompanyCard.setCompanyCardConnected(connected);
                if (!connected) {
                    state = State.CloseRemoteAuthentication;
                    return;
                }
            }
            if (CheckSmartCard()) {
                return;
            }
            // Claims the reader for this terminal; Authentificated and the end of the loop release
            // it with clearWorking.
            Main.sc.setWorking(term.getID());
            Main.sc.RecconnectCard();
            logger.info("synchronized ended");
        }
        // The payload is the card's ATR, placed after the header with sub-function 1.
        byte[] atrb = Main.sc.getATRBytes();
        send = new byte[5 + atrb.length];
        System.arraycopy(atrb, 0, send, 5, atrb.length);
        CreateHeader(1);
        SendNotification(Main.messages.getString("StartRemoteSession"));
        SendAnalyzeResp(send);
    }

    /**
     * Tell terminal he can send data to the tachograph.
     */
    private void CompanyCardToVUData() {
        send = new byte[5];
        CreateHeader(3);
        SendAnalyzeResp(send);
    }

    /**
     * Send and receive smartcard data.
     *
     * @param apdu
     */
    private void CompanyCardToVUData(byte[] apdu) {
        // Passes the command to the card and forwards its answer after a sub-function 3 header; no
        // answer ends the session with a disconnecting error.
        byte[] rapdu = Main.sc.getCommandResponseBytes(apdu, logger);
        if (rapdu == null) {
            state = State.Break;
            SendError(Main.messages.getString("SmartCardError"), 1);
            return;
        }
        logger.info("CARD : {}", Globals.getHexString(rapdu));
        if (rapdu.length == 2) {
            // A two-byte answer 6A 82, logged as file not found, closes and reconnects the card,
            // and the answer is still forwarded.
            if ((rapdu[0] == (byte) 0x6A) && (rapdu[1] == (byte) 0x82)) {
                logger.error(Main.messages.getString("FileNotFound"));
                Main.sc.Close();
                Main.sc.RecconnectCard();
            }
        }
        send = new byte[5 + rapdu.length];
        System.arraycopy(rapdu, 0, send, 5, rapdu.length);
        CreateHeader(3);
        SendAnalyzeResp(send);
    }

    /**
     * Remote CAN download send required parameters.
     */
    private void RemoteDownloadDataRequest() {
        // The size is computed first: 5 header bytes, 14 for the tachograph block, 2 per optional
        // block and 3 per card slot. Example: tachograph with events only, plus card 1, gives 5 +
        // 14 + 2 + 3 = 24 bytes.
        int i = 5;
        if (term.getDownloadTachograph()) {
            i += 14;
            if (term.isDownloaddetailedspeed()) {
                i += 2;
            }
            if (term.isDownloadeventsandfaults()) {
                i += 2;
            }
            if (term.isDownloadtechnicaldata()) {
                i += 2;
            }
        }
        if (term.getDownloadCard1()) {
            i += 3;
        }
        if (term.getDownloadCard2()) {
            i += 3;
        }
        send = new byte[i];
        CreateHeader(7);
        i = 5;
        // Automatic downloads derive the window here; company and web downloads keep theirs.
        if (!term.isCompanydownload() && !term.isWebinitializeddownload()) {
            term.setDownloadTimes(downloaddays);
        }
        if (term.getDownloadTachograph()) {
            // Tachograph block: five fixed bytes, the window start as 4 bytes, one marker byte and
            // the window end as 4 bytes, then two bytes for each optional block requested.
            send[i++] = 1;
            send[i++] = 0;
            send[i++] = 2;
            send[i++] = 10;
            send[i++] = 2;
            Globals.WriteLongToArray(term.getDownloadfrom(), send, i);
            i += 4;
            send[i++] = 3;
            Globals.WriteLongToArray(term.getDownloadto(), send, i);
            i += 4;
            if (term.isDownloadeventsandfaults()) {
                send[i++] = 3;
                send[i++] = 0;
            }
            if (term.isDownloaddetailedspeed()) {
                send[i++] = 4;
                send[i++] = 0;
            }
            if (term.isDownloadtechnicaldata()) {
                send[i++] = 5;
                send[i++] = 0;
            }
        }
        // Each card slot adds three bytes, the last one being the slot number.
        if (term.getDownloadCard1()) {
            send[i++] = 6;
            send[i++] = 1;
            send[i++] = 1;
        }
        if (term.getDownloadCard2()) {
            send[i++] = 6;
            send[i++] = 1;
            send[i++] = 2;
        }
        SendAnalyzeResp(send);
    }

    /**
     * Authentication succeeded, request the download from the terminal.
     */
    public void Authentificated() {
        // Authentication is done, so the card reader is released for other terminals before the
        // download request is sent.
        Main.sc.clearWorking(term.getID());
        int i = 0;
        send = new byte[12];
        // Payload: terminal time, window start and window end, 4 bytes each; sent with the same
        // parameter as the front download request, and no reply is awaited.
        Globals.WriteLongToArray(term.getCurrenttime(), send, i);
        i += 4;
        Globals.WriteLongToArray(term.getDownloadfrom(), send, i);
        i += 4;
        Globals.WriteLongToArray(term.getDownloadto(), send, i);
        i += 4;
        seq = 0;
        String type;
        if (!SendCommand(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_AUTHENTIFICATED, seq)) {
            return;
        }
        // Labels the download by how it was started: company before web, then manual, then
        // automatic.
        if (term.isCompanydownload()) {
            type = Main.messages.getString("CompanyDownload");
        } else if (term.isWebinitializeddownload()) {
            type = Main.messages.getString("WebDownload");
        } else if (term.isManualdownload()) {
            type = Main.messages.getString("Manual");
        } else {
            type = Main.messages.getString("Automatic");
        }
        if (term.getDownloadTachograph() && term.getDownloadCard1() && term.getDownloadCard2()) {
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadAll"), type)
                    + Main.messages.getString("SettingsWindow.DownloadNrDays")
                    + Long.toString((term.getDownloadto() - term.getDownloadfrom()) / Globals.ONEDAY));
        } else if (term.getDownloadTachograph()) {
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadTachograph"), type)
                    + Main.messages.getString("SettingsWindow.DownloadNrDays")
                    + Long.toString((term.getDownloadto() - term.getDownloadfrom()) / Globals.ONEDAY));
        } else if (term.getDownloadCard1() || term.getDownloadCard2()) {
            SendSuccess(Globals.Stringformat(Main.messages.getString("AuthenticatedStartingDownloadDriverCards"), type));
        }
        term.setTerminalState(Terminal.StateDownloading);
        state = State.WaitingDownload;
    }

    /**
     * Tells the terminal about the failure only when it is not offline and supports the notice;
     * then clears the request and reads the status once before ending.
     */
    private void AuthenticationFailed() {
        if (term.getTerminalState() != Terminal.StateOffline) {
            if (term.SendDownloadFailed()) {
                SendCommand(new byte[0], CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED, seq);
            }
        }
        term.clearDownload();
        state = State.ReadStatus;
    }

    /**
     * Request transfer exit from the tachograph.
     */
    private void RequestTransferExit() {
        send = new byte[2];
        // Fixed two-byte CAN request; a reply starting with 119 ends the session.
        send[0] = (byte) 55;
        send[1] = 0;
        SendAnalyzeResp(send);
    }

    /**
     * Close remote authentication.
     */
    private void CloseRemoteAuthentication() {
        // Header-only frame with sub-function 9, which closes the remote authentication.
        send = new byte[5];
        CreateHeader(9);
        SendAnalyzeResp(send);
    }

    /**
     * Download tachograph data.
     */
    private void ReadData() {
        if (!CheckRoamingDownload()) {
            return;
        }
        // Empty payload; seq 0 asks for the download header, and later values ask for numbered
        // chunks.
        send = new byte[0];
        term.setTerminalState(Terminal.StateSending);
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_DOWNLOAD, CommProt.PROTOCOL_PARAM_SEND_TACHOGRAPH_DATA, seq, Globals.ResponseTimeout);
    }

    /**
     * Download driver cards data.
     *
     * @param card
     */
    private void ReadCardData(int card) {
        if (!CheckRoamingDownload()) {
            return;
        }
        send = new byte[0];
        term.setTerminalState(Terminal.StateSending);
        // param is stored so that the no-data reply handler can tell which slot was asked.
        if (card == 1) {
            param = CommProt.PROTOCOL_PARAM_SEND_CARD1_DATA;
            SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_CARD1, param, seq, Globals.ResponseTimeout);
        } else {
            param = CommProt.PROTOCOL_PARAM_SEND_CARD2_DATA;
            SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_CARD2, param, seq, Globals.ResponseTimeout);
        }
    }

    /**
     * Send download complete to RDU.
     */
    private void DownloadComplete() {
        // Tells the terminal the transfer is over, with sequence 0.
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_DOWNLOAD_COMPLETE, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * The terminal answers SEND_DOWNLOAD_ABORTED, which updates the driver-card interval unless
     * the abort came from a busy card reader.
     */
    private void AbortDownload() {
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_ABORT_SEND_DOWNLOAD, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * Delete tachograph data.
     */
    private void DeleteTachographData() {
        // The flag is checked again because the Break branch can enter this step for any pending
        // delete.
        if (term.isDeletetachograph()) {
            send = new byte[0];
            SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_ERASE_TACHOGRAPH_DOWNLOAD, seq, Globals.ResponseTimeout);
        } else {
            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TachographDataEraseNotSet"));
        }
    }

    /**
     * Delete driver card data.
     *
     * @param card
     */
    private void DeleteCardData(int card) {
        // Erases card 1 or 2 data; each erase confirmation chains to the next pending delete.
        send = new byte[0];
        if (card == 1) {
            if (term.isDeletecard1()) {
                param = CommProt.PROTOCOL_PARAM_ERASE_CARD_1_DOWNLOAD;
                SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, param, seq, Globals.ResponseTimeout);
            } else {
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("Card1DataEraseNotSet"));
            }
        } else // try to delete card 2
        {
            if (term.isDeletecard2()) {
                param = CommProt.PROTOCOL_PARAM_ERASE_CARD_2_DOWNLOAD;
                SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, param, seq, Globals.ResponseTimeout);
            } else {
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("Card2DataEraseNotSet"));
            }
        }
    }

    /**
     * Format filesystem.
     */
    private void FormatFileSystem() {
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_FORMAT_FILES_SYSTEM, seq, Globals.ResponseTimeout);
    }

    /**
     * Send firmware to RDU.
     */
    private void StartFWUpload() {
        // Announces the upload: the file size, plus the CRC32 when the terminal takes one, as
        // 4-byte values.
        if (term.FWUpdateSendCRC()) {
            send = new byte[8];
            int index = 0;
            Globals.WriteLongToArray(fsize, send, index);
            index += 4;
            Globals.WriteLongToArray(fcrc, send, index);
        } else {
            send = new byte[4];
            int index = 0;
            Globals.WriteLongToArray(fsize, send, index);
        }
        seq = 0;
        cfsize = 0;
        // Set before sending so that the reply handlers see UploadingFW; the terminal's SEND_FW
        // reply then asks for chunk 1.
        state = State.UploadingFW;
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_FW, CommProt.PROTOCOL_PARAM_SENDING_FW, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * Send the next firmware package to RDU.
     */
    private void UploadingFW() {
        try {
            // Chunks hold at most 255 bytes, sized from available(); a 600-byte file goes as 255,
            // 255 and 90.
            if (fi.available() > 255) {
                send = new byte[255];
            } else {
                send = new byte[fi.available()];
            }
            fi.read(send);
            // cfsize counts bytes read, so after the last chunk it equals fsize and the next
            // acknowledgement moves to UploadComplete.
            cfsize += send.length;
            SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_FW, CommProt.PROTOCOL_PARAM_SENDING_FW, seq, Globals.ResponseTimeout);
        } catch (IOException ex) {
            DisplayError(ex.getMessage());
        }
    }

    /**
     * Complete firmware sending.
     */
    private void UploadComplete() {
        send = new byte[0];
        seq = 0;
        // Break is set first, so the reply read during the long 100-second wait is the last frame
        // the session handles.
        state = State.Break;
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_FW, CommProt.PROTOCOL_PARAM_FW_SENT, (byte) 0, 100000);
    }

    /**
     * Request online status from the terminal.
     */
    private void CheckOnlineStatus() {
        send = new byte[0];
        // An unanswered or failed check marks the terminal offline.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_CHECK_ONLINE_STATUS, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * Asks the terminal for its download status; ProcessStatus parses the SEND_DOWNLOAD_STATUS
     * reply.
     */
    private void CheckDownloadStatus() {
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_CHECK_DOWNLOAD_STATUS, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * Restart terminal.
     */
    private void Restart() {
        send = new byte[0];
        // Break is set first, so the session ends after the restart reply.
        state = State.Break;
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_RESTART_TERMINAL, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * Request the access point list from the terminal.
     */
    private void GetAPList() {
        send = new byte[0];
        // The reply streams the terminal's access-point list one record per request, and
        // AnalyzeResp stores the records in term.AP.
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_GET_WIFI_AP_LIST, seq, Globals.ResponseTimeout);
    }

    /**
     * Send access point list to RDU.
     */
    private void SetAPList() {
        // Without a loaded list there is nothing to send.
        if (term.AP == null) {
            state = State.Break;
            return;
        }
        // Sequence 0 sends the use-open flag and the record count cast to a byte; sequence n sends
        // record n - 1. The terminal asks for each record with RECEIVE_WIFI_AP_LIST.
        if (seq == 0) {
            send = new byte[2];
            if (APListData.isUseopen()) {
                send[0] = (byte) 0x01;
            } else {
                send[0] = (byte) 0x00;
            }
            send[1] = (byte) term.AP.size();
        } else {
            send = term.AP.get(seq - 1).getDataByte();
        }
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_SET_WIFI_AP_LIST, seq, Globals.ResponseTimeout);
    }

    /**
     * Send keep alive command to server.
     */
    private void KeepAliveConnection() {
        send = new byte[0];
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_CHECK_CONNECTION_STATUS, seq, Globals.ResponseTimeout);
        // Returns to Waiting only if the reply did not already pick another step.
        if (state == State.KeepAliveConnection) {
            state = State.Waiting;
        }
    }

    /**
     * CAN frames go out with the smart-card source, the CAN destination and zero param and
     * sequence.
     */
    private void SendAnalyzeResp(byte[] send) {
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_SMARTCARD, CommProt.PROTOCOL_DEST_CAN, (byte) 0, (byte) 0, Globals.ResponseTimeout);
    }

    /**
     * A failed send skips the read, because SendCommand has already chosen the follow-up state.
     */
    private void SendAnalyzeResp(byte[] send, byte s, byte d, byte p, byte sq, int wait) {
        if (SendCommand(send, s, d, p, sq)) {
            AnalyzeResp(wait);
        }
    }

    /**
     * Sends one frame and returns false on a CommException, after setting the state that fits the
     * failure.
     */
    private boolean SendCommand(byte[] send, byte s, byte d, byte p, byte sq) {
        try {
            // Frames with param -11 or -12 leave the stored header unchanged, so a later Resend
            // still repeats the previous request.
            if (p != -11 && p != -12) {
                source = s;
                dest = d;
                param = p;
                seq = sq;
                this.send = send;
            }
            // Returns the frame checksum, used only in the log line.
            byte crc = com.SendCommand(send, s, d, p, sq);
            // the login request carries the password, its data is not logged
            boolean logindata = d == 1 && p == 2;
            logger.info("Send Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC: {}",
                    Globals.getHexString(s), Globals.getHexString(d), Globals.getHexString(p), Globals.getHexString(sq), Integer.toString(send.length),
                    send.length > 0 && !logindata ? " Data : " + Globals.getHexString(send) : "", Globals.getHexString(crc));
            return true;
        } catch (CommException ex) {
            // The main connection reports a lost connection. A failing online check or a closed
            // socket marks the terminal offline and ends; other errors mark it offline and try an
            // online check, whose own failure then ends the session through the second branch.
            if (term == null) {
                Disconnected();
            } else if (state == State.CheckOnlineStatus) {
                term.setTerminalState(Terminal.StateOffline);
                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                state = State.Break;
            } else if (ex.getMessage().equals("Write Error : Connection Closed")) {
                term.setTerminalState(Terminal.StateOffline);
                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                state = State.Break;
            } else {
                term.setStatusMsg(Terminal.MessageType.Error, ex.getMessage());
                term.setTerminalState(Terminal.StateOffline);
                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                // try to send check online status message to confirm if it is connection error.
                state = State.CheckOnlineStatus;
            }
            return false;
        }
    }

    /**
     * Reads one frame, decodes its header, verifies the checksum and sets the next state; server
     * notices about other terminals are handled and followed by another read with the time left.
     */
    private void AnalyzeResp(int wait) {
        byte[] response = new byte[1024];
        long runtime = System.currentTimeMillis();
        resplength = com.ReadResponse(response, wait);
        // The elapsed time is subtracted so that nested reads after a notice use only the
        // remainder; a 5000 ms wait with 1200 ms spent leaves 3800 ms.
        wait -= (int) (System.currentTimeMillis() - runtime);
        // A Break at the head of wstate cancels the terminal session and clears its download
        // request.
        if (term != null && wstate.peek() == State.Break) {
            term.setTerminalState(Terminal.StateOnline);
            state = State.Break;
            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("CommandCanceld"));
            ClearDownload(term);
            return;
        }
        switch (resplength) {
            case -1: {
                // A read error during a running step ends it: the main connection reports the
                // loss, and a terminal session goes offline with a disconnecting error. After a
                // Break it only marks the terminal offline.
                if (state != State.Break) {
                    if (term == null) {
                        logger.error("Disconnected, reconnecting.");
                        Disconnected();
                    } else {
                        SendError(Main.messages.getString("TerminalNotResponding"), 1);
                        term.setTerminalState(Terminal.StateOffline);
                        state = State.Break;
                    }
                } else if (term != null) {
                    term.setTerminalState(Terminal.StateOffline);
                }
                return;
            }
            case 0: {
                switch (state) {
                    case WaitingDownload:
                        // An empty read with waitingdownload at 0 comes from the probe made after
                        // the counter was reset; while rounds remain, that silence falls through
                        // to the offline handling below. Other empty reads in this state return
                        // and keep waiting.
                        if (waitingdownload == 0 && Globals.CheckTerminalsDownloadingWaitingTime / (Settings.getKeepAliveTime() / 60) > waitingdownloadcount) {
                            break;
                        }
                        return;
                    // No answer during the login phase: a terminal session ends offline, and the
                    // main connection reports the loss.
                    case ConnectToServer:
                        DisplayError(Main.messages.getString("NoResponseFromServer"));
                        if (term != null) {
                            term.setTerminalState(Terminal.StateOffline);
                            state = State.Break;
                            return;
                        }
                        Disconnected();
                        return;
                    case CheckOnlineStatus:
                        // I didn't get the response from the terminal, so its offline
                        {
                            break;
                        }
                    // Timeouts in Waiting are normal: each raises timeout and lets one queued step
                    // run with seq reset.
                    case Waiting:
                        timeout++;
                        if (wstate != null && !wstate.isEmpty()) {
                            state = wstate.poll();
                            seq = 0;
                        }
                        return;
                    // Other steps resend the request until more than Globals.RetryCount timeouts
                    // in a row, then give up.
                    default:
                        timeout++;
                        if (timeout > Globals.RetryCount) {
                            if (term != null) {
                                SendError(Main.messages.getString("TerminalNotResponding"), 1);
                                term.setTerminalState(Terminal.StateOffline);
                                state = State.Break;
                            } else {
                                DisplayError(Main.messages.getString("NoResponseFromServer"));
                                Disconnected();
                            }
                            state = State.Break;
                            return;
                        } else {
                            state = State.Resend;
                        }
                        return;
                }
                // Reached for an unanswered online check or probe: the terminal is offline, and
                // one absent for more than five days has an error sent to the server.
                term.setTerminalState(Terminal.StateOffline);
                if (term.getTerminalLastOnline() == 0L) {
                    term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalWasNeverOnline"));
                } else {
                    long offline = Globals.getDayDifference(term.getTerminalLastOnline());
                    if (offline > 5) {
                        SendError(Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"), Long.toString(offline)));
                    } else {
                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                    }
                }
                state = State.Break;
                return;
            }
            default: {
                // Any frame shows the server is reachable, so an offline tray icon is switched
                // back.
                if (Main.trayIcon.getImage().equals(Main.ClientOffline)) {
                    Main.trayIcon.setImage(Main.ClientOnline);
                    Main.trayIcon.setToolTip(Main.GetTitle());
                }
                timeout = 0;
                // Header: the first byte's high nibble is the source and its low nibble the
                // destination, then param and sequence; byte 3 is not read, and the payload starts
                // at index 4.
                byte rsource = (byte) ((response[0] & 0xf0) >> 4);
                byte rdest = (byte) (response[0] & 0x0f);
                byte rparam = (byte) (response[1] & 0xff);
                byte rseq = (byte) (response[2] & 0xff);
                // Four header bytes and one checksum byte are removed; a 10-byte frame gives a
                // 5-byte payload at indexes 4 to 8 and its checksum at 9.
                if (resplength >= 5) {
                    resplength -= 5;
                }
                resp = new byte[resplength];
                System.arraycopy(response, 4, resp, 0, resplength);
                logger.info("Receive Source : {} Dest : {} Parameter : {} Seq : {} Length : {}{} CRC : {}",
                        Globals.getHexString(rsource), Globals.getHexString(rdest),
                        Globals.getHexString(rparam), Globals.getHexString(rseq), Integer.toString(resp.length),
                        (resp.length > 0) ? " Data : " + Globals.getHexString(resp, 0, resp.length) : "",
                        Globals.getHexString(response[resplength + 4]));
                // The checksum is the XOR of every byte before it; for example bytes 0x12, 0x05,
                // 0x00, 0x00 give 0x17.
                byte ccrc = 0;
                for (int i = 0; i < resplength + 4; i++) {
                    ccrc = (byte) (ccrc ^ response[i]);
                }
                // check checksum
                if (ccrc != response[resplength + 4]) {
                    crcerrorcount++;
                    logger.error("CRC ERROR : Calculated : {} Package received : {}", Globals.getHexString(ccrc), Globals.getHexString(response, resplength + 5));
                    try {
                        // Drains what is left of the bad frame before deciding what to do.
                        com.Read(response, 10, 255); // read leftover data on frame
                        logger.error("Dummy bytes left : {}", Globals.getHexString(response, 255));
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        // No more data
                        logger.error(null, ex);
                    }
                    // A terminal session requests the frame again while fewer than 30 mismatches
                    // have been counted, and the 30th sets Break and resets the counter; the main
                    // connection only logs the mismatch and still processes the frame.
                    if (term != null) {
                        if (crcerrorcount < 30) {
                            state = State.Resend;
                            return;
                        } else {
                            crcerrorcount = 0;
                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TooManyCRCErrors"));
                            state = State.Break; // crc fail again and again
                        }
                    }
                }
                switch (rparam) {
                    // Checked before the source dispatch: a disconnect notice ends the session at
                    // once.
                    case CommProt.PROTOCOL_PARAM_DISCONNECTED: {
                        if (term != null) {
                            SendError(Main.messages.getString("TerminalDisconnected"), 1);
                        }
                        state = State.Break;
                        return;
                    }
                    // Too many connections sets Break, and the frame then still goes through the
                    // dispatch below.
                    case CommProt.PROTOCOL_PARAM_TO_MANY_CONNECTIONS: {
                        DisplayError(Main.messages.getString("CantConnectToServerTooManyConnections"));
                        if (term != null) {
                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("CantConnectToServerTooManyConnections"));
                        } else {
                            Disconnected();
                        }
                        state = State.Break;
                    }
                    break;
                    default:
                        break;
                }
                // Dispatch by source, then by destination, then by param.
                switch (rsource) {
                    case CommProt.PROTOCOL_SOURCE_SERVER: {
                        switch (rdest) {
                            case CommProt.PROTOCOL_DEST_IDENT: {
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_IDENTIFICATION:
                                        // The server's identification request starts the login.
                                        state = State.SendUsernamePassword;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case CommProt.PROTOCOL_DEST_CLIENT: {
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SENDING_DRIVER_CARDS: {
                                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                                        DataInputStream in = new DataInputStream(stream);
                                        try {
                                            // Sequence 0 carries the count as a big-endian int,
                                            // and each later frame carries one card record. A
                                            // count of 0 or less ends the list without clearing
                                            // Main.DriverCards.
                                            if (rseq == 0) {
                                                DriverCardCount = in.readInt();
                                                DriverCardIndex = 0;
                                                if (DriverCardCount <= 0) {
                                                    state = State.TerminalListLoaded;
                                                    break;
                                                }
                                                Main.DriverCards.clear();
                                                DriverCard.setCardCount(0);
                                            } else {
                                                Main.DriverCards.add(new DriverCard(in));
                                                DriverCardIndex++;
                                                if (DriverCardIndex >= DriverCardCount) {
                                                    state = State.TerminalListLoaded;
                                                    break;
                                                }
                                            }
                                            // Waits for the next record; the Waiting state sends
                                            // nothing, so the server streams the list unasked.
                                            state = State.Waiting;
                                        } catch (IOException ex) {
                                            DisplayError(ex.getMessage());
                                        }
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_RESPONSE:
                                    case CommProt.PROTOCOL_PARAM_LOG_MESSAGE_WRITTEN:
                                        break;
                                    case CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION_RESPONSE:
                                        if (resp.length > 0) {
                                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEND_COMMAND_TO_CLIENT: {
                                        // Commands relayed for other terminals are handled only on
                                        // the main connection; they start with the 17-byte
                                        // terminal ID, with a subcommand byte at index 17.
                                        if (resp.length >= 18 && term == null) {
                                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                            if (terminal != null) {
                                                switch (resp[17]) {
                                                    case CommProt.PROTOCOL_PARAM_DRIVER_CARD_INSERTED:
                                                        CardInsertedRemoved(terminal, true);
                                                        break;
                                                    case CommProt.PROTOCOL_PARAM_DRIVER_CARD_REMOVED:
                                                        CardInsertedRemoved(terminal, false);
                                                        break;
                                                    case CommProt.PROTOCOL_INITIALIZE_DRIVER_CARD_DOWNLOAD:
                                                        // A front-download terminal without a live thread
                                                        // gets a new session waiting for the download;
                                                        // otherwise the card download is made due now and a
                                                        // CAN error state is reset to online so it can be
                                                        // tried.
                                                        terminal.setManualdownload(true);
                                                        if (terminal.isFrontdownload()) {
                                                            if (terminal.Socket == null || !terminal.TerminalThread.isAlive()) {
                                                                terminal.Socket = new TachographRemote(terminal);
                                                                terminal.Socket.tstate = State.WaitingDownload;
                                                                terminal.setTerminalState(Terminal.StateDownloading);
                                                                Main.StartTerminalThread(terminal);
                                                            }
                                                        } else {
                                                            terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                                            if (terminal.getTerminalState() == Terminal.StateCANError) {
                                                                terminal.setTerminalState(Terminal.StateOnline);
                                                            }
                                                        }
                                                        SendNotification(Main.messages.getString("DriverInitializedDriverCardDownload"), terminal);
                                                        break;
                                                    case CommProt.PROTOCOL_INITIALIZE_TACHOGRAPH_DOWNLOAD:
                                                        terminal.setManualdownload(true);
                                                        if (terminal.isFrontdownload()) {
                                                            if (terminal.Socket == null || !terminal.TerminalThread.isAlive()) {
                                                                terminal.Socket = new TachographRemote(terminal);
                                                                terminal.Socket.tstate = State.WaitingDownload;
                                                                terminal.setTerminalState(Terminal.StateDownloading);
                                                                Main.StartTerminalThread(terminal);
                                                            }
                                                        } else {
                                                            terminal.setTachographNextDownloadDate(System.currentTimeMillis());
                                                            terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                                            if (terminal.getTerminalState() == Terminal.StateCANError) {
                                                                terminal.setTerminalState(Terminal.StateOnline);
                                                            }
                                                        }
                                                        SendNotification(Main.messages.getString("DriverInitializedAllDownload"), terminal);
                                                        break;
                                                    case CommProt.PROTOCOL_WEB_INITIALIZED_DOWNLOAD: {
                                                        // Needs 27 bytes: the ID (17), the subcommand, a
                                                        // flag byte at 18 and two 4-byte big-endian times at
                                                        // 19 and 23.
                                                        if (resp.length < 27) {
                                                            break;
                                                        }
                                                        terminal.setWebinitializeddownload(true);
                                                        terminal.setManualdownload(true);
                                                        // Flag bits: 1 both card slots, 2 tachograph, 4
                                                        // events, 8 detailed speed, 16 technical data, 32
                                                        // update the download date (clear means keep it).
                                                        // Example: 0x2E selects tachograph, events, speed
                                                        // and a date update, without cards.
                                                        if ((resp[18] & 0x01) == 0x01) {
                                                            terminal.setDownloadCard1();
                                                            terminal.setDownloadCard2();
                                                            terminal.setCardNextDownloadDate(System.currentTimeMillis());
                                                        } else {
                                                            terminal.clearDownloadCard1();
                                                            terminal.clearDownloadCard2();
                                                        }
                                                        if ((resp[18] & 0x02) == 0x02) {
                                                            terminal.setDownloadTachograph();
                                                            terminal.setTachographNextDownloadDate(System.currentTimeMillis());
                                                        } else {
                                                            terminal.clearDownloadTachograph();
                                                        }
                                                        if (terminal.getTerminalState() == Terminal.StateCANError) {
                                                            terminal.setTerminalState(Terminal.StateOnline);
                                                        }
                                                        terminal.setDownloadeventsandfaults((resp[18] & 0x04) == 0x04);
                                                        terminal.setDownloaddetailedspeed((resp[18] & 0x08) == 0x08);
                                                        terminal.setDownloadtechnicaldata((resp[18] & 0x10) == 0x10);
                                                        terminal.setDontupdatedownloaddate((resp[18] & 0x20) != 0x20);
                                                        // Window times are in seconds; the log line
                                                        // multiplies them by 1000 to format them.
                                                        terminal.setDownloadfrom(Globals.ReadLongFromArrayBE(resp, 19));
                                                        terminal.setDownloadto(Globals.ReadLongFromArrayBE(resp, 23));
                                                        String info = "Web initialized download received:";
                                                        info += " card download: " + terminal.getDownloadCard1();
                                                        info += " tachograph: " + terminal.getDownloadTachograph();
                                                        if (terminal.getDownloadTachograph()) {
                                                            info += " isDownloadeventsandfaults: " + terminal.isDownloadeventsandfaults();
                                                            info += " isDownloaddetailedspeed: " + terminal.isDownloaddetailedspeed();
                                                            info += " isDownloadtechnicaldata: " + terminal.isDownloadtechnicaldata();
                                                            info += " isDontupdatedownloaddate: " + terminal.isDontupdatedownloaddate();
                                                            info += " getDownloadfrom: " + Globals.getFormatedDay(terminal.getDownloadfrom() * 1000L, true);
                                                            info += " getDownloadto: " + Globals.getFormatedDay(terminal.getDownloadto() * 1000L, true);
                                                        }
                                                        SendNotification(info, terminal);
                                                        break;
                                                    }
                                                    case CommProt.PROTOCOL_PARAM_DOWNLOADED:
                                                        // Needs 19 bytes, and is ignored while the
                                                        // terminal's thread is still running a session.
                                                        if (resp.length < 19) {
                                                            break;
                                                        }
                                                        if (terminal.TerminalThread != null && terminal.TerminalThread.isAlive()) {
                                                            terminal.logger.warn("Downloaded command received but terminal thread is alive.");
                                                            break;
                                                        }
                                                        // Bits 1, 2 and 4 mark tachograph, card 1 and card 2
                                                        // data ready, and each one marks the download
                                                        // manual.
                                                        if ((resp[18] & 0x01) == 0x01) {
                                                            terminal.setDownloadTachograph();
                                                            terminal.setManualdownload(true);
                                                        }
                                                        if ((resp[18] & 0x02) == 0x02) {
                                                            terminal.setDownloadCard1();
                                                            terminal.setManualdownload(true);
                                                        }
                                                        if ((resp[18] & 0x04) == 0x04) {
                                                            terminal.setDownloadCard2();
                                                            terminal.setManualdownload(true);
                                                        }
                                                        // Tachograph data starts a session that first reads
                                                        // the stored download header; card data alone starts
                                                        // one at DownloadCard1Data with the terminal shown
                                                        // sending.
                                                        if (terminal.getDownloadTachograph()) {
                                                            terminal.Socket = new TachographRemote(terminal, Settings.getTachographDownloadDays(), Settings.isDownloadDetailedSpeed());
                                                            terminal.Socket.tstate = State.ReadCurrentTachographDownload;
                                                        } else if (terminal.getDownloadCard1() || terminal.getDownloadCard2()) {
                                                            terminal.Socket = new TachographRemote(terminal);
                                                            terminal.Socket.tstate = State.DownloadCard1Data;
                                                            terminal.setTerminalState(Terminal.StateSending);
                                                        } else {
                                                            terminal.logger.warn("Downloaded command received but nothing was downloaded.");
                                                            SendWarning(Main.messages.getString("NoDataToDownload"), terminal);
                                                            break;
                                                        }
                                                        Main.StartTerminalThread(terminal);
                                                        break;
                                                    case CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED:
                                                        // The failure clears the request and reschedules the
                                                        // tachograph download.
                                                        terminal.clearLastMessage();
                                                        SendError(Main.messages.getString("DownloadFailed"), terminal);
                                                        ClearDownload(terminal);
                                                        terminal.setTachographNextDownloadDate();
                                                        break;
                                                    case CommProt.PROTOCOL_PARAM_ONLINE:
                                                        // Needs 20 bytes: byte 18 holds the state in its low
                                                        // 7 bits and roaming in bit 0x80, and byte 19 bit
                                                        // 0x08 the ignition. Ignition changes are announced
                                                        // once per change.
                                                        if (resp.length >= 20) {
                                                            if ((byte) (resp[18] & 0x7f) == 1 && terminal.getTerminalState() != Terminal.StateOnline) {
                                                                terminal.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                                            }
                                                            if ((resp[18] & 0x80) == 0x80) {
                                                                terminal.setRoaming(true);
                                                            } else {
                                                                terminal.setRoaming(false);
                                                            }
                                                            if ((resp[19] & 0x08) == 0x08) {
                                                                if (!terminal.isIgnition()) {
                                                                    SendNotification(Main.messages.getString("IgnitionTurnedOn"), terminal);
                                                                }
                                                                terminal.setIgnition(true);
                                                            } else {
                                                                if (terminal.isIgnition()) {
                                                                    SendWarning(Main.messages.getString("IgnitionTurnedOff"), terminal);
                                                                }
                                                                terminal.setIgnition(false);
                                                            }
                                                            // State 64 sends a CAN error only when the terminal
                                                            // is not already in the CAN error state.
                                                            if ((byte) (resp[18] & 0x7f) == 64 && terminal.getTerminalState() != Terminal.StateCANError) {
                                                                SendError(Main.messages.getString("NoResponseReceivedFromCAN"), terminal);
                                                            }
                                                            terminal.setTerminalState((byte) (resp[18] & 0x7f));
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        // A relayed command is not the awaited reply, so the read
                                        // goes on with the time left.
                                        AnalyzeResp(wait);
                                    }
                                    break;
                                    case CommProt.PROTOCOL_PARAM_CONNECTED_TO_SERVER:
                                        // Login accepted: continue with cstate. resp[0] is the
                                        // user mode and resp[1] the server version; versions above
                                        // 3 trigger the update check, and bytes 2 to 5, when
                                        // present, hold the user ID as a big-endian int.
                                        seq = 0;
                                        state = cstate;
                                        if (resp.length > 1) {
                                            Main.UserMode = resp[0];
                                            Main.ServerVersion = resp[1];
                                            if (Main.ServerVersion > 3) {
                                                DisplayError(Main.messages.getString("ClientToOld"));
                                                Main.CheckUpdate(null, false);
                                            }
                                            if (resp.length >= 6) {
                                                ByteArrayInputStream stream = new ByteArrayInputStream(resp, 2, resp.length - 2);
                                                DataInputStream in = new DataInputStream(stream);
                                                try {
                                                    Main.UserId = in.readInt();
                                                } catch (IOException ex) {
                                                    logger.error(null, ex);
                                                }
                                            }
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_LOGIN_ERROR:
                                        DisplayError(Globals.Stringformat(Main.messages.getString("LoginErrorDescripton"), Settings.getEmail()));
                                        // The stored password is cleared, so the next login
                                        // reloads the settings first.
                                        Settings.setPassword("");
                                        Main.loginError();
                                        if (term != null) {}
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_NOT_CONNECTED_TO_TERMINAL:
                                        if (term != null) {
                                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TerminalNotConnected"));
                                            term.setTerminalState(Terminal.StateOffline);
                                        }
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_USER_NOT_ACTIVE:
                                        DisplayError(Main.messages.getString("UserNotActive"));
                                        Main.loginError();
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SENDING_TERMINAL_IDS: {
                                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                                        DataInputStream in = new DataInputStream(stream);
                                        try {
                                            // Same scheme as the driver list: the count at
                                            // sequence 0 clears Main.Terminals, then one Terminal
                                            // per later frame. An empty or finished list moves on
                                            // to the driver cards with seq 0.
                                            if (rseq == 0) {
                                                TerminalCount = in.readInt();
                                                TerminalIndex = 0;
                                                Main.Terminals.clear();
                                                if (TerminalCount == 0) {
                                                    seq = 0;
                                                    state = State.SendDriverCards;
                                                    break;
                                                }
                                            } else {
                                                Main.Terminals.add(new Terminal(in));
                                                TerminalIndex++;
                                                if (TerminalIndex >= TerminalCount) {
                                                    seq = 0;
                                                    state = State.SendDriverCards;
                                                    break;
                                                }
                                            }
                                            state = State.Waiting;
                                        } catch (IOException ex) {
                                            DisplayError(ex.getMessage());
                                        }
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_CONNECTED:
                                        // Needs the 17-byte ID; then byte 17 is the state, byte 18
                                        // holds the type in its low nibble, roaming in 0x10 and
                                        // front download in 0x20, and bytes 19 to 22 the firmware
                                        // as big-endian.
                                        if (resp.length >= 17) {
                                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                            if (terminal != null) {
                                                terminal.setIgnition(true);
                                                if (resp.length >= 18) {
                                                    terminal.setTerminalState(resp[17]);
                                                } else {
                                                    terminal.setTerminalState(Terminal.StateOnline);
                                                }
                                                if (resp.length >= 19) {
                                                    terminal.setType((byte) (resp[18] & 0x0F));
                                                    if ((resp[18] & 0x10) == 0x10) {
                                                        terminal.setRoaming(true);
                                                    } else {
                                                        terminal.setRoaming(false);
                                                    }
                                                    if ((resp[18] & 0x20) == 0x20) {
                                                        terminal.setFrontdownload(true);
                                                    } else {
                                                        terminal.setFrontdownload(false);
                                                    }
                                                }
                                                if (resp.length >= 23) {
                                                    terminal.setFw(Globals.ReadLongFromArrayBE(resp, 19));
                                                }
                                                terminal.setTerminalLastonline();
                                                terminal.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));
                                                // If the notice is about this session's terminal,
                                                // term is switched to the list instance.
                                                if (term != null && term.getID().compareTo(terminal.getID()) == 0) {
                                                    term = terminal;
                                                }
                                            }
                                        }
                                        // A notice, not the awaited reply, so reading goes on.
                                        AnalyzeResp(wait);
                                        break;
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_DISCONNECTED:
                                        if (resp.length >= 17) {
                                            Terminal terminal = Terminal.getTerminalbyId(new String(resp, 0, 17));
                                            if (term == null) {
                                                if (terminal != null) {
                                                    if (terminal.TerminalThread != null && !terminal.TerminalThread.isAlive()) {
                                                        // Only a terminal not heard from for over 2 seconds
                                                        // is set offline; for the main connection its thread
                                                        // must exist and be finished, and in a terminal
                                                        // session it must be this session's terminal, which
                                                        // also ends the session.
                                                        if (terminal.getTerminalLastOnline() < (System.currentTimeMillis() - 2000)) {
                                                            // Reset terminal state if last command was more then 2 seconds ago
                                                            terminal.setTerminalState(Terminal.StateOffline);
                                                            terminal.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                                        }
                                                    }
                                                }
                                            } else if (terminal != null && terminal.getTerminalLastOnline() < (System.currentTimeMillis() - 2000) && term.getID().equals(terminal.getID())) {
                                                // Reset terminal state if last command was more then 2 seconds ago
                                                terminal.setTerminalState(Terminal.StateOffline);
                                                terminal.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                                state = State.Break;
                                                break;
                                            }
                                        }
                                        AnalyzeResp(wait);
                                        break;
                                    case CommProt.PROTOCOL_PARAM_CONNECTED_TO_TERMINAL:
                                        // The terminal is reserved: continue with the step chosen
                                        // by the constructor or the caller.
                                        state = tstate;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_NOT_CONNECTED:
                                        term.setTerminalState(Terminal.StateOffline);
                                        // The same offline report as an unanswered probe, except
                                        // that more than five days offline only sets the status
                                        // and sends nothing to the server.
                                        if (term.getTerminalLastOnline() == 0L) {
                                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalWasNeverOnline"));
                                        } else {
                                            long offline = Globals.getDayDifference(term.getTerminalLastOnline());
                                            if (offline > 5) {
                                                term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("TerminalOfflineForMoreDays"), Long.toString(offline)));
                                            } else {
                                                term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalOffline"));
                                            }
                                        }
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_ACCESS_DENEID:
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("AccessDeniedToTerminal"));
                                        term.setTerminalState(Terminal.StateOffline);
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_NOT_IN_DATABASE:
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TerminalNotInDatabase"));
                                        term.setTerminalState(Terminal.StateOffline);
                                        state = State.Break;
                                        break;
                                    // Another client holds the terminal: the download is delayed
                                    // and deletes dropped, and an automatic request is cleared
                                    // while a manual one is kept.
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_BUSY:
                                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("TerminalConnectedToAnotherClient"));
                                        term.setTerminalState(Terminal.StateOnline);
                                        term.clearDeleteDownload();
                                        term.DelayDownload(true);
                                        if (!term.isManualdownload()) {
                                            term.clearDownload();
                                        }
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_RESPONSE_TACHOGRAPH_DOWNLOAD:
                                        if (resp.length > 0) {
                                            term.setStatusMsg(Terminal.MessageType.Error, new String(resp));
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_CONNECTION_OK:
                                        // The keep-alive was answered; back to waiting.
                                        state = State.Waiting;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SENDING_COMPANY_CARDS: {
                                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                                        DataInputStream in = new DataInputStream(stream);
                                        try {
                                            // Count at sequence 0; later frames pack as many
                                            // 24-byte records (8-byte serial, 16-byte number) as
                                            // they hold, read until the stream is empty. A count
                                            // of 0 or less ends the list without clearing it.
                                            if (rseq == 0) {
                                                CompanyCardCount = in.readInt();
                                                CompanyCardIndex = 0;
                                                if (CompanyCardCount <= 0) {
                                                    state = State.CompanyCardsSent;
                                                    break;
                                                }
                                                Main.CompanyCards.clear();
                                            } else {
                                                byte[] serial = new byte[8];
                                                byte[] cardnumber = new byte[16];
                                                while (in.available() > 0) {
                                                    in.read(serial, 0, 8);
                                                    in.read(cardnumber, 0, 16);
                                                    Main.CompanyCards.add(new CompanyCard(serial, new String(cardnumber)));
                                                    CompanyCardIndex++;
                                                }
                                                if (CompanyCardIndex >= CompanyCardCount) {
                                                    state = State.CompanyCardsSent;
                                                    break;
                                                }
                                            }
                                            state = State.Waiting;
                                        } catch (IOException ex) {
                                            DisplayError(ex.getMessage());
                                        }
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_RESPONSE_COMPANY_CARD_COMMAND:
                                        if (resp.length == 0) {
                                            state = State.Waiting;
                                            break;
                                        }
                                        // resp[0] bit 0x80 marks an error, and the low nibble
                                        // names the command it answers.
                                        if ((resp[0] & 0x80) == 0x80) {
                                            switch (resp[0] & 0x0f) {
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_INSERT:
                                                    // A rejected insert is retried as an update:
                                                    // returning keeps the state
                                                    // ExecuteCompanyCardCommand, so the next pass sends
                                                    // the same card with the update command.
                                                    compcardcommand = CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE;
                                                    return;
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE:
                                                    DisplayError(Main.messages.getString("CompanyCardUpdateError"));
                                                    break;
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_DELETE:
                                                    DisplayError(Main.messages.getString("CompanyCardDeleteError"));
                                                    break;
                                                default:
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("CompanyCardErrorResponse"), new String(resp, 1, resp.length - 1)));
                                                    break;
                                            }
                                        } else {
                                            switch (resp[0] & 0x0f) {
                                                // A stored card is added to the list and saved as
                                                // the company card in settings.
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_INSERT:
                                                    Main.trayIcon.displayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardInsertedIntoDatabase"), TrayIcon.MessageType.INFO);
                                                    Main.CompanyCards.add(compcard);
                                                    CompanyCardIndex++;
                                                    Settings.setCompanyCard(compcard.getCompanySerialNumber(), compcard.getCompanyCard());
                                                    Settings.Save();
                                                    break;
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_UPDATE:
                                                    Main.trayIcon.displayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardDataUpdated"), TrayIcon.MessageType.INFO);
                                                    // An update adds the card to the list only if the
                                                    // map does not know its serial yet.
                                                    if (!CompanyCard.map.containsKey(compcard.getCompanySerialNumberString())) {
                                                        Main.CompanyCards.add(compcard);
                                                        CompanyCardIndex++;
                                                    }
                                                    Settings.setCompanyCard(compcard.getCompanySerialNumber(), compcard.getCompanyCard());
                                                    Settings.Save();
                                                    break;
                                                case CommProt.PROTOCOL_COMPANY_CARD_COMMAND_DELETE:
                                                    Main.trayIcon.displayMessage(Main.GetTitle(), Main.messages.getString("CompanyCardDeleted"), TrayIcon.MessageType.INFO);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        state = State.Waiting;
                                        break;
                                    default:
                                        logger.error("Unrecognized command.");
                                        break;
                                }
                            }
                            break;
                            default:
                                logger.error("Unrecognized command.");
                                break;
                        }
                    }
                    break;
                    case CommProt.PROTOCOL_SOURCE_TERMINAL: {
                        switch (rdest) {
                            case CommProt.PROTOCOL_DEST_SERVER:
                                // A frame from the terminal to the server is an online check;
                                // outside a download wait, the next step reads the reply that
                                // follows.
                                term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("OnlineCheck"));
                                if (state != State.WaitingDownload) {
                                    state = State.WaitResponse;
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_CLIENT:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SENDING_WIFI_AP_LIST: {
                                        ByteArrayInputStream stream = new ByteArrayInputStream(resp);
                                        DataInputStream in = new DataInputStream(stream);
                                        try {
                                            // Sequence 0: byte 0 is the use-open flag (1 means
                                            // yes) and byte 1 the record count; later frames each
                                            // carry one record. An empty list ends the session at
                                            // once.
                                            if (rseq == 0) {
                                                APListCount = in.readByte();
                                                boolean useopen = APListCount == 1;
                                                APListData.setUseopen(useopen);
                                                APListCount = in.readByte();
                                                APListIndex = 0;
                                                APListData.setCount(0);
                                                APListData.setLoaded(false);
                                                term.AP = new ArrayList<>();
                                                if (APListCount == 0) {
                                                    state = State.Break;
                                                    break;
                                                }
                                            } else {
                                                term.AP.add(APListIndex++, new APListData(term, in));
                                                if (APListIndex >= APListCount) {
                                                    APListData.setLoaded(true);
                                                    state = State.Break;
                                                    break;
                                                }
                                            }
                                            // seq becomes the next record index while the state
                                            // stays GetAPList, so the next pass requests that
                                            // record.
                                            rseq++;
                                            seq = rseq;
                                        } catch (IOException ex) {
                                            DisplayError(ex.getMessage());
                                        }
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_RECEIVE_WIFI_AP_LIST:
                                        // The terminal asks for record rseq of the list being
                                        // sent; SetAPList answers with it.
                                        seq = rseq;
                                        state = State.SetAPList;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_WIFI_AP_LIST_SENT:
                                        SendSuccess(Main.messages.getString("APListUpdated"));
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        // During a firmware upload, a sequence error whose payload
                                        // byte equals rseq - 1 counts as the previous chunk
                                        // acknowledged: seq advances and the next chunk is sent.
                                        // Any other sequence error ends the session.
                                        if (state == State.UploadingFW && send.length > 0 && resp.length > 0 && rseq - 1 == resp[0]) {
                                            seq++;
                                            break;
                                        }
                                        WrongSequence(rseq);
                                        break;
                                    case CommProt.PROTOCOL_PARAM_DOWNLOADED:
                                        if (resp.length > 0) {
                                            // The low three bits say which data is ready, and bit
                                            // 0x08 is the ignition.
                                            Downloaded((byte) (resp[0] & 0x07));
                                            term.setIgnition((resp[0] & 0x08) == 0x08);
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_DOWNLOAD_FAILED:
                                        // When only cards were requested, a failure means no card
                                        // data: a warning, a new card due date for manual
                                        // requests, and a delay; otherwise a failure error. Either
                                        // way the request is cleared and the status is read once.
                                        if ((term.getDownloadCard1() || term.getDownloadCard2()) && !term.getDownloadTachograph()) {
                                            SendWarning(Main.messages.getString("NoCardDataToDownload"));
                                            if (term.isManualdownload()) {
                                                term.setCardNextDownloadDate();
                                            }
                                            term.DelayDownload(false);
                                        } else {
                                            SendError(Main.messages.getString("DownloadFailed"), 0);
                                        }
                                        term.setTerminalState(Terminal.StateOnline);
                                        ClearDownload(term);
                                        term.setTachographNextDownloadDate();
                                        state = State.ReadStatus;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SENDING_COMPLETE:
                                        term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("DownloadComplete"));
                                        term.setTerminalState(Terminal.StateOnline);
                                        ClearDownload(term);
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_NO_LAST_DOWNLOAD:
                                        // Uses param of the last request to know what came back
                                        // empty: an empty stored tachograph download during the
                                        // first read starts a fresh download, and other empty
                                        // answers move on to the next part.
                                        switch (param) {
                                            case CommProt.PROTOCOL_PARAM_SEND_TACHOGRAPH_DATA:
                                                if (state == State.ReadCurrentTachographDownload) {
                                                    state = State.InitializeDownload;
                                                    break;
                                                }
                                                SendWarning(Main.messages.getString("NoTachographDownloadedData"));
                                                CheckDownloadCards();
                                                break;
                                            case CommProt.PROTOCOL_PARAM_SEND_CARD1_DATA:
                                                SendWarning(Main.messages.getString("NoDataFromCardSlot1"));
                                                DownloadNext();
                                                break;
                                            case CommProt.PROTOCOL_PARAM_SEND_CARD2_DATA:
                                                SendWarning(Main.messages.getString("NoDataFromCardSlot2"));
                                                DownloadNext();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEND_DOWNLOAD_ABORTED: {
                                        // The abort came from a busy card reader, so the session
                                        // only ends.
                                        if (smartcardbusy) {
                                            smartcardbusy = false;
                                            state = State.Break;
                                            break;
                                        }
                                        if (!term.SendingDriverCardChange()) {
                                            // Drivercard interval calculation
                                            int i = 0;
                                            long interval = term.getCarddownloadinterval();
                                            long count = term.getCarddownloadcount();
                                            // The interval is clamped to the table, then its
                                            // bracket i is found with Intervals[i] <= interval <
                                            // Intervals[i+1] - 1. Below Downloadcount[i] the count
                                            // rises by one; at that count the interval moves up to
                                            // Intervals[i+1] with count 0. An interval inside no
                                            // bracket keeps both values.
                                            if (interval < Globals.Intervals[0]) {
                                                interval = Globals.Intervals[0];
                                            } else if (interval > Globals.Intervals[Globals.Intervals.length - 1]) {
                                                interval = Globals.Intervals[Globals.Intervals.length - 1];
                                            }
                                            do {
                                                if (Globals.Intervals[i] <= interval && interval < (Globals.Intervals[i + 1] - 1)) {
                                                    if (count < Globals.Downloadcount[i]) {
                                                        count += 1;
                                                    } else if (i < Globals.Intervals.length - 1) {
                                                        i++;
                                                        interval = Globals.Intervals[i];
                                                        count = 0;
                                                    } else {
                                                        count += 1;
                                                    }
                                                    break;
                                                }
                                                i++;
                                            } while (i < Globals.Intervals.length - 1);
                                            term.setCarddownloadinterval(interval);
                                            term.setCarddownloadcount(count);
                                            // The last card number of the requested slot goes with
                                            // the new interval, and the slot number S is sent as
                                            // the sequence byte.
                                            byte[] card = new byte[0];
                                            byte S = 0;
                                            if (term.getDownloadCard1()) {
                                                card = term.getLastdrivercard1number();
                                                S = 1;
                                            } else if (term.getDownloadCard2()) {
                                                card = term.getLastdrivercard2number();
                                                S = 2;
                                            }
                                            if (card.length > 0) {
                                                // Layout: last download date, interval and count, 4
                                                // bytes each with times in seconds, then the card
                                                // number and a 0 terminator.
                                                send = new byte[12 + card.length + 1];
                                                int index = 0;
                                                Globals.WriteLongToArray(term.getCardLastDownloadDate() / 1000, send, index);
                                                index += 4;
                                                Globals.WriteLongToArray(term.getCarddownloadinterval() / 1000, send, index);
                                                index += 4;
                                                Globals.WriteLongToArray(term.getCarddownloadcount(), send, index);
                                                index += 4;
                                                System.arraycopy(card, 0, send, index, card.length);
                                                index += card.length;
                                                send[index++] = 0;
                                                SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION, S, Globals.ResponseTimeout);
                                            }
                                        }
                                        // Moves to the next requested slot or completes the
                                        // download.
                                        DownloadNext();
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_TACHOGRAPH_DOWNLOAD_ERASED:
                                        // Each erase confirmation clears its flag and chains to
                                        // the next pending erase: tachograph, then slot 1, then
                                        // slot 2.
                                        SendWarning(Main.messages.getString("TachographDataErased"));
                                        term.setDeletetachograph(false);
                                        if (term.isDeletecard1()) {
                                            state = State.DeleteCard1Data;
                                            break;
                                        }
                                        if (term.isDeletecard2()) {
                                            state = State.DeleteCard2Data;
                                            break;
                                        }
                                        term.setTerminalState(Terminal.StateOnline);
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_CARD_1_DOWNLOAD_ERASED:
                                        SendWarning(Main.messages.getString("Card1DataErased"));
                                        term.setDeletecard1(false);
                                        if (term.isDeletecard2()) {
                                            state = State.DeleteCard2Data;
                                            break;
                                        }
                                        term.setTerminalState(Terminal.StateOnline);
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_CARD_2_DOWNLOAD_ERASED:
                                        SendWarning(Main.messages.getString("Card2DataErased"));
                                        term.setDeletecard2(false);
                                        term.setTerminalState(Terminal.StateOnline);
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_FILES_SYSTEM_FORMATED:
                                        // A format erases everything, so all pending deletes are
                                        // cleared.
                                        SendWarning(Main.messages.getString("FileSystemFormated"));
                                        term.setTerminalState(Terminal.StateOnline);
                                        term.clearDeleteDownload();
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_TERMINAL_RESTARTING:
                                        term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalRestarting"));
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_ONLINE: {
                                        // An empty online answer ends the session.
                                        if (resp.length == 0) {
                                            state = State.Break;
                                            break;
                                        }
                                        // Byte 0: bit 0x80 is roaming and the low 7 bits are the
                                        // terminal state.
                                        byte s = resp[0];
                                        if ((s & 0x80) == 0x80) {
                                            term.setRoaming(true);
                                        } else {
                                            term.setRoaming(false);
                                        }
                                        s &= 0x7f;

                                        term.setTerminalState(s);
                                        // State 1: resp[1] bits 0 to 2 name data already
                                        // downloaded on the terminal, which is then fetched as a
                                        // manual download; when none is named, the session ends.
                                        // Bit 0x08 is the ignition.
                                        if (s == 1) {
                                            term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("TerminalOnline"));

                                            if (resp.length >= 2) {
                                                if ((resp[1] & 0x07) != 0) {
                                                    Downloaded((byte) (resp[1] & 0x07));
                                                    term.setManualdownload(true);
                                                } else {
                                                    state = State.Break;
                                                }
                                                if ((resp[1] & 0x08) == 0x08) {
                                                    if (!term.isIgnition()) {
                                                        SendNotification(Main.messages.getString("IgnitionTurnedOn"), term);
                                                    }
                                                    term.setIgnition(true);
                                                } else {
                                                    if (term.isIgnition()) {
                                                        SendWarning(Main.messages.getString("IgnitionTurnedOff"), term);
                                                    }
                                                    term.setIgnition(false);
                                                }
                                            } else {
                                                state = State.Break;
                                            }
                                            return;
                                        }
                                        // The lowest bit is masked off, so for example 5 is
                                        // handled as 4 and 3 as 2.
                                        switch (s & 0xfe) {
                                            case 0:
                                                logger.error("Terminal offline state received : {}", Globals.getHexString(s));
                                                term.setTerminalState(Terminal.StateOnline);
                                                break;
                                            case 2: {
                                                // One dot per probe so far; three probes show "...".
                                                char[] fill = new char[waitingdownloadcount];
                                                Arrays.fill(fill, '.');
                                                String pont = new String(fill);
                                                String msg = Main.messages.getString("WaitingForTerminalToCompleteTacographDownload");
                                                if (term.getDownloadTachograph() && term.getDownloadCard1() && term.getDownloadCard2()) {
                                                    msg = Main.messages.getString("WaitingForTerminalToCompleteAllDownload");
                                                } else if (term.getDownloadTachograph()) {
                                                    msg = Main.messages.getString("WaitingForTerminalToCompleteTacographDownload");
                                                } else if (term.getDownloadCard1() || term.getDownloadCard2()) {
                                                    msg = Main.messages.getString("WaitingForTerminalToCompleteDriverCardDownload");
                                                }
                                                term.setStatusMsg(Terminal.MessageType.Info, Globals.Stringformat(msg, pont));
                                                state = State.WaitingDownload;
                                                break;
                                            }
                                            case 4:
                                            // The terminal is sending data: if resp[1] names it,
                                            // that data is fetched; otherwise all parts are
                                            // requested and the stored tachograph header is read
                                            // first.
                                            case 16:
                                                term.setTerminalState(Terminal.StateSending);
                                                if (resp.length >= 2 && resp[1] != 0) {
                                                    Downloaded((byte) (resp[1] & 0x07));
                                                    term.setIgnition((resp[1] & 0x08) == 0x08);
                                                    term.setManualdownload(true);
                                                    break;
                                                }
                                                term.setDownloadAll();
                                                state = State.ReadCurrentTachographDownload;
                                                break;
                                            case 8:
                                                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("DownloadFailed"));
                                                // A failed download starts again from the beginning.
                                                state = State.InitializeDownload;
                                                break;
                                            case 32:
                                                term.setTerminalState(Terminal.StateOnline);
                                                term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("AuthenticationInProgress"));
                                                // Another authentication is running, so this
                                                // download is aborted and the terminal shown online.
                                                state = State.AbortDownload;
                                                break;
                                            case 64:
                                                SendError(Main.messages.getString("NoResponseReceivedFromCAN"), 0);
                                                term.setTerminalState(Terminal.StateCANError);
                                                state = State.ReadStatus;
                                                break;
                                            default:
                                                term.setStatusMsg(Terminal.MessageType.Warning, Globals.Stringformat(Main.messages.getString("TerminalState"), Byte.toString(s)));
                                                term.setTerminalState(Terminal.StateOffline);
                                                state = State.Break;
                                                break;
                                        }
                                        break;
                                    }
                                    case CommProt.PROTOCOL_PARAM_SEND_DOWNLOAD_STATUS:
                                        ProcessStatus();
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SENDING_RDI: {
                                        // The first two bytes identify the value and the rest is
                                        // its data; then the next parameter is requested.
                                        if (resp.length < 2) {
                                            break;
                                        }
                                        logger.info("RDI : {} Data : {}", Globals.getHexString(resp, 0, 2), Globals.getHexString(resp, 2, resp.length));
                                        byte[] data = new byte[resp.length - 2];
                                        System.arraycopy(resp, 2, data, 0, resp.length - 2);
                                        RDI.addValue(resp[0], resp[1], data);
                                        state = State.ReadParameter;
                                        break;
                                    }
                                    default:
                                        logger.error("Unrecognized command.");
                                        break;
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_DOWNLOAD:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        WrongSequence(rseq);
                                        break;
                                    default: {
                                        // Sequence 0 is the header: size, time, start date and day
                                        // count as 4-byte values (times in seconds), and a flag
                                        // byte at 16. A header shorter than 17 bytes ends the
                                        // download.
                                        if (rseq == 0) {
                                            duplicate = false;
                                            if (resp.length < 17) {
                                                term.setTerminalState(Terminal.StateOnline);
                                                term.clearDownload();
                                                state = State.Break;
                                                break;
                                            }
                                            dsize = Globals.ReadLongFromArray(resp, 0);
                                            downloadtime = Globals.ReadLongFromArray(resp, 4) * 1000L;
                                            downloadstartdate = Globals.ReadLongFromArray(resp, 8) * 1000L;
                                            downloadeddays = Globals.ReadLongFromArray(resp, 12);
                                            downloadflag = resp[16];
                                            // Extended headers of 50 or more payload bytes add the
                                            // VIN at 19 (17 bytes, code page byte at 18), the
                                            // nation at 36 and the registration at 38 (13 bytes,
                                            // code page byte at 37).
                                            if (resplength >= 50) {
                                                String s;
                                                try {
                                                    if (resp[18] == -1) {
                                                        resp[18] = 1;
                                                    }
                                                    // The charset name is built from the code page byte,
                                                    // so 1 gives ISO-8859-1, and -1 is changed to 1
                                                    // first. A name the platform does not support falls
                                                    // back to the default charset.
                                                    s = new String(resp, 19, 17, "ISO-8859-" + resp[18]).trim();
                                                    VechicleIdentificationNumber = s.getBytes(StandardCharsets.UTF_8);
                                                } catch (UnsupportedEncodingException ex) {
                                                    logger.error("VechicleIdentificationNumber", ex.getMessage());
                                                    s = new String(resp, 19, 17).trim();
                                                    VechicleIdentificationNumber = s.getBytes();
                                                }
                                                VechicleRegistrationNation = resp[36];
                                                try {
                                                    if (resp[37] == -1) {
                                                        resp[37] = 1;
                                                    }
                                                    s = new String(resp, 38, 13, "ISO-8859-" + resp[37]).trim();
                                                    VechicleRegistrationNumber = s.getBytes(StandardCharsets.UTF_8);
                                                } catch (UnsupportedEncodingException ex) {
                                                    logger.error("VechicleRegistrationNumber", ex.getMessage());
                                                    s = new String(resp, 38, 13).trim();
                                                    VechicleRegistrationNumber = s.getBytes();
                                                }
                                                term.setRegistrationNumber(VechicleRegistrationNumber);
                                                term.setRegistrationNation(VechicleRegistrationNation);
                                                term.setIdentificationNumber(VechicleIdentificationNumber);
                                                // Headers of 70 or more bytes carry the tachograph's
                                                // current time at 52, which replaces downloadtime
                                                // when nonzero.
                                                if (resplength >= 70) {
                                                    long CurrentDateTime = Globals.ReadLongFromArray(resp, 52) * 1000L;
                                                    if (CurrentDateTime != 0L) {
                                                        downloadtime = CurrentDateTime;
                                                    }
                                                }
                                            }
                                            // Bit 0 of the flag byte must be set; otherwise the
                                            // first read starts a fresh download and a requested
                                            // one is completed as failed.
                                            if ((downloadflag & 1) != 1) {
                                                SendError(Main.messages.getString("TachographDownloadError"), 0);
                                                if (state == State.ReadCurrentTachographDownload) {
                                                    state = State.InitializeDownload;
                                                    break;
                                                }
                                                state = State.DownloadComplete;
                                                break;
                                            }
                                            logger.info("State : " + state.toString()
                                                    + " Current tachograph time : " + downloadtime
                                                    + " last download : " + term.getTachographLastDownloaded()
                                                    + " Manual downlod " + Boolean.toString(term.isManualdownload())
                                                    + " Download tachograph : " + Boolean.toString(term.getDownloadTachograph())
                                                    + " Front download : " + Boolean.toString(term.isFrontdownload()));
                                            if (state == State.ReadCurrentTachographDownload) {
                                                // If the last download is more than a day newer than
                                                // the stored one, a fresh download is needed. Within
                                                // a day, an automatic download not yet due stops, a
                                                // terminal without front download downloads afresh,
                                                // and a front terminal fetches it. A stored one
                                                // newer by a day or more is fetched: last download
                                                // 10 days ago and stored one 2 hours ago means
                                                // fetch.
                                                if (term.getTachographLastDownloaded() - Globals.ONEDAYmS > downloadtime) {
                                                    state = State.InitializeDownload;
                                                    break;
                                                }
                                                if (Math.abs(term.getTachographLastDownloaded() - downloadtime) < Globals.ONEDAYmS) {
                                                    long time = System.currentTimeMillis();
                                                    if (term.getTachographNextDownloadDate() > time && !term.isManualdownload()) {
                                                        // Days until the next due date, rounded down.
                                                        long daysleft = (Settings.getNextTachographDownloadDate(term.getTachographLastDownloaded()) - time) / Globals.ONEDAYmS;
                                                        String msg = Globals.Stringformat(Main.messages.getString("TachographNoDownloadNeeded"), Long.toString(daysleft));
                                                        term.setTachographNextDownloadDate();
                                                        term.clearDownload();
                                                        term.setTerminalState(Terminal.StateOnline);
                                                        SendNotification(msg);
                                                        state = State.Break;
                                                        break;
                                                    }
                                                    if (!term.isFrontdownload()) {
                                                        state = State.InitializeDownload;
                                                        break;
                                                    }
                                                    state = State.DownloadTachographData;
                                                } else {
                                                    state = State.DownloadTachographData;
                                                }
                                            }
                                            // A size in range opens a temp file named by terminal
                                            // ID and tachograph time and sets seq 1; the state is
                                            // left as it is, so the next pass requests chunk 1.
                                            if (dsize > 0L && dsize < 2147483647L) {
                                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                                datetext = term.getID() + " " + formatter.format(downloadtime);
                                                filename = Settings.getTempDirectory() + datetext + " Tachograph.tmp";
                                                try {
                                                    f = new FileOutputStream(filename);
                                                    cdsize = 0L;
                                                    SendNotification(Main.messages.getString("TachographDownloadStarted"));
                                                    seq = 1;
                                                    break;
                                                } catch (FileNotFoundException ex) {
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                                    term.setTerminalState(Terminal.StateOnline);
                                                    term.clearDownload();
                                                    state = State.Break;
                                                    break;
                                                }
                                            }
                                            SendError(Globals.Stringformat(Main.messages.getString("TachographDownloadSizeIncorrect"), Long.toString(dsize)), 0);
                                            term.setTerminalState(Terminal.StateOnline);
                                            term.clearDownload();
                                            state = State.Break;
                                            break;
                                        }
                                        // A chunk with the expected sequence is appended; seq is a
                                        // signed byte, so after 127 comes -128, and after -1 it
                                        // wraps to 1 because 0 is the header.
                                        if (rseq == seq) {
                                            duplicate = false;
                                            try {
                                                f.write(resp, 0, resp.length);
                                                cdsize += resp.length;
                                                term.setDownloadState(Main.messages.getString("TachographDownloadPercentComplete"), dsize, cdsize);
                                                if (rseq == -1) {
                                                    seq = 1;
                                                } else {
                                                    rseq++;
                                                    seq = rseq;
                                                }
                                                // After a retried request, go back to the normal
                                                // request step.
                                                if (state == State.Resend) {
                                                    state = State.DownloadTachographData;
                                                }
                                                // A full 255-byte chunk with bytes still outstanding
                                                // means more will follow; a shorter chunk or the
                                                // full size ends the file. A 600-byte download
                                                // arrives as 255, 255 and 90.
                                                if (resp.length >= 255 && cdsize != dsize) {
                                                    break;
                                                }
                                                f.close();
                                                // With signature checks on, a file the check
                                                // rejected or redirected stops here, because the
                                                // check has already set the next step.
                                                if (!Settings.isDisableSignatureCheck() && CheckTachographFile(filename)) {
                                                    break;
                                                }
                                                term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("TachographDownloadedDays"), Long.toString(downloadeddays)));
                                                // A download that must not move the last-download
                                                // date marks the tachograph data for deletion
                                                // instead.
                                                if (!term.isDontupdatedownloaddate()) {
                                                    term.setTachographDownloaded(downloadtime);
                                                    term.setTachographDownloadDays(downloadeddays);
                                                } else {
                                                    term.setDeletetachograph(true);
                                                }
                                                term.setTachographNextDownloadDate();
                                                FileNameExpander newfilename = new FileNameExpander(downloadtime, logger);
                                                newfilename.SetFormatFlags(Settings.getFileFormat(), Settings.getCardFilename(), Settings.getVehicleFilename());
                                                newfilename.SetInputFile(filename);
                                                String newname = Settings.getStorageDirectory();
                                                // Optional per-vehicle folder named by country and
                                                // registration, with special characters replaced.
                                                if (Settings.getSeparateDir()) {
                                                    newname = newname + Globals.ReplaceSpecialChars(newfilename.GetCountryString() + " " + newfilename.GetVRI()) + File.separator;
                                                }
                                                newname += newfilename.GetResult();
                                                seq = 0;
                                                if (!newname.equals("")) {
                                                    File newfile = move(filename, newname);
                                                    if (newfile != null) {
                                                        String FileName = newfile.getName();
                                                        term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("TachographDownloadedAs"), FileName));
                                                        byte[] fn = FileName.getBytes(StandardCharsets.UTF_8);
                                                        // Empty vehicle fields are filled from the file name
                                                        // parser before reporting.
                                                        if (VechicleIdentificationNumber == null || VechicleIdentificationNumber.length == 0) {
                                                            VechicleIdentificationNumber = newfilename.GetVIN().getBytes();
                                                            term.setIdentificationNumber(VechicleIdentificationNumber);
                                                        }
                                                        if (VechicleRegistrationNumber == null || VechicleRegistrationNumber.length == 0) {
                                                            VechicleRegistrationNumber = newfilename.GetVRI().getBytes();
                                                            term.setRegistrationNumber(VechicleRegistrationNumber);
                                                        }
                                                        if (VechicleRegistrationNation == 0) {
                                                            VechicleRegistrationNation = newfilename.GetCountry();
                                                            term.setRegistrationNation(VechicleRegistrationNation);
                                                        }
                                                        if (!term.isDontupdatedownloaddate()) {
                                                            // Layout: time, start date and day count (4 bytes
                                                            // each), VIN, 0, nation byte, registration, 0, file
                                                            // name, 0, the hash and a final 0x02; the buffer
                                                            // reserves 32 bytes for the hash.
                                                            send = new byte[13 + VechicleIdentificationNumber.length + 1 + VechicleRegistrationNumber.length + 1 + fn.length + 1 + 32 + 1];
                                                            int index = 0;
                                                            Globals.WriteLongToArray(downloadtime / 1000, send, index);
                                                            index += 4;
                                                            Globals.WriteLongToArray(downloadstartdate / 1000, send, index);
                                                            index += 4;
                                                            Globals.WriteLongToArray(downloadeddays, send, index);
                                                            index += 4;
                                                            System.arraycopy(VechicleIdentificationNumber, 0, send, index, VechicleIdentificationNumber.length);
                                                            index += VechicleIdentificationNumber.length;
                                                            send[index++] = 0;
                                                            send[index++] = VechicleRegistrationNation;
                                                            System.arraycopy(VechicleRegistrationNumber, 0, send, index, VechicleRegistrationNumber.length);
                                                            index += VechicleRegistrationNumber.length;
                                                            send[index++] = 0;
                                                            System.arraycopy(fn, 0, send, index, fn.length);
                                                            index += fn.length;
                                                            send[index++] = 0;
                                                            fn = newfilename.getHash().getBytes(StandardCharsets.UTF_8);
                                                            System.arraycopy(fn, 0, send, index, fn.length);
                                                            index += fn.length;
                                                            send[index++] = 0x02;
                                                            // Reported to the server only when the download date
                                                            // is to be updated.
                                                            SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_TACHOGRAPH_DOWNLOAD, (byte) 0, Globals.ResponseTimeout);
                                                        }
                                                        if (Settings.isUploadeToTachosafe()) {
                                                            Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(), term.getID(), -1L);
                                                        }
                                                        if (Settings.isFTP()) {
                                                            Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(), term.getID(), -1L, Globals.ReplaceSpecialChars(newfilename.GetCountryString() + " " + newfilename.GetVRI()));
                                                        }
                                                        CheckDownloadCards();
                                                        break;
                                                    }
                                                    SendError(Main.messages.getString("TachographDownloadedFileRenameError"), 0);
                                                    // The move failed; seq is already 0, so the header
                                                    // is requested again.
                                                    state = State.DownloadTachographData;
                                                    break;
                                                }
                                                SendError(Main.messages.getString("TachographDownloadedFileError"), 0);
                                                // An empty storage name restarts the download.
                                                state = State.InitializeDownload;
                                                break;
                                            } catch (IOException ex) {
                                                // A write error leaves the state unchanged.
                                                logger.error(null, ex);
                                                break;
                                            } catch (NullPointerException ex) {
                                                logger.error(null, ex);
                                                state = State.Break;
                                                break;
                                            }
                                        }
                                        // The previous chunk again: the first repeat waits for
                                        // another frame, and a second one in a row re-requests the
                                        // chunk.
                                        if (rseq == seq - 1) {
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("DuplicateSequenceReceived"));
                                            if (!duplicate) {
                                                state = State.WaitResponse;
                                            } else {
                                                state = State.DownloadTachographData;
                                            }
                                            duplicate = true;
                                            break;
                                        }
                                        // Any other sequence is only reported.
                                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("WrongSequenceReceived"));
                                        break;
                                    }
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_CARD1:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        WrongSequence(rseq);
                                        break;
                                    default:
                                        if (rseq == 0) {
                                            // getCardData parses the header and returns true when
                                            // it has already aborted, for example for a card not
                                            // yet due.
                                            if (getCardData()) {
                                                break;
                                            }
                                            if ((downloadflag & 1) != 1) {
                                                SendError(Main.messages.getString("Card1DownloadError"), 0);
                                                state = State.DownloadComplete;
                                                break;
                                            }
                                            if (dsize > 0L && dsize < 2147483647L) {
                                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                                datetext = term.getID() + " " + formatter.format(downloadtime);
                                                // Card 1 data goes to a temp file named by terminal
                                                // ID and card time.
                                                filename = Settings.getTempDirectory() + datetext + " Card 1.tmp";
                                                try {
                                                    f = new FileOutputStream(filename);
                                                    cdsize = 0L;
                                                    SendNotification(Main.messages.getString("Card1DownloadStarted"));
                                                    seq = 1;
                                                    break;
                                                } catch (FileNotFoundException ex) {
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                                    term.setTerminalState(Terminal.StateOnline);
                                                    term.clearDownloadCard1();
                                                    term.clearDownloadCard2();
                                                    state = State.Break;
                                                    break;
                                                }
                                            }
                                            // A size out of range ends the session and drops both
                                            // card requests.
                                            SendError(Main.messages.getString("SomethingWentWrong"), 0);
                                            term.setTerminalState(Terminal.StateOnline);
                                            term.clearDownloadCard1();
                                            term.clearDownloadCard2();
                                            state = State.Break;
                                            break;
                                        }
                                        if (rseq == seq) {
                                            duplicate = false;
                                            try {
                                                f.write(resp, 0, resp.length);
                                                cdsize += resp.length;
                                                term.setDownloadState(Main.messages.getString("Card1DownloadPercentComplete"), dsize, cdsize);
                                                if (rseq == -1) {
                                                    seq = 1;
                                                } else {
                                                    rseq++;
                                                    seq = rseq;
                                                }
                                                if (state == State.Resend) {
                                                    state = State.DownloadCard1Data;
                                                }
                                                if (resp.length >= 255 && cdsize != dsize) {
                                                    break;
                                                }
                                                f.close();
                                                term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("Card1DownloadSuccessfully"));
                                                // CardDownloaded checks, moves and reports the file,
                                                // then moves to the next slot.
                                                CardDownloaded();
                                                break;
                                            } catch (IOException ex) {
                                                logger.error(null, ex);
                                                break;
                                            }
                                        }
                                        if (rseq == seq - 1) {
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("DuplicateSequenceReceived"));
                                            if (!duplicate) {
                                                state = State.WaitResponse;
                                            } else {
                                                state = State.DownloadCard1Data;
                                            }
                                            duplicate = true;
                                            break;
                                        }
                                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("SequenceError"));
                                        break;
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_CARD2:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        WrongSequence(rseq);
                                        break;
                                    default:
                                        if (rseq == 0) {
                                            duplicate = false;
                                            // The same header handling as slot 1; only the file
                                            // name and messages differ.
                                            if (getCardData()) {
                                                break;
                                            }
                                            if ((downloadflag & 1) != 1) {
                                                SendError(Main.messages.getString("Card2DownloadError"), 0);
                                                state = State.DownloadComplete;
                                                break;
                                            }
                                            if (dsize > 0L && dsize < 2147483647L) {
                                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm");
                                                datetext = term.getID() + " " + formatter.format(downloadtime);
                                                filename = Settings.getTempDirectory() + datetext + " Card 2.tmp";
                                                try {
                                                    f = new FileOutputStream(filename);
                                                    cdsize = 0L;
                                                } catch (FileNotFoundException ex) {
                                                    logger.error(null, ex);
                                                    DisplayError(Globals.Stringformat(Main.messages.getString("NoWriteAccessToDirectory"), filename));
                                                    term.setTerminalState(Terminal.StateOnline);
                                                    term.clearDownloadCard1();
                                                    term.clearDownloadCard2();
                                                    state = State.Break;
                                                    break;
                                                }
                                                SendNotification(Main.messages.getString("Card2DownloadStarted"));
                                                seq = 1;
                                                break;
                                            }
                                            SendError(Main.messages.getString("SomethingWentWrong"), 0);
                                            state = State.Break;
                                            break;
                                        }
                                        if (rseq == seq) {
                                            duplicate = false;
                                            try {
                                                f.write(resp, 0, resp.length);
                                                cdsize += resp.length;
                                                term.setDownloadState(Main.messages.getString("Card2DownloadPercentComplete"), dsize, cdsize);
                                                if (rseq == -1) {
                                                    seq = 1;
                                                } else {
                                                    rseq++;
                                                    seq = rseq;
                                                }
                                                if (state == State.Resend) {
                                                    state = State.DownloadCard2Data;
                                                }
                                                if (resp.length >= 255 && cdsize != dsize) {
                                                    break;
                                                }
                                                f.close();
                                                term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("Card2DownloadSuccessfully"));
                                                CardDownloaded();
                                                break;
                                            } catch (IOException ex) {
                                                logger.error(null, ex);
                                                break;
                                            }
                                        }
                                        if (rseq == seq - 1) {
                                            term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("DuplicateSequenceReceived"));
                                            if (!duplicate) {
                                                state = State.WaitResponse;
                                            } else {
                                                state = State.DownloadCard2Data;
                                            }
                                            duplicate = true;
                                            break;
                                        }
                                        term.setStatusMsg(Terminal.MessageType.Warning, Main.messages.getString("SequenceError"));
                                        break;
                                }
                                break;
                            case CommProt.PROTOCOL_DEST_FW:
                                switch (rparam) {
                                    case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                        try {
                                            // Rewinds to the chunk the terminal asks for: position
                                            // 0, then skip (rseq - 1) * 255 bytes, so rseq 3
                                            // resumes at byte 510; the state is not changed.
                                            fi.getChannel().position(0);
                                            fi.skip((rseq - 1) * 255);
                                        } catch (IOException ex) {
                                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("FWWriteErrorFileResetNotAllowed"));
                                            state = State.Break;
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_SEND_FW:
                                        // The terminal acknowledges a chunk and asks for the next,
                                        // whose number must equal seq after the increment; the
                                        // upload completes once all bytes have been read.
                                        if (++seq != rseq) {
                                            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("FWWriteErrorBadSequenceRequested"));
                                            term.setTerminalState(Terminal.StateOnline);
                                            state = State.Break;
                                        } else {
                                            term.setDownloadState(Main.messages.getString("FWUploadPercentComplete"), fsize, cfsize);
                                            if (cfsize >= fsize) {
                                                state = State.UploadComplete;
                                            } else {
                                                state = State.UploadingFW;
                                            }
                                        }
                                        break;
                                    case CommProt.PROTOCOL_PARAM_FW_WRITTEN:
                                        term.setStatusMsg(Terminal.MessageType.Success, Main.messages.getString("FWWritenOK"));
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_FW_TO_BIG:
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("FWWriteErrorToBig"));
                                        state = State.Break;
                                        break;
                                    case CommProt.PROTOCOL_PARAM_FW_ERROR:
                                        term.setStatusMsg(Terminal.MessageType.Error, Globals.Stringformat(Main.messages.getString("FWWriteError"), resp.length > 0 ? resp[0] : 0));
                                        state = State.Break;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                    case CommProt.PROTOCOL_SOURCE_CAN:
                        // An empty CAN reply ends the session with a disconnecting error.
                        if (resp.length == 0) {
                            SendError(Main.messages.getString("ZeroLengthReceivedFromTachograph"), 1);
                            state = State.Break;
                        } else {
                            AnalyzeCANResp();
                        }
                        break;
                    case CommProt.PROTOCOL_SOURCE_DOWNLOAD:
                    // Frames from the download and card sources are only checked for sequence
                    // errors and status.
                    case CommProt.PROTOCOL_SOURCE_CARD1:
                    case CommProt.PROTOCOL_SOURCE_CARD2:
                        switch (rparam) {
                            case CommProt.PROTOCOL_PARAM_SEQUENCE_ERROR:
                                WrongSequence(rseq);
                                break;
                            case CommProt.PROTOCOL_PARAM_SEND_DOWNLOAD_STATUS:
                                ProcessStatus();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        logger.error("Unrecognized command.");
                        break;
                }
                return;
            }
        }
    }

    /**
     * Clear download from terminal database.
     *
     * @param term terminal
     */
    private void ClearDownload(Terminal term) {
        term.clearDownload();
        term.setCompanydownload(false);
        term.setWebinitializeddownload(false);
        term.setManualdownload(false);
        term.setDontupdatedownloaddate(false);
        term.setDownloadeventsandfaults(true);
        term.setDownloadtechnicaldata(true);
    }

    /**
     * Stores the parsed status on the terminal. In the ReadStatus step only the dongle error is
     * reported; otherwise a running download shows its progress, and a finished one whose notice
     * was not received is fetched, tachograph first, then cards, or the download restarts.
     */
    private void ProcessStatus() {
        try {
            term.setDownloadstatus(new Status(resp, term));
            if (term.isFrontdownload() && term.getDownloadstatus().getError().isBlueToothDongle()) {
                SendError(Main.messages.getString("BlueToothDongleNotFound"));
            } else if (state != State.ReadStatus) {
                if (term.getDownloadstatus().Downloading() && (term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED)
                        && (term.getDownloadstatus().TerminalStatus() != Status.Terminal_Status.STATE_DOWNLOADED_ROAMING)) {
                    term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadProgress());
                    term.setStatusMsg(Terminal.MessageType.Info, term.getDownloadstatus().getDownloadSize());
                } else {
                    logger.info("Download finished, but download message not received.");
                    if (term.getDownloadstatus().TacographDownloaded()) {
                        logger.info("ReadCurrentTachographDownload");
                        state = State.ReadCurrentTachographDownload;
                    } else if (term.getDownloadstatus().DriverCardDownloaded()) {
                        state = State.DownloadCard1Data;
                        logger.info("DownloadCard1Data");
                    } else {
                        SendWarning(Main.messages.getString("DownloadNotInProgress"));
                        state = State.InitializeDownload;
                    }
                }
            }
        } catch (Error ex) {
            logger.error("DownloadStatus", ex);
        }
    }

    /**
     * Picks the first card slot still requested, or completes; seq 0 asks for the header.
     */
    private void CheckDownloadCards() {
        if (term.getDownloadCard1()) {
            state = State.DownloadCard1Data;
            seq = 0;
        } else if (term.getDownloadCard2()) {
            state = State.DownloadCard2Data;
            seq = 0;
        } else {
            state = State.DownloadComplete;
            seq = 0;
        }
    }

    /**
     * Clears the slot just handled and moves to slot 2 if it is requested, else completes.
     */
    private void DownloadNext() {
        if (term.getDownloadCard1()) {
            term.clearDownloadCard1();
            if (term.getDownloadCard2()) {
                seq = 0;
                state = State.DownloadCard2Data;
            } else {
                state = State.DownloadComplete;
            }
        } else if (term.getDownloadCard2()) {
            term.clearDownloadCard2();
            state = State.DownloadComplete;
        }
    }

    /**
     * True only for a signature error; other parse results are logged and let the download
     * continue.
     */
    private boolean CheckDriverFile(String filename) {
        TachoParser tachoParser = new TachoParser(logger);
        tachoParser.ParseDriverCard(filename);
        TachoParser.Error error = tachoParser.getError();
        logger.info(error.toString());
        if (error == TachoParser.Error.Signature) {
            return true;
        }
        return false;
    }

    /**
     * Parses the file, reports lock-in problems and activity gaps, and returns true when it chose
     * the next step itself (signature error, no activity); false lets the caller continue.
     */
    private boolean CheckTachographFile(String filename) {
        TachoParser tachoParser = new TachoParser(logger);
        tachoParser.ParseTachoDownload(filename);

        SimpleDateFormat formatter = new SimpleDateFormat(Main.messages.getString("DateDisplayFormat"));

        TachoParser.Error error = tachoParser.getError();
        logger.info(error.toString());

        if (!tachoParser.isCompanyCardLockedIn() && error != TachoParser.Error.Signature) {
            String stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardNotLockedIn"), tachoParser.getCardNumber(), tachoParser.getCompanyName());
            DisplayError(stringerror);
        }
        if (tachoParser.isCompanyCardLockedOut()) {
            String stringerror = Globals.Stringformat(Main.messages.getString("CompanyCardLockedOut"), formatter.format(tachoParser.getLastLockOutDate()));
            SendError(stringerror);
            // Locked out: the next download is set one day from now.
            term.setTachographNextDownloadDate(System.currentTimeMillis() + Globals.ONEDAYmS);
        }
        if (tachoParser.isOtherCompanyCardLockedIn()) {
            String stringerror = Globals.Stringformat(Main.messages.getString("OtherCompanycardLockedIn"), tachoParser.getLastLockInCardNumber(), tachoParser.getLastLockInCompanyName());
            SendError(stringerror);
        }
        if (tachoParser.isNoCompanyCardLockedIn()) {
            SendWarning(Main.messages.getString("NoCompanyCardLockedIn"));
        }
        if (tachoParser.isNoActivityRecord()) {
            if (!tachoParser.getNoActivityDay().isEmpty()) {
                String days = String.join(",", tachoParser.getNoActivityDay());
                String stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecord"), days);
                SendError(stringerror);
            }
            if (!tachoParser.getNoActivityStart().isEmpty()) {
                for (int i = 0; i < tachoParser.getNoActivityStart().size(); i++) {
                    String stringerror = Globals.Stringformat(Main.messages.getString("NoActivityRecordBetween"),
                            tachoParser.getNoActivityStart().get(i), tachoParser.getNoActivityEnd().get(i));
                    SendError(stringerror);
                }
            }
        }
        switch (error) {
            case NoError: // noError
            {
                TachoDownload tachoDownload = tachoParser.getTachoDownload();
                // The file's own time wins, so the reported download date matches the file.
                if (tachoDownload.getOverview().getCurrentDateTime() * 1000L != downloadtime) {
                    logger.info("Download time didn't match. Sent download time : " + downloadtime + " in overview : " + (tachoDownload.getOverview().getCurrentDateTime() * 1000L));
                    downloadtime = tachoDownload.getOverview().getCurrentDateTime() * 1000L;
                }

                break;
            }
            case Signature: { // signatureError
                SendError(Main.messages.getString("TachographSignatureError"));
                // A signature failure marks the tachograph data for deletion and moves on to the
                // cards.
                term.setDeletetachograph(true);
                term.DelayDownload(false);
                CheckDownloadCards();
                return true;
            }
            case NoActivityChangeInfo:
            case NoActivityRecord:
                DisplayError(Main.messages.getString("NoActivityFound"));
                if (tachoParser.isCompanyCardLockedIn()) {
                    // The download began before the card was locked in, so the window becomes the
                    // days since lock-in minus one: lock-in 10.5 days ago gives (10 - 1) = 9 days.
                    // Manual downloads only report it; automatic ones download again with the new
                    // window.
                    if (downloadstartdate < tachoParser.getLockinDate()) {
                        downloaddays = (((System.currentTimeMillis() - tachoParser.getLockinDate()) / Globals.ONEDAYmS) - 1) * Globals.ONEDAY;
                        if (term.isManualdownload()) {
                            SendNotification(Globals.Stringformat(Main.messages.getString("DownloadNrOfDaysToGetActivity"), downloaddays / Globals.ONEDAY));
                            CheckDownloadCards();
                            return true;
                        } else {
                            SendNotification(Globals.Stringformat(Main.messages.getString("TryingToDownloadNrOfDaysToGetActivity"), downloaddays / Globals.ONEDAY));
                            state = State.InitializeDownload;
                            term.setDownloadTachograph();
                            return true;
                        }
                    } else {
                        DisplayError(Main.messages.getString("PleaseCheckTachograph"));
                        term.setDeletetachograph(true);
                        term.DelayDownload(false);
                        CheckDownloadCards();
                        return true;
                    }
                } else {
                    term.setDeletetachograph(true);
                    term.DelayDownload(false);
                    CheckDownloadCards();
                    return true;
                }
            case NoActivityOnTheFirstDate: {
                String from = formatter.format(tachoParser.getFirstActivity());
                String to = formatter.format(tachoParser.getLastActivity());
                SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from, to));
                break;
            }
            case NoActivityOnTheLastDate: {
                String from = formatter.format(tachoParser.getFirstActivity());
                String to = formatter.format(tachoParser.getLastActivity());
                SendWarning(Globals.Stringformat(Main.messages.getString("ActivitysFromTo"), from, to));
                if (tachoParser.isCompanyCardLockedIn()) {
                    // Days from the download time to the last activity; negative when the activity
                    // is older.
                    long days = (tachoParser.getLastActivity() - downloadtime) / Globals.ONEDAYmS;
                    SendWarning(Globals.Stringformat(Main.messages.getString("NoActivityDays"), days));
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Payload: the ID (17 bytes), the subcommand, the slot at 18 (0-based, shown plus one), the
     * card type at 19 and the card number up to the end; needs 20 bytes.
     */
    private void CardInsertedRemoved(Terminal terminal, boolean inserted) {
        if (resp.length < 20) {
            return;
        }
        String slot = Integer.toString(resp[18] + 1);
        String cardtype;
        switch (resp[19]) {
            case 1:
                cardtype = Main.messages.getString("DriverCard");
                break;
            case 2:
                cardtype = Main.messages.getString("WorkshopCard");
                break;
            case 3:
                cardtype = Main.messages.getString("ControlCard");
                break;
            case 4:
                cardtype = Main.messages.getString("CompanyCard");
                break;
            case 5:
                cardtype = Main.messages.getString("ManufacturingCard");
                break;
            default:
                cardtype = Main.messages.getString("UnknownCard");
                break;
        }
        // resplength is the payload length, so the number covers byte 20 to the end.
        String cardnumber = new String(resp, 20, resplength - 20);
        DriverCard card = DriverCard.getDriverCardbyCardNumber(cardnumber);
        // An unknown driver card inserted makes the card download due now; a known card does so
        // only when its own due date has passed, and its number is remembered for the slot.
        if (card == null) {
            String msg;
            if (inserted) {
                msg = Main.messages.getString("DriverCardInserted");
                if (resp[19] == 0x01) {
                    terminal.setCardNextDownloadDate(System.currentTimeMillis());
                }
            } else {
                msg = Main.messages.getString("DriverCardRemoved");
            }
            SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, slot), terminal);
        } else {
            String msg;
            if (inserted) {
                msg = Main.messages.getString("DriverCardOwnerInserted");
                long now = System.currentTimeMillis();
                if (card.getNextDownloadDate() < now) {
                    terminal.setCardNextDownloadDate(now);
                }

                if (slot.equals("1")) {
                    terminal.setLastdrivercard1number(cardnumber);
                } else // 2
                {
                    terminal.setLastdrivercard2number(cardnumber);
                }
            } else {
                msg = Main.messages.getString("DriverCardOwnerRemoved");
            }
            SendNotification(Globals.Stringformat(msg, cardtype, cardnumber, card.getFirstName(), card.getLastName(), slot), terminal);
        }
    }

    /**
     * downloaded is a 3-bit mask: 1 tachograph, 2 card 1, 4 card 2. Zero ends with nothing to
     * fetch. Otherwise flags are set from the mask and the first part wins the state: mask 6 sets
     * both cards and starts with DownloadCard1Data.
     */
    private void Downloaded(byte downloaded) {
        if (downloaded == 0) {
            if ((term.getDownloadCard1() || term.getDownloadCard2()) && !term.getDownloadTachograph()) {
                SendWarning(Main.messages.getString("NoCardDataToDownload"));
                if (term.isManualdownload()) {
                    term.setCardNextDownloadDate();
                }
                term.DelayDownload(false);
            } else {
                SendWarning(Main.messages.getString("NoDataToDownload"));
            }
            term.setTerminalState(Terminal.StateOnline);
            ClearDownload(term);
            state = State.Break;
        } else {
            // Checked against the flags still set before clearDownload: requested cards with
            // either card bit absent delay the next download.
            if (((term.getDownloadCard1() || term.getDownloadCard2()) && (((downloaded & 0x02) != 0x02) || ((downloaded & 0x04) != 0x04)))) {
                term.DelayDownload(false);
            }
            term.clearDownload();

            if ((downloaded & 0x01) == 0x01) {
                term.setDownloadTachograph();
                state = State.DownloadTachographData;
            }
            if ((downloaded & 0x02) == 0x02) {
                term.setDownloadCard1();
                if (state != State.DownloadTachographData) {
                    state = State.DownloadCard1Data;
                }
            }
            if ((downloaded & 0x04) == 0x04) {
                term.setDownloadCard2();
                if (state != State.DownloadTachographData && state != State.DownloadCard1Data) {
                    state = State.DownloadCard2Data;
                }
            }
        }
    }

    /**
     * Any sequence error is reported and ends the session.
     */
    private void WrongSequence(byte rseq) {
        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("SequenceError"));
        state = State.Break;
    }

    /**
     * Handles a CAN reply by its first byte: some values go to ProcessAuthentication, and 127 is a
     * negative reply with the rejected request in byte 1 and the reason in byte 2. A reply too
     * short for the indexes read is retried.
     */
    private void AnalyzeCANResp() {
        try {
            if (resp.length > 2) {
                // Replies whose third byte is 120, the code handled below as "keep waiting", are
                // not logged.
                if (resp[2] != 120) {
                    logger.info("Tacograf : {}", Globals.getHexString(resp));
                }
            } else {
                logger.info("Tacograf : {}", Globals.getHexString(resp));
            }
            switch (resp[0]) {
                case 80: {
                    // 80 followed by 126 moves to RemoteCompanyCardReady.
                    if (resp[1] == 126) {
                        state = State.RemoteCompanyCardReady;
                    }
                    break;
                }
                case 98: {
                    logger.info("RDI : {} Data : {}", Globals.getHexString(resp, 1, 3), Globals.getHexString(resp, 3, resp.length));
                    RDI.addValue(resp);
                }
                break;
                case 113:
                    // Only with bytes 1 to 3 equal to 01 01 80 is the sub-function at index 4
                    // processed.
                    if ((resp.length >= 4) && (resp[1] == 0x01) && (resp[2] == 0x01) && (resp[3] == (byte) 0x80)) {
                        ProcessAuthentication(resp, 4);
                    } else {
                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("UnknownSubfunctionSetOrRoutineIdentifier"));
                    }
                    break;
                case 119:
                    term.setStatusMsg(Terminal.MessageType.Info, Main.messages.getString("ExitTransfer"));
                    state = State.Break;
                    break;
                case 126:
                    if (resp[1] == ((byte) 0x00)) {
                        state = State.StartRemoteSession;
                    } else {
                        SendError(Globals.Stringformat(Main.messages.getString("UnknownError"), Globals.getHexString(resp)), term);
                        state = State.AuthenticationFailed;
                    }
                    break;
                case 127: { // negative response
                    errorcount++;
                    // Once errorcount passes 20, the terminal is restarted.
                    if (errorcount > 20) {
                        SendError(Main.messages.getString("TooManyAuthenticationErrors"));
                        state = State.Restart;
                        break;
                    }
                    switch (resp[1]) {
                        case 16: {
                            switch (resp[2]) {
                                case 16:
                                    SendError(Main.messages.getString("RemoteDownloadNotSupported"), 0);
                                    term.DelayDownload(false);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 18:
                                case 34:
                                    SendError(Main.messages.getString("RemoteDownloadNotEnabled"), 0);
                                    term.DelayDownload(false);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 120: {
                                    state = State.WaitResponse;
                                    // Reason 120 reads again without sending, and this reply is
                                    // taken back out of the error count.
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                }
                                default:
                                    SendError(Globals.Stringformat(Main.messages.getString("UnknownError"), Globals.getHexString(resp)), term);
                                    term.DelayDownload(false);
                                    state = State.AuthenticationFailed;
                                    break;
                            }
                            break;
                        }
                        // Rejections of a parameter read are only logged.
                        case 34:
                            switch (resp[2]) {
                                case 34:
                                    logger.warn("RDI conditionsNotCorrect");
                                    break;
                                case 49:
                                    logger.warn("RDI requestOutOfRange");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Most reasons here close the remote authentication; busy delays the
                        // download and fails it, and 127 starts the session again.
                        case 49:
                            switch (resp[2]) {
                                case 16:
                                    SendWarning(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("TauthExpired"));
                                    logger.warn("generalReject");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 17:
                                    SendError(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("ServiceNotSupported"));
                                    logger.error("serviceNotSupported");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 18:
                                    SendError(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("SubFunctionNotSupported"));
                                    logger.error("subFunctionNotSupported");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 19:
                                    SendError(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("IncorrectMessageLength"));
                                    logger.error("incorrectMessageLengthOrInvalidFormat");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 33:
                                    SendError(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("TachographBusy"));
                                    logger.error("busyRepeatRequest");
                                    term.DelayDownload(true);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 34:
                                    SendWarning(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("TAuthisactive"));
                                    logger.error("conditionsNotCorrect");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 36:
                                    SendError(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("SequenceError"));
                                    logger.error("requestSequenceError");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 49:
                                    SendError(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("RequestOutOfRange"));
                                    logger.error("requestOutOfRange");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 120:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                case 127:
                                    SendError(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("ServiceNotSupportedInActiveSession"));
                                    logger.error("serviceNotSupportedInActiveSession");
                                    state = State.StartRemoteSession;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 53:
                            switch (resp[2]) {
                                case 16:
                                    term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("RequestUploasError") + " : " + Main.messages.getString("TauthExpired"));
                                    logger.warn("generalReject");
                                    state = State.CloseRemoteAuthentication;
                                    break;
                                case 17:
                                    // Retryable reasons resend the request until errorcount passes
                                    // 5, then close.
                                    if (errorcount > 5) {
                                        DisplayError(Main.messages.getString("RequestUploasError") + " : " + Main.messages.getString("ServiceNotSupported"));
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("RequestUploasError") + " : " + Main.messages.getString("ServiceNotSupported"));
                                        state = State.CloseRemoteAuthentication;
                                    } else {
                                        logger.warn("serviceNotSupported");
                                        state = State.Resend;
                                    }
                                    break;
                                case 19:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("RequestUploasError") + " : " + Main.messages.getString("IncorrectMessageLength"));
                                        state = State.CloseRemoteAuthentication;
                                    } else {
                                        logger.warn("RequestUploasErrorIncorrectMessageLength");
                                        state = State.Resend;
                                    }
                                    break;
                                case 33:
                                    SendError(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("TachographBusy"));
                                    logger.error("busyRepeatRequest");
                                    term.DelayDownload(true);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 34:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("RequestUploasError") + " : " + Main.messages.getString("DataTransferAlreadyInProgress"));
                                        state = State.CloseRemoteAuthentication;
                                    } else {
                                        logger.warn("conditionsNotCorrect");
                                        state = State.Resend;
                                    }
                                    break;
                                case 49:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("RequestUploasError") + " : " + Main.messages.getString("RequestOutOfRange"));
                                        state = State.CloseRemoteAuthentication;
                                    } else {
                                        logger.warn("requestOutOfRange");
                                        state = State.Resend;
                                    }
                                    break;
                                case 120:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                case 127:
                                    term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("RequestUploasError") + " : " + Main.messages.getString("ServiceNotSupportedInActiveSession"));
                                    logger.warn("serviceNotSupportedInActiveSession");
                                    // Restarts the session right away; if that reply moved to
                                    // RemoteCompanyCardReady, the rejected request is resent
                                    // instead.
                                    StartRemoteSession();
                                    if (state == State.RemoteCompanyCardReady) {
                                        state = State.Resend;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 55:
                            switch (resp[2]) {
                                case 16:
                                    term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TransferExitError") + " : " + Main.messages.getString("TauthExpired"));
                                    break;
                                case 17:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TransferExitError") + " : " + Main.messages.getString("ServiceNotSupported"));
                                        state = State.CloseRemoteAuthentication;
                                    } else {
                                        logger.warn("serviceNotSupported");
                                        state = State.Resend;
                                    }
                                    break;
                                case 19:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TransferExitError") + " : " + Main.messages.getString("IncorrectMessageLength"));
                                        state = State.CloseRemoteAuthentication;
                                    } else {
                                        logger.warn("incorrectMessageLengthOrInvalidFormat");
                                        state = State.Resend;
                                    }
                                    break;
                                case 33:
                                    SendError(Main.messages.getString("AuthenticationError") + " : " + Main.messages.getString("TachographBusy"));
                                    logger.error("busyRepeatRequest");
                                    term.DelayDownload(true);
                                    state = State.AuthenticationFailed;
                                    break;
                                case 34:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TransferExitError") + " : " + Main.messages.getString("ConditionNotCorrect"));
                                        state = State.CloseRemoteAuthentication;
                                    } else {
                                        logger.warn("conditionsNotCorrect");
                                        state = State.Resend;
                                    }
                                    break;
                                case 36:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TransferExitError") + " : " + Main.messages.getString("SequenceError"));
                                        // Past the retry limit, a sequence error is treated as
                                        // authenticated, so the download request still goes out.
                                        state = State.Authentificated;
                                    } else {
                                        logger.warn("requestSequenceError");
                                        state = State.Resend;
                                    }
                                    break;
                                case 49:
                                    if (errorcount > 5) {
                                        term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TransferExitError") + " : " + Main.messages.getString("RequestOutOfRange"));
                                        state = State.CloseRemoteAuthentication;
                                    } else {
                                        logger.warn("requestOutOfRange");
                                        state = State.Resend;
                                    }
                                    break;
                                case 120:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                case 127:
                                    term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TransferExitError") + " : " + Main.messages.getString("ServiceNotSupportedInActiveSession"));
                                    logger.warn("serviceNotSupportedInActiveSession");
                                    StartRemoteSession();
                                    // After restarting the session, continue as authenticated.
                                    state = State.Authentificated;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 62:
                            switch (resp[2]) {
                                case 120:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // falls through to the generic handling
                        default:
                            switch (resp[2]) {
                                case 120:
                                    state = State.WaitResponse;
                                    if (errorcount > 0) {
                                        errorcount--;
                                    }
                                    break;
                                default:
                                    SendError(Globals.Stringformat(Main.messages.getString("UnknownError"), Globals.getHexString(resp)), term);
                                    state = State.AuthenticationFailed;
                                    break;
                            }
                            break;
                    }
                }
                break;
                default:
                    // Even bytes 2 to 16 are sub-functions read from index 0; any other byte
                    // closes the authentication with an error.
                    if (resp[0] != 2 && resp[0] != 4 && resp[0] != 6 && resp[0] != 8 && resp[0] != 10 && resp[0] != 12
                            && resp[0] != 14 && resp[0] != 16) {
                        SendError(Globals.Stringformat(Main.messages.getString("UnknownError"), Globals.getHexString(resp)), term);
                        state = State.CloseRemoteAuthentication;
                    } else {
                        ProcessAuthentication(resp, 0);
                    }
                    break;
            }
        } catch (ArrayIndexOutOfBoundsException ex) { // this should never happen, something went wrong in the flow.
            logger.error("AnalyzeCANResp", ex);
            errorcount++;
            // Up to 9 short replies are retried with Resend, then the authentication fails.
            if (errorcount < 10) {
                state = State.Resend;
            } else {
                state = State.AuthenticationFailed;
            }
        }
    }

    /**
     * Maps the sub-function byte at index to the next step; for 4 the rest of the reply is the
     * card command stored in apdu. Errors 12 and 14 close the authentication, and past 20 (APDU
     * errors, or errorcount) the terminal is restarted.
     */
    private void ProcessAuthentication(byte[] resp, int index) {
        switch (resp[index]) {
            case 2:
                state = State.CompanyCardToVUDataNoData;
                break;
            case 4:
                state = State.CompanyCardToVUData;
                // Example: index 4 in a 10-byte reply copies bytes 5 to 9, five bytes.
                apdu = new byte[resp.length - (index + 1)];
                System.arraycopy(resp, index + 1, apdu, 0, resp.length - (index + 1));
                break;
            case 6:
                state = State.RemoteDownloadDataRequest;
                break;
            case 8:
                state = State.Authentificated;
                break;
            case 10:
                state = State.StartRemoteSession;
                break;
            case 12:
                term.setStatusMsg(Terminal.MessageType.Warning, "APDUError.");
                apduerror++;
                if (apduerror > 20) {
                    DisplayError(Main.messages.getString("TooManyAPDUErrors"));
                    Main.sc.RecconnectCard();
                    state = State.Restart;
                    break;
                }
                state = State.CloseRemoteAuthentication;
                break;
            case 14:
                errorcount++;
                if (errorcount > 20) {
                    SendError(Main.messages.getString("TooManyAuthenticationErrors"));
                    state = State.Restart;
                    break;
                }
                SendWarning(Main.messages.getString("AuthenticationError"));
                state = State.CloseRemoteAuthentication;
                break;
            case 16:
                SendError(Main.messages.getString("CompanyCardExpiredOrNotLocked"), 0);
                term.DelayDownload(false);
                state = State.AuthenticationFailed;
                break;
            default:
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("UnknownSubfunctionSetOrRoutineIdentifier"));
                break;
        }
    }

    /**
     * Parses a card download header into the shared fields and returns true when the download was
     * aborted, with the state already AbortDownload.
     */
    private boolean getCardData() {
        duplicate = false;
        if (resp.length < 17) {
            state = State.AbortDownload;
            return true;
        }
        dsize = Globals.ReadLongFromArray(resp, 0);
        downloadtime = Globals.ReadLongFromArray(resp, 4) * 1000L;
        // Terminals without a set date use their own current time, or the local clock when that is
        // 0.
        if (term.DateNotSet()) {
            if (term.getCurrenttime() > 0) {
                downloadtime = term.getCurrenttime() * 1000L;
            } else {
                downloadtime = System.currentTimeMillis();
            }
        }
        downloadstartdate = Globals.ReadLongFromArray(resp, 8) * 1000L;
        downloadeddays = Globals.ReadLongFromArray(resp, 12);
        downloadflag = resp[16];
        // Extended headers (108 bytes and up) carry the card number at 18, the surname at 35 and
        // the first name at 71 (35 bytes each, code page bytes at 34 and 70) and the issuing state
        // at 106.
        if ((resplength >= 108)) {
            CardNumber = new String(resp, 18, 16);
            try {
                HolderSurename = new String(resp, 35, 35, "ISO-8859-" + resp[34]);
            } catch (UnsupportedEncodingException ex) {
                logger.error("HolderSurename", ex.getMessage());
                HolderSurename = new String(resp, 35, 35);
            }
            HolderSurename = HolderSurename.trim();
            try {
                HolderFirstName = new String(resp, 71, 35, "ISO-8859-" + resp[70]);
            } catch (UnsupportedEncodingException ex) {
                logger.error("HolderFirstName", ex.getMessage());
                HolderFirstName = new String(resp, 71, 35);
            }
            HolderFirstName = HolderFirstName.trim();
            CardIssuingMemberState = resp[106];
            DriverCard d = DriverCard.getDriverCardbyCardNumber(CardNumber);
            if (d == null) {
                logger.info("Can't find driver : " + HolderFirstName + " " + HolderSurename + " card number : " + CardNumber);
            }
            logger.info("isManualdownload: " + term.isManualdownload() + " isWebinitializeddownload: " + term.isWebinitializeddownload() + " isCompanydownload: " + term.isCompanydownload());
            // Only automatic downloads of known cards are checked against the due date.
            if (d != null && !term.isManualdownload() && !term.isWebinitializeddownload() && !term.isCompanydownload()) {
                long daysleft = (Settings.getNextCardDownloadDate(d.getLastDownloadDate()) - System.currentTimeMillis()) / Globals.ONEDAYmS;
                logger.info("Days left for driver " + HolderFirstName + " " + HolderSurename + " : " + Long.toString(daysleft));
                logger.info("Last download :" + d.getLastDownloadDate() + " : " + Globals.getFormatedDayHour(d.getLastDownloadDate(), true));
                long nextdownload = Settings.getNextCardDownloadDate(d.getLastDownloadDate());
                logger.info("Download date :" + downloadtime + " : " + Globals.getFormatedDayHour(downloadtime, true));
                logger.info("Should be downloaded on :" + nextdownload + " : " + Globals.getFormatedDayHour(nextdownload, true));
                logger.info("Remainer : " + Math.abs(d.getLastDownloadDate() - downloadtime) % 3600000L + " difference :" + Math.abs(d.getLastDownloadDate() - downloadtime));
                // More than one whole day left: skip, record the card time, and pull the
                // terminal's next card date back to the card's due date if it is later or already
                // past.
                if (daysleft > 1) {
                    String msg = Globals.Stringformat(Main.messages.getString("NoDriverCardDownload"), HolderSurename, HolderFirstName, CardNumber, Long.toString(daysleft));
                    SendNotification(msg);
                    term.setCardLastDownloadDate(downloadtime, false);
                    if (term.getCardNextDownloadDate() > nextdownload) {
                        logger.info("Terminal next card download date (" + Globals.getFormatedDayHour(term.getCardNextDownloadDate(), true)
                                + ") was greater than card next download date(" + Globals.getFormatedDayHour(nextdownload, true)
                                + ")");
                        term.setCardNextDownloadDate(nextdownload);
                    }
                    if (term.getCardNextDownloadDate() < System.currentTimeMillis()) {
                        logger.info("Terminal next card download date (" + Globals.getFormatedDayHour(term.getCardNextDownloadDate(), true)
                                + ") was in the past.");
                        term.setCardNextDownloadDate(nextdownload);
                    }
                    state = State.AbortDownload;
                    return true;
                } else if (d.getLastDownloadDate() >= downloadtime) // the card was already downloaded at this time or later
                {
                    String msg;
                    if (d.getLastDownloadDate() == downloadtime) {
                        msg = Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloaded"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString());
                    } else {
                        msg = Globals.Stringformat(Main.messages.getString("DriverCardNewerDownload"), HolderSurename,
                                HolderFirstName, CardNumber,
                                d.getLastDownloadDateFormatString(), Globals.getFormatedDayHour(downloadtime, false));
                    }
                    SendNotification(msg);
                    state = State.AbortDownload;
                    return true;
                } else {
                    // Example: last download 10:00 and card time 13:00 the same day differ by
                    // exactly 3 hours, so the card counts as already downloaded.
                    if ((Math.abs(d.getLastDownloadDate() - downloadtime) % (60 * 60 * 1000)) == 0 && Math.abs(d.getLastDownloadDate() - downloadtime) < Globals.ONEDAYmS) {
                        // Times differ only by whole hours within a day
                        String msg = Globals.Stringformat(Main.messages.getString("DriverCardAlreadyDownloadedDate"), HolderSurename, HolderFirstName, CardNumber, d.getLastDownloadDateFormatString(), Globals.getFormatedDayHour(downloadtime, false));
                        SendNotification(msg);
                        state = State.AbortDownload;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finishes a card download: the slot from the state or flags, the signature check, the file
     * move and server reports, then the next slot.
     */
    private void CardDownloaded() {
        byte S = 0;
        if (state == State.DownloadCard1Data) {
            S = 1;
        } else if (state == State.DownloadCard2Data) {
            S = 2;
        } else {
            if (term.getDownloadCard1()) {
                S = 1;
            } else if (term.getDownloadCard2()) {
                S = 2;
            }
        }
        // A signature failure marks the slot (both when it is unknown) for deletion, delays, and
        // skips to the next slot without moving the file.
        if (!Settings.isDisableSignatureCheck()) {
            if (CheckDriverFile(filename)) {
                SendError(Main.messages.getString("DriverCardSignatureError"));
                switch (S) {
                    case 1:
                        term.setDeletecard1(true);
                        break;

                    case 2:
                        term.setDeletecard2(true);
                        break;
                    default:
                        term.setDeletecard1(true);
                        term.setDeletecard2(true);
                        break;
                }
                term.DelayDownload(false);
                DownloadNext();
                return;
            }
        }
        if (downloadtime == 0) { // no date was received, set date as last activity date
            TachoParser tachoParser = new TachoParser(logger);
            downloadtime = tachoParser.GetLastActivityDate(filename) * 1000L;
            logger.info("The download date was 0, changed it to the last activity date.");
        }
        FileNameExpander newfilename = new FileNameExpander(downloadtime, logger);
        newfilename.SetFormatFlags(Settings.getFileFormat(), Settings.getCardFilename(), Settings.getVehicleFilename());
        newfilename.SetInputFile(filename);
        String newname = Settings.getStorageDirectory();
        // Optional per-driver folder named from the first and last names.
        if (Settings.getSeparateDir()) {
            newname = newname + Globals.ReplaceSpecialChars(newfilename.firstnames + " " + newfilename.lastnames) + File.separator;
        }
        newname += newfilename.GetResult();
        byte[] cardnumber = newfilename.GetCardNumber();
        String LastName = newfilename.GetLastname();
        String FirstName = newfilename.GetFirstname();
        DriverCard driver = DriverCard.getDriverCardbyCardNumber(newfilename.GetCardNumberString());

        seq = 0;
        if (!newname.equals("")) {
            File newfile = move(filename, newname);
            if (newfile != null) {
                String FileName = newfile.getName();
                term.setStatusMsg(Terminal.MessageType.Success, Globals.Stringformat(Main.messages.getString("CardDateDownloadedTo"), FileName));
                if (driver != null) {
                    driver.setStatusMsg(DriverCard.MessageType.Success, Globals.Stringformat(Main.messages.getString("CardDateDownloadedTo"), FileName));
                }
                if (!term.isDontupdatedownloaddate()) {
                    byte[] termid = term.getID().getBytes();
                    byte[] lastname = LastName.getBytes(StandardCharsets.UTF_8);
                    byte[] firstname = FirstName.getBytes(StandardCharsets.UTF_8);
                    byte[] fn = FileName.getBytes(StandardCharsets.UTF_8);
                    // Size: 16-byte card number, 4-byte time and three terminators, the names,
                    // terminal ID, file name, a terminator, a 32-byte hash and 0x02; server
                    // version 3 and up adds a 4-byte expiry and a 2-byte language.
                    int buffsize = 16 + 7 + lastname.length + firstname.length + termid.length + fn.length + 1 + 32 + 1;
                    if (Main.ServerVersion >= 3) {
                        buffsize += 6;
                    }
                    int oversize = 0;
                    // Frames carry at most 255 bytes, so the excess is cut from the end of the
                    // file name: a 270-byte total cuts 15 bytes.
                    if (buffsize > 255) {
                        oversize = buffsize - 255;
                        buffsize = 255;
                    }
                    send = new byte[buffsize];
                    int index = 0;
                    System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
                    index += cardnumber.length;
                    // Card numbers shorter than 16 bytes are padded with zeros.
                    if (cardnumber.length < 16) {
                        for (int remaining = 16 - cardnumber.length; remaining > 0; remaining--) {
                            send[index++] = (byte) 0;
                        }
                    }
                    Globals.WriteLongToArray(downloadtime / 1000, send, index);
                    index += 4;
                    System.arraycopy(termid, 0, send, index, termid.length);
                    index += termid.length;
                    send[index++] = 0;
                    System.arraycopy(lastname, 0, send, index, lastname.length);
                    index += lastname.length;
                    send[index++] = 0;
                    System.arraycopy(firstname, 0, send, index, firstname.length);
                    index += firstname.length;
                    send[index++] = 0;
                    System.arraycopy(fn, 0, send, index, fn.length - oversize);
                    index += fn.length - oversize;
                    send[index++] = 0;
                    fn = newfilename.getHash().getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(fn, 0, send, index, fn.length);
                    index += fn.length;
                    send[index++] = 0x02;
                    if (Main.ServerVersion >= 3) {
                        Globals.WriteLongToArray(newfilename.getCardexpirydate(), send, index);
                        index += 4;
                        System.arraycopy(newfilename.getCardHolderPreferredLanguage().getBytes(), 0, send, index, 2);
                        index += 2;
                    }
                    SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_COMMAND, (byte) 0, Globals.ResponseTimeout);
                    // The local driver list is updated to match what was reported.
                    if (driver == null) {
                        DriverCard driverCard = new DriverCard(cardnumber, downloadtime, term.getID(), LastName, FirstName);
                        Main.DriverCards.add(driverCard);
                        Main.TermTable.DriverTableDataInserted(driverCard);
                    } else {
                        driver.setCardNumber(cardnumber);
                        driver.setLastRDU(term);
                        driver.setFirstName(FirstName);
                        driver.setLastName(LastName);
                        driver.setLastDownloadDate(downloadtime);
                    }
                    term.setCardLastDownloadDate(downloadtime, true);
                    // Drivercard interval calculation
                    if (!term.SendingDriverCardChange())
                    {
                        // The reverse of the abort case: the count drops by DownloadDecrease[i];
                        // at 0 or below, the interval steps down one bracket and the count
                        // restarts from that bracket's Downloadcount plus the deficit, floored at
                        // 0, and at the lowest bracket the count becomes 0.
                        int i = 0;
                        long interval = term.getCarddownloadinterval();
                        long count = term.getCarddownloadcount();

                        if (interval < Globals.Intervals[0]) {
                            interval = Globals.Intervals[0];
                        } else if (interval > Globals.Intervals[Globals.Intervals.length - 1]) {
                            interval = Globals.Intervals[Globals.Intervals.length - 1];
                        }
                        do {
                            if (Globals.Intervals[i] <= interval && interval < (Globals.Intervals[i + 1] - 1)) {
                                count -= Globals.DownloadDecrease[i];
                                if (count <= 0) {
                                    if (i > 0) {
                                        interval = Globals.Intervals[--i];
                                        count += Globals.Downloadcount[i];
                                        if (count < 0) {
                                            count = 0;
                                        }
                                    } else {
                                        count = 0;
                                    }
                                }
                                break;
                            }
                            i++;
                        } while (i < Globals.Intervals.length - 1);

                        term.setCarddownloadinterval(interval);
                        term.setCarddownloadcount(count);
                        // 29 bytes: date, interval and count (4 bytes each), the 16-byte card
                        // number and a terminator; the slot goes in the sequence byte.
                        send = new byte[29];
                        index = 0;
                        Globals.WriteLongToArray(term.getCardLastDownloadDate() / 1000, send, index);
                        index += 4;
                        Globals.WriteLongToArray(term.getCarddownloadinterval() / 1000, send, index);
                        index += 4;
                        Globals.WriteLongToArray(term.getCarddownloadcount(), send, index);
                        index += 4;
                        System.arraycopy(cardnumber, 0, send, index, cardnumber.length);
                        index += cardnumber.length;
                        if (cardnumber.length < 16) {
                            for (int remaining = 16 - cardnumber.length; remaining > 0; remaining--) {
                                send[index++] = (byte) 0;
                            }
                        }
                        send[index++] = 0;
                        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION, S, Globals.ResponseTimeout);
                    }
                    // Remembers the holder's card number read from the header for this slot.
                    if (S == 1) {
                        term.setLastdrivercard1number(CardNumber);
                    } else if (S == 2) {
                        term.setLastdrivercard2number(CardNumber);
                    }
                } else {
                    // Without a date update, the slot is marked for deletion and a new due date is
                    // set.
                    switch (S) {
                        case 1:
                            term.setDeletecard1(true);
                            break;
                        case 2:
                            term.setDeletecard2(true);
                            break;
                        default:
                            term.setDeletecard1(true);
                            term.setDeletecard2(true);
                            break;
                    }
                    term.setCardNextDownloadDate();
                }
                DownloadNext();
                if (Settings.isUploadeToTachosafe()) {
                    Main.uploader.AddNewAPIFile(newfile.getAbsolutePath(), term.getID(), -1L);
                }
                if (Settings.isFTP()) {
                    Main.uploader.AddNewFTPFile(newfile.getAbsolutePath(), term.getID(), -1L, Globals.ReplaceSpecialChars(newfilename.firstnames + " " + newfilename.lastnames));
                }
            } else {
                term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("CantRenameTheDownloadedDriverCard"));
                if (driver != null) {
                    driver.setStatusMsg(DriverCard.MessageType.Error, Main.messages.getString("CantRenameTheDownloadedDriverCard"));
                }
            }
        } else {
            // An empty storage name requests every part again from the start.
            term.setStatusMsg(Terminal.MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
            if (driver != null) {
                driver.setStatusMsg(DriverCard.MessageType.Error, Main.messages.getString("TachographDownloadedFileError"));
            }
            term.setDownloadAll();
            state = State.InitializeDownload;
        }
    }

    /**
     * Moves the file to newname, creating folders as needed and adding (1), (2) before the
     * extension while the name is taken, so a.ddd becomes a(1).ddd. If renameTo fails, the file is
     * copied and the source deleted. Returns the new file, or null after showing an error.
     */
    public File move(String filename, String newname) {
        File file = new File(filename);
        File newfile = new File(newname);
        if (!newfile.getParentFile().exists()) {
            boolean res = newfile.getParentFile().mkdirs();
            if (!res) {
                DisplayError(Globals.Stringformat(Main.messages.getString("CantCreateDirectory"), newfile.getParent()));
            }
        }
        if (newfile.exists()) {
            int i = 1;
            int extplace = newname.lastIndexOf(".");
            String name = newname.substring(0, extplace);
            String ext = newname.substring(extplace, newname.length());
            while (newfile.exists() && i < Integer.MAX_VALUE) {
                newfile = new File(name + "(" + String.valueOf(i++) + ")" + ext);
            }
        }
        try {
            boolean success = file.renameTo(newfile);
            if (success) {
                return newfile;
            } else {
                try (InputStream inStream = new FileInputStream(file); OutputStream outStream = new FileOutputStream(newfile)) {
                    byte[] buffer = new byte[1024];

                    int length;
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                }
                file.delete();
                logger.warn("Couldn't rename the file {} to {} copied.", file.toString(), newfile.toString());
                return newfile;
            }
        } catch (SecurityException | NullPointerException | IOException ex) {
            DisplayError(ex.getMessage());
            return null;
        }
    }

    /**
     * Shows at most one tray balloon per session, then records the error on the terminal, sending
     * it to the server once a connection exists.
     */
    private void DisplayError(String error) {
        if (Main.displayconnectionerror) {
            Main.displayconnectionerror = false;
            Main.trayIcon.displayMessage(Main.GetName() + Main.messages.getString("ErrorTitle"), error, TrayIcon.MessageType.ERROR);
        }
        if (term != null) {
            if (com == null) {
                term.setStatusMsg(Terminal.MessageType.Error, error);
            } else {
                SendError(error);
            }
        }
    }

    /**
     * Send error to server.
     *
     * @param error
     * @param disconnect
     */
    public void SendError(String error, int disconnect) {
        // The sequence byte carries disconnect, and 1 also marks the terminal offline; no reply is
        // awaited.
        logger.error(error);
        term.setStatusMsg(Terminal.MessageType.Error, error);
        byte[] msg = error.getBytes(StandardCharsets.UTF_8);
        SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_ERROR_MESSAGE, (byte) disconnect);
        if (disconnect == 1) {
            term.setTerminalState(Terminal.StateOffline);
        }
    }

    public void SendError(String message) {
        SendLog(message, Terminal.MessageType.Error, term);
    }

    public void SendError(String message, Terminal terminal) {
        SendLog(message, Terminal.MessageType.Error, terminal);
    }

    public void SendNotification(String message) {
        SendLog(message, Terminal.MessageType.Info, term);
    }

    public void SendNotification(String message, Terminal terminal) {
        SendLog(message, Terminal.MessageType.Info, terminal);
    }

    public void SendWarning(String message) {
        SendLog(message, Terminal.MessageType.Warning, term);
    }

    public void SendWarning(String message, Terminal terminal) {
        SendLog(message, Terminal.MessageType.Warning, terminal);
    }

    public void SendSuccess(String message) {
        SendLog(message, Terminal.MessageType.Success, term);
    }

    public void SendSuccess(String message, Terminal terminal) {
        SendLog(message, Terminal.MessageType.Success, terminal);
    }

    /**
     * Sends a log line to the server: the terminal ID, a space, then the UTF-8 message cut so the
     * frame stays within 255 bytes; the sequence byte carries the kind: 1 error, 2 info, 3
     * warning, 4 success. seq is saved and restored because SendCommand may overwrite it, and a
     * 100 ms pause follows each message.
     */
    private void SendLog(String message, Terminal.MessageType type, Terminal terminal) {
        if (message.length() == 0) {
            return;
        }
        byte[] m = message.getBytes(StandardCharsets.UTF_8);
        int length = m.length;
        if (length > 254) {
            length = 254;
        }

        int pos;
        byte[] msg;
        if (terminal == null) {
            pos = 0;
            msg = new byte[1 + length];
        } else {
            pos = terminal.getIDBytes().length;
            // Example: a 17-byte ID leaves 255 - 18 = 237 bytes for the message.
            if (length + pos + 1 > 255) {
                length = 255 - (pos + 1);
            }
            msg = new byte[terminal.getID().length() + 1 + length];
            System.arraycopy(terminal.getIDBytes(), 0, msg, 0, pos);
        }
        msg[pos] = 0x20;
        System.arraycopy(m, 0, msg, pos + 1, length);
        byte prevseq = seq;
        switch (type) {
            case Info:
                if (terminal != null) {
                    terminal.setStatusMsg(Terminal.MessageType.Info, message);
                } else {
                    logger.info(message);
                }
                SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 2);

                break;
            case Success:
                if (terminal != null) {
                    terminal.setStatusMsg(Terminal.MessageType.Success, message);
                } else {
                    logger.info(message);
                }
                SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 4);
                break;
            case Warning:
                if (terminal != null) {
                    terminal.setStatusMsg(Terminal.MessageType.Warning, message);
                } else {
                    logger.warn(message);
                }
                SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 3);

                break;
            case Error:
                if (terminal != null) {
                    terminal.setStatusMsg(Terminal.MessageType.Error, message);
                } else {
                    logger.error(message);
                }
                SendCommand(msg, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_SERVER, CommProt.PROTOCOL_PARAM_SEND_LOG_MESSAGE, (byte) 1);
                break;
            default:
                break;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            logger.error("SendLog sleep : ", ex);
        }
        seq = prevseq;
    }

    /**
     * Asks the terminal for the parameter RDI currently points at; the SENDING_RDI reply stores
     * the value and returns to this step.
     */
    void ReadParameter() {
        send = RDI.getRDIByte();
        SendAnalyzeResp(send, CommProt.PROTOCOL_SOURCE_CLIENT, CommProt.PROTOCOL_DEST_TERMINAL, CommProt.PROTOCOL_PARAM_SEND_RDI, (byte) 0, Globals.ResponseTimeout);
    }
}
