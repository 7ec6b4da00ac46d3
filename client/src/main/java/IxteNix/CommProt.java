/*
 * Opens one TCP connection to the server, either directly or through a SOCKS proxy as
 * Settings.getConnectionType selects, and exchanges framed messages over it. SendCommand builds
 * each frame from a source/destination byte, a param code from the constants here, a sequence
 * byte, a length byte, the payload and an XOR checksum, then hands it to Write. ReadResponse reads
 * one such frame back, using the length byte to know how much follows the header, while Read and
 * available give raw access to the same input stream. The constructor sets up the socket and both
 * streams once, and every read, write and Close shares them.
 */
package IxteNix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.slf4j.Logger;

public class CommProt {

    /**
     * Set once by InitComProt; every constructor throws when connecting fails, so no instance is
     * returned with this left unset.
     */
    private Socket requestSocket;

    /**
     * Both streams come from requestSocket right after it connects and serve every read and write
     * until Close.
     */
    private OutputStream outputStream;

    private InputStream inputStream;

    /**
     * Byte count of the last Read; only Read writes or reads it.
     */
    private int readlength;
    
    /**
     * Replaced by the caller's logger in the four-argument constructor.
     */
    private Logger logger = org.slf4j.LoggerFactory.getLogger(CommProt.class);

    /**
     * Source codes fill the high nibble of a frame's first byte, so only 0x0 to 0xF fit;
     * SendCommand shifts them left by 4 and masks with 0xF0.
     */
    public final static byte PROTOCOL_SOURCE_SERVER = 0x01;
    public final static byte PROTOCOL_SOURCE_CLIENT = 0x02;
    public final static byte PROTOCOL_SOURCE_SMARTCARD = 0x03;
    public final static byte PROTOCOL_SOURCE_TERMINAL = 0x04;
    public final static byte PROTOCOL_SOURCE_CAN = 0x05;
    public final static byte PROTOCOL_SOURCE_DOWNLOAD = 0x07;
    public final static byte PROTOCOL_SOURCE_CARD1 = 0x08;
    public final static byte PROTOCOL_SOURCE_CARD2 = 0x09;
    public final static byte PROTOCOL_SOURCE_FW = 0x0A;
    
    /**
     * Destination codes fill the low nibble of that same byte and are masked with 0x0F.
     */
    public final static byte PROTOCOL_DEST_IDENT = 0x00;
    public final static byte PROTOCOL_DEST_SERVER = 0x01;
    public final static byte PROTOCOL_DEST_CLIENT = 0x02;
    public final static byte PROTOCOL_DEST_TERMINAL = 0x04;
    public final static byte PROTOCOL_DEST_CAN = 0x05;
    public final static byte PROTOCOL_DEST_DOWNLOAD = 0x07;
    public final static byte PROTOCOL_DEST_CARD1 = 0x08;
    public final static byte PROTOCOL_DEST_CARD2 = 0x09;
    public final static byte PROTOCOL_DEST_FW = 0x0A;
    
    
    /**
     * Param codes travel whole as the second frame byte.
     */
    public final static byte PROTOCOL_PARAM_IDENTIFICATION = 0x01;
    public final static byte PROTOCOL_PARAM_CONNECTING = 0x02;
    public final static byte PROTOCOL_PARAM_CONNECTED_TO_SERVER = 0x03;
    public final static byte PROTOCOL_PARAM_LOGIN_ERROR = 0x04;
    public final static byte PROTOCOL_PARAM_NOT_CONNECTED_TO_TERMINAL = 0x05;
    public final static byte PROTOCOL_PARAM_CONNECTED_TO_WRONG_SERVER = 0x06;
    public final static byte PROTOCOL_PARAM_USER_NOT_ACTIVE = 0x07;

    public final static byte PROTOCOL_PARAM_SEND_TERMINAL_IDS = 0x10;
    public final static byte PROTOCOL_PARAM_SENDING_TERMINAL_IDS = 0x11;
    public final static byte PROTOCOL_PARAM_TERMINAL_CONNECTED = 0x12;
    public final static byte PROTOCOL_PARAM_TERMINAL_DISCONNECTED = 0x13;
    public final static byte PROTOCOL_PARAM_SEND_COMPANY_LIST = 0x14;
    public final static byte PROTOCOL_PARAM_SENDING_COMPANY_LIST = 0x15;
    public final static byte PROTOCOL_PARAM_SEND_ALL_TERMINAL_IDS = 0x16;
    public final static byte PROTOCOL_PARAM_SENDING_ALL_TERMINAL_IDS = 0x17;
    
    public final static byte PROTOCOL_PARAM_CONNECT_TO_TERMINAL = 0x20;
    public final static byte PROTOCOL_PARAM_CONNECTED_TO_TERMINAL = 0x21;
    public final static byte PROTOCOL_PARAM_TERMINAL_NOT_CONNECTED = 0x22;
    public final static byte PROTOCOL_PARAM_ACCESS_DENEID = 0x23;
    public final static byte PROTOCOL_PARAM_TERMINAL_NOT_IN_DATABASE = 0x24;
    public final static byte PROTOCOL_PARAM_TERMINAL_BUSY = 0x25;
    
    public final static byte PROTOCOL_PARAM_AUTHENTIFICATED = 0x30;
    public final static byte PROTOCOL_PARAM_DOWNLOADED = 0x31;
    public final static byte PROTOCOL_PARAM_DOWNLOAD_FAILED = 0x32;
    public final static byte PROTOCOL_PARAM_SEND_TACHOGRAPH_DATA = 0x33;
    public final static byte PROTOCOL_PARAM_SENDING_TACHOGRAPH_DATA = 0x34;
    public final static byte PROTOCOL_PARAM_SEND_CARD1_DATA = 0x35;
    public final static byte PROTOCOL_PARAM_SENDING_CARD1_DATA = 0x36;
    public final static byte PROTOCOL_PARAM_SEND_CARD2_DATA = 0x37;
    public final static byte PROTOCOL_PARAM_SENDING_CARD2_DATA = 0x38;
    public final static byte PROTOCOL_PARAM_SENDING_COMPLETE = 0x39;
    public final static byte PROTOCOL_PARAM_NO_LAST_DOWNLOAD = 0x3A;
    public final static byte PROTOCOL_PARAM_UPDATE_TACHOGRAPH_DOWNLOAD = 0x3B;
    public final static byte PROTOCOL_PARAM_RESPONSE_TACHOGRAPH_DOWNLOAD = 0x3C;
    public final static byte PROTOCOL_PARAM_DOWNLOAD_COMPLETE = 0x3D;
    public final static byte PROTOCOL_PARAM_ABORT_SEND_DOWNLOAD = 0x3E;
    public final static byte PROTOCOL_PARAM_SEND_DOWNLOAD_ABORTED = 0x3F;
    public final static byte PROTOCOL_PARAM_SEND_FW = 0x40;
    public final static byte PROTOCOL_PARAM_SENDING_FW = 0x41;
    public final static byte PROTOCOL_PARAM_FW_SENT = 0x42;
    public final static byte PROTOCOL_PARAM_FW_WRITTEN = 0x43;
    public final static byte PROTOCOL_PARAM_FW_TO_BIG = 0x44;
    public final static byte PROTOCOL_PARAM_FW_ERROR = 0x45;
    public final static byte PROTOCOL_PARAM_ERASE_TACHOGRAPH_DOWNLOAD = 0x46;
    public final static byte PROTOCOL_PARAM_TACHOGRAPH_DOWNLOAD_ERASED = 0x47;
    public final static byte PROTOCOL_PARAM_ERASE_CARD_1_DOWNLOAD = 0x48;
    public final static byte PROTOCOL_PARAM_CARD_1_DOWNLOAD_ERASED = 0x49;
    public final static byte PROTOCOL_PARAM_ERASE_CARD_2_DOWNLOAD = 0x4A;
    public final static byte PROTOCOL_PARAM_CARD_2_DOWNLOAD_ERASED = 0x4B;
    public final static byte PROTOCOL_PARAM_FORMAT_FILES_SYSTEM = 0x4C;
    public final static byte PROTOCOL_PARAM_FILES_SYSTEM_FORMATED = 0x4D;

    public final static byte PROTOCOL_PARAM_RESTART_TERMINAL = 0x50;
    public final static byte PROTOCOL_PARAM_TERMINAL_RESTARTING = 0x51;
    
    public final static byte PROTOCOL_PARAM_CHECK_ONLINE_STATUS = 0x60;
    public final static byte PROTOCOL_PARAM_ONLINE = 0x61;
    public final static byte PROTOCOL_PARAM_CHECK_CONNECTION_STATUS = 0x64;
    public final static byte PROTOCOL_PARAM_CONNECTION_OK = 0x65;
    public final static byte PROTOCOL_PARAM_CHECK_DOWNLOAD_STATUS = 0x66;
    public final static byte PROTOCOL_PARAM_SEND_DOWNLOAD_STATUS = 0x67;
    public final static byte PROTOCOL_PARAM_SEND_RDI = 0x68;
    public final static byte PROTOCOL_PARAM_SENDING_RDI = 0x69;
    
    public final static byte PROTOCOL_PARAM_SEND_COMPANY_CARDS = 0x70;
    public final static byte PROTOCOL_PARAM_SENDING_COMPANY_CARDS = 0x71;
    public final static byte PROTOCOL_PARAM_EXECUTE_COMPANY_CARD_COMMAND = 0x72;
    public final static byte PROTOCOL_PARAM_RESPONSE_COMPANY_CARD_COMMAND = 0x73;
    public final static byte PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS = 0x74;
    public final static byte PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS = 0x75;
    public final static byte PROTOCOL_PARAM_SEND_ALL_COMPANY_CARDS_V2 = 0x76;
    public final static byte PROTOCOL_PARAM_SENDING_ALL_COMPANY_CARDS_V2 = 0x77;
    
    public final static byte PROTOCOL_PARAM_UPDATE_COMPANY_CARD_DATA = 0x78;
    public final static byte PROTOCOL_PARAM_RESPONSE_UPDATE_COMPANY_CARD_DATA = 0x79;
    public final static byte PROTOCOL_PARAM_COMPANY_CARD_CHANGE = 0x7A;
    
    /**
     * Java bytes are signed, so codes from 0x80 up need a cast and hold negative values, e.g. 0x80
     * is -128, and the same goes for the 0xF1 to 0xF6 group; compare them as bytes, or mask with
     * 0xFF before comparing with ints.
     */
    public final static byte PROTOCOL_PARAM_SEND_DRIVER_CARDS = (byte) (0x80);
    public final static byte PROTOCOL_PARAM_SENDING_DRIVER_CARDS = (byte) (0x81);
    public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_COMMAND = (byte) (0x82);
    public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_RESPONSE = (byte) (0x83);
    public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION = (byte) (0x84);
    public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DOWNLOAD_INFORMATION_RESPONSE = (byte) (0x85);
    public final static byte PROTOCOL_PARAM_UPDATE_DRIVER_CARD_DISPLAY_ERROR = (byte) (0x86);
    public final static byte PROTOCOL_PARAM_SEND_ALL_DRIVER_CARDS = (byte) (0x87);
    public final static byte PROTOCOL_PARAM_SENDING_ALL_DRIVER_CARDS = (byte) (0x88);
    
    public final static byte PROTOCOL_PARAM_DRIVER_CARD_INSERTED = (byte) (0x89);
    public final static byte PROTOCOL_PARAM_DRIVER_CARD_REMOVED = (byte) (0x8A);    
    
    public final static byte PROTOCOL_PARAM_GET_WIFI_AP_LIST = (byte) (0xA0);
    public final static byte PROTOCOL_PARAM_SENDING_WIFI_AP_LIST = (byte) (0xA1);
    public final static byte PROTOCOL_PARAM_SET_WIFI_AP_LIST = (byte) (0xA2);
    public final static byte PROTOCOL_PARAM_RECEIVE_WIFI_AP_LIST = (byte) (0xA3);
    public final static byte PROTOCOL_PARAM_WIFI_AP_LIST_SENT = (byte) (0xA4);
    
    public final static byte PROTOCOL_PARAM_SEND_COMMAND_TO_CLIENT = (byte) (0xB0);
    
    public final static byte PROTOCOL_INITIALIZE_DRIVER_CARD_DOWNLOAD = (byte) 0x01;
    public final static byte PROTOCOL_INITIALIZE_TACHOGRAPH_DOWNLOAD = (byte) 0x02;
    public final static byte PROTOCOL_WEB_INITIALIZED_DOWNLOAD = (byte) 0x03;
    
    
    public final static byte PROTOCOL_PARAM_SEQUENCE_ERROR = (byte)0xF1;
    public final static byte PROTOCOL_PARAM_DISCONNECTED = (byte)0xF2;
    public final static byte PROTOCOL_PARAM_TO_MANY_CONNECTIONS = (byte)0xF3;
    public final static byte PROTOCOL_PARAM_SEND_ERROR_MESSAGE= (byte)0xF4;
    public final static byte PROTOCOL_PARAM_SEND_LOG_MESSAGE = (byte)0xF5;
    public final static byte PROTOCOL_PARAM_LOG_MESSAGE_WRITTEN = (byte)0xF6;
    
    public final static byte PROTOCOL_COMPANY_CARD_COMMAND_INSERT = (byte) 1;
    public final static byte PROTOCOL_COMPANY_CARD_COMMAND_UPDATE = (byte) 2;
    public final static byte PROTOCOL_COMPANY_CARD_COMMAND_DELETE = (byte) 3;
    

    /**
     * Connects to the built-in host on port 4040; like the other constructors, it throws
     * CommException if the connection can't be made.
     */
    CommProt() throws CommException {
        InitComProt("server.example", 4040);
    }
    
    CommProt(String server) throws CommException {
        InitComProt(server, 4040);
    }
    
    CommProt(String server, int port) throws CommException {
        InitComProt(server, port);
    }
    
    /**
     * The logger is set before connecting so that the connection message already goes to the
     * caller's logger.
     */
    CommProt(String server, int port, Logger l) throws CommException {
        logger = l;
        InitComProt(server, port);
    }

    /**
     * Half-closes input and output before closing the socket, then closes both streams; an
     * IOException at any step skips the rest and is rethrown as CommException carrying its text.
     */
    public void Close() throws CommException {
        if(requestSocket.isConnected()) {
            try {
                if (!requestSocket.isInputShutdown())
                    requestSocket.shutdownInput();
                if (!requestSocket.isOutputShutdown())
                    requestSocket.shutdownOutput();
                if (!requestSocket.isClosed())
                    requestSocket.close();
                inputStream.close();
                outputStream.close();
            } catch (IOException ioException) {
                throw new CommException(ioException.toString());
            }
        }
        logger.info("Connection Closed");
    }
    
    
  /**
   * Connection types 0 and 2 take the same direct path and type 1 goes through the proxy;
   * keep-alive is turned on in each case, and the streams are fetched only once the socket is
   * connected.
   */
  private void InitComProt(String server, int port) throws CommException {
    try {
        switch (Settings.getConnectionType()) {
            case 0:
                    requestSocket = new Socket(server, port);
                    requestSocket.setKeepAlive(true);
                break;
            case 1:
                    // SOCKS proxy with credentials from the settings
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            // Settings is read on each authentication request, not when the socket
                            // is made; since Authenticator.setDefault is JVM-wide, this answers
                            // requests from any connection in the process.
                            return new PasswordAuthentication(Settings.getProxySOCKSUsername(), Settings.getProxySOCKSPassword().toCharArray());
                        }
                    });
                    // Unlike the direct cases, a proxy socket is created unconnected and needs the
                    // explicit connect below, which has no timeout and blocks until it connects or
                    // fails.
                    requestSocket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(Settings.getProxySOCKSServername(), Settings.getProxySOCKSPort())));
                    requestSocket.setKeepAlive(true);
                    SocketAddress endpoint = new InetSocketAddress(server, port);
                    requestSocket.connect(endpoint);
                break;
            case 2:
                    requestSocket = new Socket(server, port);
                    requestSocket.setKeepAlive(true);
                break;
        }
        outputStream = requestSocket.getOutputStream();
        inputStream = requestSocket.getInputStream();
        logger.info("Connected to {} in port {}", server,  Integer.toString(port));
    } catch (SecurityException ex) {
        // SecurityException and UnknownHostException get localized messages from Main.messages;
        // other I/O errors keep their own text.
        throw new CommException(Main.messages.getString("SecurityException"));
    } catch (UnknownHostException ex) {
        throw new CommException(Main.messages.getString("UnknownHost"));
    } catch (IOException ioException) {
        throw new CommException(ioException.toString());
    }
  }

    public boolean isConnected() {
        return requestSocket.isConnected();
    }

    /**
     * Returns 0 when the stream errors, the same as when nothing is buffered.
     */
    public int available() {
        try {
            return (inputStream.available());
        } catch (IOException ex) {
            logger.warn("Available Error : {}", ex);
            return (0);
        }
    }

    /**
     * With the default minimum of 0 bytes the wait loop never runs, so this reads whatever is
     * already buffered and returns at once.
     */
    public int Read(byte[] resp) {
        return Read(resp, 1000, 0);
    }

    public int Read(byte[] resp, int wait) {
        return Read(resp, wait, 0);
    }

    /**
     * Polls with 1 ms sleeps until at least read bytes are buffered, counting passes in t, and
     * returns 0 if wait passes go by first. It then takes no more than is buffered and at most
     * resp.length - 1 bytes, so the read does not block, and writes a 0 after the last byte; e.g.
     * 10 bytes buffered into a 4-byte array gives 3 bytes plus a 0 at resp[3].
     */
    public int Read(byte[] resp, int wait, int read) {
        int t = 0;

        try {
            while((inputStream.available() < read) && (t < wait)) {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    logger.warn("Read Error : {}", e);
                }
                t++;
            }
            // A wait of 0 always ends here with 0, since t starts at 0.
            if (t >= wait)
                return(0);
            readlength = inputStream.read(resp, 0, Math.min(inputStream.available(), resp.length - 1));
            resp[readlength] = 0;
            return (readlength);
        } catch (IOException e) {
            logger.warn("Read Error : {}", e);
        }
        return 0;
    }

    public int ReadResponse(byte[] resp) {
        return ReadResponse(resp,1000);
    }

    /**
     * Reads one frame as SendCommand lays it out: four header bytes with the payload length in
     * resp[3], then payload and checksum. It returns -1 when the peer closed the stream or the
     * socket failed, 0 on timeout or other I/O error, 5 for a frame with no payload, and otherwise
     * the number of bytes placed in resp.
     */
    public int ReadResponse(byte[] resp, int wait) {
        int t = 0;
        int read = 5;
        int readed = 0;
        int payloadRead;

        // A negative wait becomes 1, so the call only succeeds if the first five bytes are already
        // buffered.
        if (wait < 0) wait = 1;

        try {
            // Waits in 100 ms steps, so wait is in effect rounded up to a multiple of 100 ms.
            while((inputStream.available() < read) && (t < wait)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    logger.warn("ReadResponse Error : {}", e);
                }
                t += 100;
            }
            // From here each blocking read waits at most wait ms before throwing
            // SocketTimeoutException, which returns 0.
            requestSocket.setSoTimeout(wait);
            if (t >= wait)
                return(0);
            // Five bytes: the four header bytes plus the first payload or checksum byte, which is
            // why the count still to read below is the length byte alone.
            readed = inputStream.read(resp, 0, read);
            if (readed == -1) return(-1);
            // a leading zero byte is dropped, so one more payload byte is still pending
            if (resp[0] == 0) {
                // After the shift only the four header bytes are kept and the length byte sits in
                // resp[3], so one extra byte must still be read; e.g. length 3 needs 4 more bytes
                // instead of 3.
                resp[0] = resp[1];
                resp[1] = resp[2];
                resp[2] = resp[3];
                resp[3] = resp[4];
                readed--;
                read = (resp[3]&0xFF) + 0x01;
            }
            else
                read = resp[3]&0xFF;
            // Only a zero length without a leading zero gets here, where the five bytes read are
            // the whole header and checksum.
            if (read <= 0) return 5;
            // Clamps the rest to the space left in resp; e.g. a 20-byte buffer already holding 5
            // bytes takes at most 15 more, and any excess stays in the stream.
            read = Math.min(read, resp.length - readed);
            t = 0;
            requestSocket.setSoTimeout(wait);
            // A second wait of up to wait ms for the rest; reading starts afterwards even if fewer
            // bytes arrived, leaning on the socket timeout.
            while((inputStream.available() < read) && (t < wait)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logger.warn("ReadResponse Error : {}", e);
                }
                t += 100;
            }
            // the payload may come in several pieces; each read waits up to the socket timeout
            payloadRead = 0;
            while (payloadRead < read) {
                int n = inputStream.read(resp, readed + payloadRead, read - payloadRead);
                // -1 here means the peer closed the stream before the frame was complete.
                if (n == -1) return(-1);
                payloadRead += n;
            }
            // Header plus payload plus checksum, e.g. length 3 gives 5 + 3 = 8 bytes.
            return (readed + payloadRead);
        } catch (SocketException e) {
            // SocketException, which covers a reset or closed socket, maps to -1 like end of
            // stream, so callers can tell a lost connection from a timeout.
            return(-1);
        } catch (SocketTimeoutException e) {
            return(0);
        } catch (IOException e) {
            logger.warn("ReadResponse Error : {}", e);
        }
        return 0;
    }

    /**
     * Writes only while the socket reports connected; a socket that isn't connected and a failed
     * write both end in the same CommException, and only the failed write is logged first.
     */
    public void Write(byte[] message) throws CommException {
        try {
            if (requestSocket.isConnected()) {
                outputStream.write(message);
                return;
            }
        } catch (IOException e) {
            logger.warn("Write Error : ", e);
            throw new CommException("Write Error : Connection Closed");
        }
        throw new CommException("Write Error : Connection Closed");
    }

    /**
     * The frame is 5 bytes longer than send. The length byte keeps only the low 8 bits, e.g. a
     * 300-byte payload is sent with length 0x2C. The checksum is also returned to the caller.
     */
    public byte SendCommand(byte[] send, byte source, byte dest, byte param, byte seq) throws CommException {
        byte crc = 0;

        byte[] com = new byte[send.length + 5];

        int i = 0;

        // header: source/dest nibbles, param, sequence, payload length; trailing XOR checksum
        com[i++] = (byte) (((source << 4) & 0xf0) | (dest & 0x0f));
        com[i++] = param;
        com[i++] = seq;
        com[i++] = (byte) (send.length&0xff);
        System.arraycopy(send, 0, com, i, send.length);
        // XORs every byte except the last slot, which it then fills, so XOR over a whole frame
        // gives 0; e.g. empty payload, source 0x02, dest 0x01, param 0x60, seq 0x01 gives 21 60 01
        // 00 and checksum 0x21^0x60^0x01^0x00 = 0x40.
        for (int j = 0; j < (com.length - 1); j++) {
            crc = (byte) ((crc ^ com[j]) & 0xff);
        }
        com[com.length - 1] = crc;
        Write(com);
        return crc;
    }

}
