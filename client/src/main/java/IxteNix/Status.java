package IxteNix;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class Status {

    public enum Main_State {
        MAIN_STATE_BEGIN(0x00),
        MAIN_STATE_CONNECT_BLUETOOTH(0x01),
        MAIN_STATE_TEST_FRONT_DOWNLOAD(0x02),
        MAIN_STATE_CONNECT_SERVER(0x03),
        MAIN_STATE_WAITING_CONNECTION(0x04),
        MAIN_STATE_AUTHENTICATION(0x05),
        MAIN_STATE_DOWNLOAD(0x06),
        MAIN_STATE_DOWNLOAD_FAIL(0x07),
        MAIN_STATE_DOWNLOADED(0x08),        
        MAIN_STATE_SEND_DOWNLOAD(0x09),
        MAIN_STATE_COMPLETE(0x0A),
        MAIN_STATE_NO_DOWNLOAD(0x0B),
        MAIN_STATE_ABORTED(0x0C),       
        MAIN_STATE_FRONT_DOWNLOAD(0x0D),
        MAIN_STATE_CONNECTION_ERROR(0x7F),
        MAIN_STATE_WAITING_DATA(0x80);
        
        private final int value;
        
        Main_State(int value) {
            this.value = value;
        }
        
        public int getValue() { return value; }
        
        /**
         * Maps a wire byte to a constant. The byte is masked to 0 to 255 first, so values such as
         * 0x80 match even though Java bytes are signed. Returns null for any code not listed, so
         * callers and logs must handle a null state.
         */
        public static Main_State fromId(byte id) {
            int iid=id&0xFF;  
            for (Main_State type : Main_State.values()) {
                if (type.getValue()==iid) {
                    return type;
                }
            }
            return null;
    }
    }   
    /**
     * Low bits encode the activity, and 0x80 adds a roaming variant. For example, 0x82 is
     * downloading while roaming. Only the listed combinations decode.
     */
    public enum Terminal_Status {
        STATE_OFFLINE(0x00),                /*  Terminal is offline */
        STATE_ONLINE(0x01),                 /*  Terminal is online */
        STATE_DOWNLOADING(0x02),            /*  Downloading in progress */
        STATE_DOWNLOADED(0x04),             /*  Downloading complete */
        STATE_DOWNLOADFAILED(0x08),         /*  Downloading failed */
        STATE_SENDING(0x10),                /*  Sending in progress */
        STATE_AUTENTIFICATING(0x20),        /*  Authentication in progress */
        STATE_CANERROR(0x40),        	/*  (T) CAN RX Error state */
        STATE_OFFLINE_ROAMING(0x80),        /*  Terminal is offline in roaming */
        STATE_ONLINE_ROAMING(0x81),         /*  Terminal is online   in roaming */
        STATE_DOWNLOADING_ROAMING(0x82),    /*  Downloading in progress in roaming */
        STATE_DOWNLOADED_ROAMING(0x84),     /*  Downloading complete in roaming */
        STATE_DOWNLOADFAILED_ROAMING(0x88), /*  Downloading failed in roaming */
        STATE_SENDING_ROAMING(0x90),        /*  Sending in progress in roaming */
        STATE_AUTENTIFICATING_ROAMING(0xA0),/*  Authentication in progress in roaming */
        STATE_CANERROR_ROAMING(0xC0);        /*  CAN RX Error state in roaming */          
        
        private final int value;
        
        Terminal_Status(int value) {
            this.value = value;
        }
        
        public int getValue() { return value; }
        
        /**
         * Linear search over the constants, unsigned as in Main_State. Returns null for an
         * unlisted code, such as a combination of bits that has no constant of its own.
         */
        public static Terminal_Status fromId(byte id) {
            int iid=id&0xFF;  
            for (Terminal_Status type : Terminal_Status.values()) {
                if (type.getValue()==iid) {
                    return type;
                }
            }
            return null;
    }
    }
    
    public enum Remote_Download_State {
        REMOTE_DOWNLOAD_STATE_BEGIN(0x00),
        REMOTE_DOWNLOAD_STATE_ERASE_FLASH(0x01),
        REMOTE_DOWNLOAD_STATE_REQUEST_UPLOAD(0x02),
        REMOTE_DOWNLOAD_STATE_TRANSFER_DATA(0x03),
        REMOTE_DOWNLOAD_STATE_REQUEST_TRANSFER_EXIT(0x04),
        REMOTE_DOWNLOAD_STATE_RESEND(0x05),
        REMOTE_DOWNLOAD_STATE_DOWNLOD_COMPLETE(0x06),
        REMOTE_DOWNLOAD_STATE_DOWNLOAD_ERROR(0x09),
        REMOTE_DOWNLOAD_STATE_GENEREL_REJECT(0x10),
        REMOTE_DOWNLOAD_STATE_SERVICE_NOT_SUPPORTED(0x11),
        REMOTE_DOWNLOAD_STATE_SUB_FUNCTION_NOT_SUPPORTED(0x12),
        REMOTE_DOWNLOAD_STATE_INCORRECT_MESSAGE_LENGTH_OR_INVALID_FORMAT(0x13),
        REMOTE_DOWNLOAD_STATE_BUSY_REPEAT_REQUEST(0x21),
        REMOTE_DOWNLOAD_STATE_CONDITIONS_NOT_CORRECT(0x22),
        REMOTE_DOWNLOAD_STATE_REQUEST_SEQUENCE_ERROR(0x24),
        REMOTE_DOWNLOAD_STATE_REQUEST_OUT_OF_RANGE(0x31),
        REMOTE_DOWNLOAD_STATE_TRANSFER_DATA_SUSPENDED(0x71),           
        REMOTE_DOWNLOAD_STATE_WRONG_BLOCK_SEQUENCE_COUNTER(0x73),
        REMOTE_DOWNLOAD_STATE_WAIT_RESPONS(0x78),            
        REMOTE_DOWNLOAD_STATE_SERVICE_NOT_SUPPORTED_IN_ACTIVE_SESSION(0x7F),
        REMOTE_DOWNLOAD_STATE_UNHANDLED_ERROR(0xFF);
        
        private final int value;
        
        Remote_Download_State(int value) {
            this.value = value;
        }
        
        public int getValue() { return value; }
        
        /**
         * Returns null for any code not listed here, including codes between the listed ones.
         */
        public static Remote_Download_State fromId(byte id) {
            int iid=id&0xFF;  
            for (Remote_Download_State type : Remote_Download_State.values()) {
                if (type.getValue()==iid) {
                    return type;
                }
            }
            return null;
    }
    }    
    
    public enum Front_Download_State {
        FRONT_DOWNLOAD_BEGIN(0x00),              
        FRONT_DOWNLOAD_START_COMMUNICATION(0x01),     
        FRONT_DOWNLOAD_START_DIAGNOSTIC(0x02), 
        FRONT_DOWNLOAD_REQUEST_9600BD(0x03),    
        FRONT_DOWNLOAD_REQUEST_19200BD(0x04),   
        FRONT_DOWNLOAD_REQUEST_38400BD(0x05),   
        FRONT_DOWNLOAD_REQUEST_57600BD(0x06),   
        FRONT_DOWNLOAD_REQUEST_115200BD(0x07),
        FRONT_DOWNLOAD_TBD(0x08),
        FRONT_DOWNLOAD_REQUEST_UPLOAD(0x09),
        FRONT_DOWNLOAD_REQUEST_OVERVIEW(0x0a),
        FRONT_DOWNLOAD_REQUEST_ACTIVITIES(0x0b),
        FRONT_DOWNLOAD_REQUEST_EVENTS_FAULTS(0x0c),
        FRONT_DOWNLOAD_REQUEST_DETAILED_SPEED(0x0d),
        FRONT_DOWNLOAD_REQUEST_TECHNICAL_DATA(0x0e),
        FRONT_DOWNLOAD_REQUEST_CARD_DOWNLOAD(0x0f),
        FRONT_DOWNLOAD_REQUEST_TRANSFER_EXIT(0x10),
        FRONT_DOWNLOAD_REQUEST_STOP_COMMUNICATION(0x11),
        FRONT_DOWNLOAD_ACKNOWLEDGE_SUB_MESSAGE(0x12),
        E_PARITY_ERROR(0x31),
        E_TIMEOUT(0x32), 
        E_CHECKSUMM(0x33);
        
        private final int value;
        
        Front_Download_State(int value) {
            this.value = value;
        }
        
        public int getValue() { return value; }
        
        /**
         * The error codes 0x31 to 0x33 sit apart from the step codes but are looked up the same
         * way. Unknown bytes give null.
         */
        public static Front_Download_State fromId(byte id) {
            int iid=id&0xFF;  
            for (Front_Download_State type : Front_Download_State.values()) {
                if (type.getValue()==iid) {
                    return type;
                }
            }
            return null;
    }
    }    
    
    /**
     * The constant order is not the numeric order: 0x53 and 0x60 appear before 0x4E. fromId
     * matches by value, so the order in the list does not matter for decoding.
     */
    public enum Simcom_State {
        SIMCOM_STATE_BEGIN(0x00),		               
        SIMCOM_STATE_BT_READ_HOST(0x01),
        SIMCOM_STATE_BT_WRITE_HOST(0x02),
        SIMCOM_STATE_BT_READ_STATUS(0x03),      
        SIMCOM_STATE_BT_WRITE_POWER(0x04),      
        SIMCOM_STATE_BT_WRITE_SCAN(0x05),       
        SIMCOM_STATE_BT_WAITING_SCAN(0x06),     
        SIMCOM_STATE_BT_PAIR_0(0x07),           
        SIMCOM_STATE_BT_PAIR_1(0x08),           
        SIMCOM_STATE_BT_PAIR_2(0x09),           
        SIMCOM_STATE_BT_WAITING_PAIRING(0x0A),  
        SIMCOM_STATE_BT_WRITE_PROFILE(0x0B),    
        SIMCOM_STATE_BT_WRITE_CONNECT(0x0C),    
        SIMCOM_STATE_BT_WAITING_CONNECT(0x0D),  
        SIMCOM_STATE_BT_CONNECTED(0x0E),        
        SIMCOM_STATE_BT_NOT_FOUND(0x0F),        
        SIMCOM_STATE_BT_FINISHED(0x10),          
        
        SIMCOM_STATE_READ_GMR(0x40),	                   
        SIMCOM_STATE_EXECUTE_IPSTATUS(0x41),
        SIMCOM_STATE_WAITTING_IPSTATUS(0x42),
        SIMCOM_STATE_WRITE_CMEE(0x43),          
        SIMCOM_STATE_EXECUTE_SN(0x44),          
        SIMCOM_STATE_READ_SIM_INSERTED(0x45),	           
        SIMCOM_STATE_READ_PIN(0x46),                     
        SIMCOM_STATE_WRITE_PIN(0x47),          
        SIMCOM_STATE_EXECUTE_CCID(0x48),
        SIMCOM_STATE_EXECUTE_CIMI(0x49),
        SIMCOM_STATE_WRITE_CLTS(0x4A), 
        SIMCOM_STATE_READ_CREG(0x4B),           
        SIMCOM_STATE_WRITE_CREG(0x4C),          
	SIMCOM_STATE_WAITING_CREG(0x4D),
        SIMCOM_STATE_READ_CCLK(0x53),
        SIMCOM_STATE_READ_CIPGSMLOC(0x60),
	SIMCOM_STATE_WRITE_CIPMODE(0x4E), 
	SIMCOM_STATE_WRITE_CIPMUX(0x4F),             
        SIMCOM_STATE_WRITE_CIPCCFG(0x50),                   
        SIMCOM_STATE_WRITE_CIPHEAD(0x51),
        SIMCOM_STATE_READ_CGATT(0x52),          
        SIMCOM_STATE_WRITE_STT(0x54),           
        SIMCOM_STATE_EXECUTE_IICR(0x55),        
        SIMCOM_STATE_EXECUTE_IFSR(0x56),        
        SIMCOM_STATE_WRITE_IPSTART(0x57), 
        SIMCOM_STATE_WRITE_CMGF(0x5A),
        SIMCOM_STATE_WRITE_CSCS(0x5B), 
        SIMCOM_STATE_WRITE_CMGL(0x5C),
        SIMCOM_STATE_WAITING_CMGL(0x5D),
        SIMCOM_STATE_CMGDA(0x5E),
	SIMCOM_STATE_GSM_CONNECTED(0x5F),
	SIMCOM_STATE_CONNECT_FAIL(0x80),	
	SIMCOM_STATE_PDP_DEACT(0x81),
	SIMCOM_STATE_RESTART(0x82),
        SIMCOM_STATE_APN_ERROR(0x83),
        SIMCOM_STATE_EXECUTE_SQ(0xFD),
        SIMCOM_STATE_READ_CLK(0xFE),
        SIMCOM_STATE_ERROR(0xFF);
        
        private final int value;
        
        Simcom_State(int value) {
            this.value = value;
        }
        
        public int getValue() { return value; }
        
        /**
         * Same unsigned lookup. Codes such as 0xFF only match because of the mask.
         */
        public static Simcom_State fromId(byte id) {
            int iid=id&0xFF;  
            for (Simcom_State type : Simcom_State.values()) {
                if (type.getValue()==iid) {
                    return type;
                }
            }
            return null;
    }
    }
    
    public enum BlueTooth_State{
        BLUETOOTH_STATE_BEGIN(0x00),
        BLUETOOTH_STATE_ENTER_COMMAND_MODE(0x01),
        BLUETOOTH_STATE_CONFIG_GPIO_1(0x02),
        BLUETOOTH_STATE_CONFIG_GPIO_2(0x03),
        BLUETOOTH_STATE_CONFIG_GPIO_3(0x04),
        BLUETOOTH_STATE_READ_GPIO_1(0x05),
        BLUETOOTH_STATE_SET_GPIO_2(0x06),
        BLUETOOTH_STATE_CLEAR_GPIO_2(0x07),
        BLUETOOTH_STATE_SET_GPIO_3(0x08),
        BLUETOOTH_STATE_CLEAR_GPIO_3(0x09),   
        BLUETOOTH_STATE_EXIT_COMMAND_MODE(0x0A),
        BLUETOOTH_STATE_WAITING_RESPONSE(0x0B);
        
        private final int value;
        
        BlueTooth_State(int value) {
            this.value = value;
        }
        
        public int getValue() { return value; }
        
        /**
         * Returns null for any code above 0x0B.
         */
        public static BlueTooth_State fromId(byte id) {
            int iid=id&0xFF;  
            for (BlueTooth_State type : BlueTooth_State.values()) {
                if (type.getValue()==iid) {
                    return type;
                }
            }
            return null;
    }
    }   
    
    public enum Sending_State {
        SENDING_STATE_BEGIN(0x00),
        SENDING_STATE_TACHOGRAF_HEADER(0x01),
        SENDING_STATE_TACHOGRAF_DATA(0x02),
        SENDING_STATE_CARD1_HEADER(0x03),
        SENDING_STATE_CARD1_DATA(0x04),
        SENDING_STATE_CARD2_HEADER(0x05),
        SENDING_STATE_CARD2_DATA(0x06),
        SENDING_STATE_COMPLETE(0x07),
        SENDING_STATE_ABORTED(0x08);
        
        private final int value;
        
        Sending_State(int value) {
            this.value = value;
        }
        
        public int getValue() { return value; }
        
        /**
         * Returns null for any code above 0x08.
         */
        public static Sending_State fromId(byte id) {
            int iid=id&0xFF;  
            for (Sending_State type : Sending_State.values()) {
                if (type.getValue()==iid) {
                    return type;
                }
            }
            return null;
    }
    }  
    
    private Main_State MainState;                       // current main state
    private Main_State MainPrevState;                   // previous main state
    private Terminal_Status TerminalState;              // current terminal status   
    private boolean tachografdownloaded ;	        // (1) tachograf downloaded successfully ?
    private boolean card1downloaded ;                   // (2) card1 downloaded successfully ?
    private boolean card2downloaded ;                   // (4) card2 downloaded successfully ?
    private boolean ignition ;                          // (8) True: ignition on, False: ignition off
    private boolean detailedspeed ;                     // (10) True: download detailed speed data, False: don't download detailed speed data    
    
    private Terminal_Status TerminalPrevState;          // previous terminal status
    private Front_Download_State FrontDownloadState;    // current front downloader state
    private Front_Download_State FrontDownloadPrevState;// previous front downloader state
    private Simcom_State SimcomState;                   // current Simcom state
    private Simcom_State SimcomPrevState;               // previous Simcom state
    private BlueTooth_State BlueToothState;             // current BlueTooth state  
    private BlueTooth_State BlueToothNextState;         // next BlueTooth state     
    private Remote_Download_State RemoteDownloadState;  // current remote downloader state
    private Remote_Download_State RemoteDownloadPrevState;// previous remote downloader state
    private Sending_State SendingState;                 // current sending state

    private boolean Connected;                          // true: Connected with the server
    private boolean USBConnected;                       // true: USB connected
    private boolean BTConnected;                        // true: Bluetooth Connected
    private boolean D8Connected;                        // true: D8 Connected
    private boolean StartFrontDownload;	                // true: Start front download
    private boolean DonwloadPushButtonPushed;           // push button download
    private boolean Simcom_sending_data;		// true: Simcom sending data
    private boolean IgnitionChange;                     // true: Ignition change
    private boolean SendDriverCard1Change ;             // true: Send driver card1 when insert it    
    private boolean SendDriverCard2Change ;             // true: Send driver card2 when insert it    
    private byte Read_Data_By_Identifier;               // Download parameters    
    private int RDI;                                    // Download parameters request by server
    private long PeriodStart;                           // Download start moment
    private long PeriodEnd;                             // Download end moment
    private long currentDownloadTime;                   // Download curent moment
    private long maxDownloadableTime;                   // maximum downloadable time
    private long NrDays;                                // number of days for download
    private byte cardSlotStatus;	                // slot status (1-inserted driver 1; 2-inserted driver 2)
    private byte cardSlot;                              // currently download driver slot (1-slot 1; 2-slot 2)    
    private boolean DownloadOverView;                   // Download overview needed from the front connector
    private boolean DownloadActivities;                 // Download activities needed from the front connector
    private boolean DownloadEventsAndFaults;            // Download events and faults needed from the front connector
    private boolean DownloadDetailedSpeed;              // Download detailed speed needed from the front connector
    private boolean DownloadTechnicalData;              // Download technicall data needed from the front connector
    private boolean DownloadDriverCard;                 // Download driver card needed from the front connector
    private boolean DownloadedOverView;                 // Download overview finished from the front connector
    private boolean DownloadedActivities;               // Download activities finished from the front connector
    private boolean DownloadedEventsAndFaults;          // Download Events and Faults finished from the front connector
    private boolean DownloadedDetailedSpeed;            // Download Detailed Speed finished from the front connector
    private boolean DownloadedTechnicalData;            // Download technical data finished from the front connector
    private boolean DownloadedDriverCard;               // Download Driver Card finished from the front connector
    private byte NegativeResponse[];                    /* The hold content of the negative response message */
    private byte wrapAroundCounter;                     /* The wrap around counter is to save the number of wrap around events */
    private byte blockSequenceCounter;
    private byte requestRecord;
    private long SavedDataSize;
    private byte SendBuffer[];                          // 32 bytes
    private byte ReceiveBuffer[];                       // 32 bytes
    private boolean CAN_Keep_Alive_Count_Enable;	/* Bit 1 of this flag, will enable Keep Alive CAN message */
    private boolean CAN_Read_Driver_Card_Enable;        /* Bit 2 of this flag, will enable Driver Card CAN messages */
    private boolean Front_Connector_Timeout_Counter_Enable;
    private boolean Data_Layer_Timeout_Counter_Enable;
    private boolean CAN_Received;                       /* CAN receive data */
    private boolean Data_received;                      /* Data received */
    private boolean D8_data_received;                   /* D8 receive data */
    private boolean BT_received;                        /* Bluetooth receive data */
    private byte Simcom_received;                       // GSM receive data
    private byte NullRange_received;                    // null-range response
    private byte SMS_receive_count;                     // receive SMS counter
    private byte CAN_Keep_Alive_Counter;
    private byte CAN_Keep_Alive_Count;
    private byte CAN_Read_Driver_Card_Counter;
    private long Front_Connector_Timeout_Counter;
    private byte Data_Layer_Timeout_Counter;	        // Waiting for AcknowledgeSubMessage
    private byte CAN_Check_Error_Counter;
    private int Connection_Keep_Alive_Count;
    private byte OnlineCount;                           // Send Keep alive message in online state
    private byte Simcom_Sending_Data_Counter;
    private long WaitingDataTimer;                      // Waiting for data
    private byte TimeoutCounter;
    
    private ErrorBits Error;
    private byte BT_Error_Count;                        // Hold the number of errors on BT Read Operation
    private byte CAN_Receive_Index;                     // GSM CAN receive message index
    private byte CAN_Receive_Index_Sent;                // GSM CAN receive sent message index
    private int CAN_Send_Len;                           // GSM CAN send len
    private int CAN_Receive_Count;
    private byte WaitingTimeout;
    private byte Simcom_Sending_SMS_Counter;
        
    private CANErrorStatus CANError;    
    
    private Terminal term;

    /**
     * Decodes a fixed-layout status record read strictly in order, so moving or resizing one field
     * shifts every field after it. If the array is shorter than the fixed part, the
     * ArrayIndexOutOfBoundsException is caught and the fields not reached keep their Java defaults
     * (null, false, 0). logData still runs in that case.
     */
    Status(byte[] resp, Terminal term)
    {
        int index=0;
        this.term=term;
        try{
        MainState=Main_State.fromId(resp[index++]);                               // current main state
        MainPrevState=Main_State.fromId(resp[index++]);                           // previous main state
        TerminalState=Terminal_Status.fromId(resp[index++]);                      // current terminal status
        // Bit flags from byte 3: 0x01 tachograph, 0x02 card 1, 0x04 card 2, 0x08 ignition, 0x10
        // detailed speed. Each mask is compared with its own value, so every flag is independent
        // of the other bits.
        byte b=resp[index++];
        
        tachografdownloaded=(b&(byte)0x01)==1;
        card1downloaded=(b&(byte)0x02)==2;
        card2downloaded=(b&(byte)0x04)==4;
        ignition=(b&(byte)0x08)==8;
        detailedspeed=(b&(byte)0x10)==0x10;
        TerminalPrevState=Terminal_Status.fromId(resp[index++]);                  // previous terminal status   
        
        FrontDownloadState=Front_Download_State.fromId(resp[index++]);            // current front downloader state
        FrontDownloadPrevState=Front_Download_State.fromId(resp[index++]);        // previous front downloader state
        SimcomState=Simcom_State.fromId(resp[index++]);                           // current Simcom state
        SimcomPrevState=Simcom_State.fromId(resp[index++]);                       // previous Simcom state
        BlueToothState=BlueTooth_State.fromId(resp[index++]);                     // current BlueTooth state
        BlueToothNextState=BlueTooth_State.fromId(resp[index++]);                 // next BlueTooth state
        RemoteDownloadState=Remote_Download_State.fromId(resp[index++]);          // current remote downloader state
        RemoteDownloadPrevState=Remote_Download_State.fromId(resp[index++]);      // prev remote downloader state
        SendingState=Sending_State.fromId(resp[index++]);                         // current sending state
        
        b=resp[index++];
        Connected=(b&(byte)0x01)==1;                    // true: Connected with the server
        USBConnected=(b&(byte)0x02)==2;                 // true: USB connected
        BTConnected=(b&(byte)0x04)==4;                  // true: Bluetooth Connected
        D8Connected=(b&(byte)0x08)==8;                  // true: D8 Connected
        StartFrontDownload=(b&(byte)0x10)==0x10;        // true: Start front download
        DonwloadPushButtonPushed=(b&(byte)0x20)==0x20;  // true: Push button download
        Simcom_sending_data=(b&(byte)0x40)==0x40;		// true: Simcom_sending_data
        IgnitionChange=(b&0x80)==0x80;             // true: Ignition change
        
        b=resp[index++];
        SendDriverCard1Change=(b&(byte)0x01)==1;                  // true: Send driver card1 when insert it    
        SendDriverCard2Change=(b&(byte)0x02)==2;                    // true: Send driver card2 when insert it    
        // Bits 2 and 3 of this byte form a two-bit field worth 0 to 3. For example, 0x0C masked
        // and shifted right by 2 gives 3.
        Read_Data_By_Identifier=(byte) ((b&(byte)0x0C)>>2);       // Download parameters
       
        // RDI is a little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234. Masking with 0xFF
        // keeps a byte of 0x80 or more from sign-extending into the high bits.
        int val=resp[index++]&0xFF;
        val|=(resp[index++]&0xFF)<<8;        
                                            
        RDI=val;                                    // Download parameters request by server
        // Timestamps arrive as 4-byte values in seconds. They are multiplied by 1000 to get the
        // milliseconds that SimpleDateFormat and the day formatters expect, for example 1000
        // becomes 1000000 ms. NrDays at 455 is a plain count and is not scaled.
        PeriodStart=Globals.ReadLongFromArray(resp,index)*1000;                // Download start moment
        index+=4;
        PeriodEnd=Globals.ReadLongFromArray(resp,index)*1000;                   // Download end moment
        index+=4;        
        currentDownloadTime=Globals.ReadLongFromArray(resp,index)*1000;                // Download curent moment
        index+=4;        
        maxDownloadableTime=Globals.ReadLongFromArray(resp,index)*1000;                 // maximum downloadable time
        index+=4;        
        NrDays=Globals.ReadLongFromArray(resp,index);                                // number of days for download
        index+=4;        
                                               
        cardSlotStatus=resp[index++];	                // slot status (1-inserted driver 1; 2-inserted driver 2)
        cardSlot=resp[index++];                             // currently download driver slot (1-slot 1; 2-slot 2)
        
        b=resp[index++];
        DownloadOverView=(b&(byte)0x01)==1;             // Download overview needed from the front connector
        DownloadActivities=(b&(byte)0x02)==2;           // Download activities needed from the front connector
        DownloadEventsAndFaults=(b&(byte)0x04)==4;      // Download events and faults needed from the front connector
        DownloadDetailedSpeed=(b&(byte)0x08)==8;        // Download detailed speed needed from the front connector
        DownloadTechnicalData=(b&(byte)0x10)==0x10;     // Download technicall data needed from the front connector
        DownloadDriverCard=(b&(byte)0x20)==0x20;        // Download driver card needed from the front connector
        
        b=resp[index++];
        DownloadedOverView=(b&(byte)0x01)==1;           // Download overview finished from the front connector
        DownloadedActivities=(b&(byte)0x02)==2;         // Download activities finished from the front connector
        DownloadedEventsAndFaults=(b&(byte)0x04)==4;    // Download Events and Faults finished from the front connector
        DownloadedDetailedSpeed =(b&(byte)0x08)==8;     // Download Detailed Speed finished from the front connector
        DownloadedTechnicalData=(b&(byte)0x10)==0x10;   // Download technical data finished from the front connector
        DownloadedDriverCard=(b&(byte)0x20)==0x20;      // Download Driver Card finished from the front connector
        // The 3-byte negative response and the two 32-byte buffers are copied into arrays
        // allocated here. Bytes left over in the response are not kept.
        NegativeResponse=new byte[3];                               // The hold content of the negative response message 
        
        System.arraycopy(resp, index, NegativeResponse, 0, 3);
        index+=3;         
        wrapAroundCounter=resp[index++];                     // The wrap around counter is to save the number of wrap around events 
        blockSequenceCounter=resp[index++];
        requestRecord=resp[index++];        
        SavedDataSize=Globals.ReadLongFromArray(resp,index); 
        index+=4;
        SendBuffer=new byte[32];
        System.arraycopy(resp, index, SendBuffer, 0, 32);        
        index+=32; 
        ReceiveBuffer=new byte[32];                      // 32 bytes
        System.arraycopy(resp, index, ReceiveBuffer, 0, 32);                        
        index+=32;
        
        b=resp[index++];        
        CAN_Keep_Alive_Count_Enable=(b&(byte)0x01)==1;	        /* Bit 1 of this flag, will enable Keep Alive CAN message */
        CAN_Read_Driver_Card_Enable=(b&(byte)0x02)==2;          /* Bit 2 of this flag, will enable Driver Card CAN messages */
        Front_Connector_Timeout_Counter_Enable=(b&(byte)0x04)==4;
        Data_Layer_Timeout_Counter_Enable=(b&(byte)0x08)==8;
      
        b=resp[index++];           
        CAN_Received=(b&(byte)0x01)==1;                          /* CAN receive data */
        Data_received=(b&(byte)0x02)==2;                         /* Data received */
        D8_data_received=(b&(byte)0x04)==4;                      /* D8 receive data */
        BT_received=(b&(byte)0x08)==8;                           /* Bluetooth receive data */
              
        Simcom_received=resp[index++];                                     // GSM receive data
        NullRange_received=resp[index++];                                  // null-range response
        SMS_receive_count=resp[index++];                                   // receive SMS counter
        CAN_Keep_Alive_Counter=resp[index++];
        CAN_Keep_Alive_Count=resp[index++];
        CAN_Read_Driver_Card_Counter=resp[index++];                   
        Front_Connector_Timeout_Counter=Globals.ReadLongFromArray(resp,index);    
        index+=4;
        Data_Layer_Timeout_Counter=resp[index++];                 // Waiting for AcknowledgeSubMessage
        CAN_Check_Error_Counter=resp[index++];                
        // Same little-endian 16-bit decoding as RDI.
        val=resp[index++]&0xFF;
        val|=(resp[index++]&0xFF)<<8;        
    
        Connection_Keep_Alive_Count=val;
            
        OnlineCount=resp[index++];                               // Send Keep alive message in online state
        Simcom_Sending_Data_Counter=resp[index++];
        WaitingDataTimer=Globals.ReadLongFromArray(resp,index);
        index+=4; 
        TimeoutCounter=resp[index++];
        // ErrorBits parses its own 4 bytes starting at index. The index is advanced by 4 here, so
        // that width must match what ErrorBits reads.
        Error=new ErrorBits(resp,index,term);                   
        index+=4; 
       
        // From here on each group is optional and is read only when bytes remain, so shorter
        // records still decode their fixed part. Each guard checks only that one byte is left,
        // though the group may read up to six. A record that ends in the middle of a group throws,
        // and the exception is caught below.
        if ( index<resp.length) BT_Error_Count=resp[index++];                 // Hold the number of errors on BT Read Operation
        if ( index<resp.length) {            
            CAN_Receive_Index=resp[index++];                   // GSM CAN receive message index
            CAN_Receive_Index_Sent=resp[index++];              // GSM CAN receive sent message index
            // Two little-endian 16-bit values follow, the send length and then the receive count.
            val=resp[index++]&0xFF;
            val|=(resp[index++]&0xFF)<<8;                        
            CAN_Send_Len=val;                         // GSM CAN send len
        
            val=resp[index++]&0xFF;
            val|=(resp[index++]&0xFF)<<8;                         
            CAN_Receive_Count=val;
        }        
        if ( index<resp.length) {  
            WaitingTimeout=resp[index++];
            Simcom_Sending_SMS_Counter=resp[index++];
        }        
        // The trailing CAN error block is parsed only when at least 18 bytes remain, so a record
        // that stops short of it leaves CANError null rather than failing.
        if ( index<resp.length && resp.length-index>=18) {
            CANError=new CANErrorStatus(resp,index);   
            index+=18;
        }        
             
        }catch(ArrayIndexOutOfBoundsException ex){
            // The exception message is passed as both arguments to the logger.
            term.getLogger().error(ex.getMessage(),ex.getMessage());
            
        }
        logData();
    }
           
    /**
     * Builds one multi-line text of every decoded field and logs it at info level. Enum fields
     * show as null when their code was unknown. Times are formatted as UTC minutes from their
     * millisecond values.
     */
    public void logData(){
        try{
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String log="";

        log+="\nMainState: "+MainState;				        
        log+="\tMainPrevState: "+MainPrevState;				        
        log+="\tTerminalState: "+TerminalState;
        log+="\tTerminalPrevState: "+TerminalPrevState;
        log+="\tRemoteDownloadState: "+RemoteDownloadState;
        log+="\tRemoteDownloadPrevState: "+RemoteDownloadPrevState;
        log+="\tFrontDownloadState: "+FrontDownloadState;
        log+="\tFrontDownloadPrevState: "+FrontDownloadPrevState;
 
        log+="\nSimcomState: "+SimcomState;				        
        log+="\tSimcomPrevState: "+SimcomPrevState;
        log+="\tBlueToothState: "+BlueToothState;
        log+="\tBlueToothNextState: "+BlueToothNextState;
        log+="\tSendingState: "+SendingState;
        log+="\ttachografdownloaded: "+tachografdownloaded;				        
        log+="\tcard1downloaded: "+card1downloaded;				        
        log+="\tcard2downloaded: "+card2downloaded;
        log+="\tignition: "+ignition;
        log+="\tdetailedspeed: "+detailedspeed;
        
        log+="\nConnected: "+Connected;				        
        log+="\tUSBConnected: "+USBConnected;
        log+="\tBTConnected: "+BTConnected;
        log+="\tD8Connected: "+D8Connected;
        log+="\tStartFrontDownload: "+StartFrontDownload;
        log+="\tDonwloadPushButtonPushed: "+DonwloadPushButtonPushed;				        
        log+="\tSimcom_sending_data: "+Simcom_sending_data;				        
        log+="\tIgnitionChange: "+IgnitionChange;
        log+="\tSendDriverCard1Change: "+SendDriverCard1Change;
        log+="\tSendDriverCard2Change: "+SendDriverCard2Change;
        log+="\tRead_Data_By_Identifier: "+Read_Data_By_Identifier;
        log+="\tRDI: "+Integer.toHexString(RDI);
        
        log+="\nPeriodStart: "+formatter.format(PeriodStart);				        
        log+="\tPeriodEnd: "+formatter.format(PeriodEnd);
        log+="\tcurrentDownloadTime: "+formatter.format(currentDownloadTime);
        log+="\tmaxDownloadableTime: "+formatter.format(maxDownloadableTime);
        log+="\tNrDays: "+NrDays;
        log+="\tcardSlotStatus: "+Globals.getHexString(cardSlotStatus);
        log+="\tcardSlot: "+Globals.getHexString(cardSlot);        
        
        log+="\nDownloadOverView: "+DownloadOverView;				        
        log+="\t\tDownloadActivities: "+DownloadActivities;
        log+="\t\tDownloadEventsAndFaults: "+DownloadEventsAndFaults;
        log+="\t\tDownloadDetailedSpeed: "+DownloadDetailedSpeed;
        log+="\tDownloadTechnicalData: "+DownloadTechnicalData;
        log+="\tDownloadDriverCard: "+DownloadDriverCard;
        
        log+="\nDownloadedOverView: "+DownloadedOverView;				        
        log+="\tDownloadedActivities: "+DownloadedActivities;
        log+="\tDownloadedEventsAndFaults: "+DownloadedEventsAndFaults;
        log+="\tDownloadedDetailedSpeed: "+DownloadedDetailedSpeed;
        log+="\tDownloadedTechnicalData: "+DownloadedTechnicalData;
        log+="\tDownloadedDriverCard: "+DownloadedDriverCard;
        log+="\nNegativeResponse: "+Globals.getHexString(NegativeResponse);  
        log+="\twrapAroundCounter: "+wrapAroundCounter;  
        log+="\tblockSequenceCounter: "+blockSequenceCounter;  
        log+="\trequestRecord: "+requestRecord;  
        log+="\tSavedDataSize: "+SavedDataSize; 
        log+="\nSendBuffer: "+Globals.getHexString(SendBuffer); 
        log+="\nReceiveBuffer: "+Globals.getHexString(ReceiveBuffer);
        
        log+="\nCAN_Keep_Alive_Count_Enable: "+CAN_Keep_Alive_Count_Enable;
        log+="\tCAN_Read_Driver_Card_Enable: "+CAN_Read_Driver_Card_Enable;
        log+="\tFront_Connector_Timeout_Counter_Enable: "+Front_Connector_Timeout_Counter_Enable;
        log+="\tData_Layer_Timeout_Counter_Enable: "+Data_Layer_Timeout_Counter_Enable;
        log+="\tCAN_Received: "+CAN_Received;
        log+="\tData_received: "+Data_received;
        log+="\tD8_data_received: "+D8_data_received;
        log+="\tBT_received: "+BT_received;
        log+="\tSimcom_received: "+Simcom_received;
        log+="\tNullRange_received: "+NullRange_received;
        log+="\tSMS_receive_count: "+SMS_receive_count;
        
        log+="\nCAN_Keep_Alive_Counter: "+Globals.getHexString(CAN_Keep_Alive_Counter);
        log+="\tCAN_Keep_Alive_Count: "+Globals.getHexString(CAN_Keep_Alive_Count);
        log+="\tCAN_Read_Driver_Card_Counter: "+Globals.getHexString(CAN_Read_Driver_Card_Counter);
        log+="\tFront_Connector_Timeout_Counter: "+Front_Connector_Timeout_Counter;
        log+="\tData_Layer_Timeout_Counter: "+Globals.getHexString(Data_Layer_Timeout_Counter);
        log+="\tCAN_Check_Error_Counter: "+Globals.getHexString(CAN_Check_Error_Counter);
        log+="\tConnection_Keep_Alive_Count: "+Connection_Keep_Alive_Count;        
        log+="\tOnlineCount: "+Globals.getHexString(OnlineCount);                             // Send Keep alive message in online state
        log+="\tSimcom_Sending_Data_Counter: "+Globals.getHexString(Simcom_Sending_Data_Counter);
        log+="\tWaitingDataTimer: "+WaitingDataTimer;
        log+="\tTimeoutCounter: "+Globals.getHexString(TimeoutCounter);
        
        log+="\tBT_Error_Count: "+Globals.getHexString(BT_Error_Count);                 // Hold the number of errors on BT Read Operation
        log+="\tCAN_Receive_Index: "+Globals.getHexString(CAN_Receive_Index);                   // GSM CAN receive message index
        log+="\tCAN_Receive_Index_Sent: "+Globals.getHexString(CAN_Receive_Index_Sent);              // GSM CAN receive sent message index
        log+="\tCAN_Send_Len: "+CAN_Send_Len;                         // GSM CAN send len
        log+="\tCAN_Receive_Count: "+CAN_Receive_Count;  
                        
        // Error and CANError may be null, either when the record was too short or when CANError's
        // block is absent, so they are appended only if present.
        if ( Error!=null) log+=Error.getString();
        
        if ( CANError!=null) log+=CANError.toString();
        
        term.getLogger().info(log);
        }catch( java.lang.NullPointerException ex){
            term.getLogger().error("logData", ex);
        }
    }
   
    /**
     * True if any front-connector download section is still requested, whether or not it has
     * finished.
     */
    public boolean Downloading(){
        return DownloadActivities||DownloadDetailedSpeed||DownloadDriverCard||DownloadEventsAndFaults||
                DownloadOverView||DownloadTechnicalData ;
    }
    
    /**
     * Driver card and overview are left out. Any one finished tachograph section is enough to
     * count as downloaded.
     */
    public boolean TacographDownloaded(){
        return DownloadedActivities||DownloadedDetailedSpeed||DownloadedEventsAndFaults||DownloadedTechnicalData ;
    }
    
    public boolean DriverCardDownloaded(){
        return DownloadedDriverCard ;
    }
    
    public Terminal_Status TerminalStatus(){
        return TerminalState;
    }
    
    /**
     * Reports the first section that is requested but not finished, checked in the fixed order
     * overview, activities, events, speed, technical data, driver card. Only activities shows
     * dates, the current day within start and end.
     */
    public String getDownloadProgress(){
        String text;
        if ( DownloadOverView && !DownloadedOverView)
            text=Main.messages.getString("DownloadingOverview");        
        else if ( DownloadActivities && !DownloadedActivities)
            text=Globals.Stringformat(Main.messages.getString("DownloadingActivities"),
                    Globals.getFormatedDay(currentDownloadTime,true),
                    Globals.getFormatedDay(PeriodStart,true),
                    Globals.getFormatedDay(PeriodEnd,true));
        else if ( DownloadEventsAndFaults && !DownloadedEventsAndFaults)
            text=Main.messages.getString("DownloadingEventsAndFaults");
        else if ( DownloadDetailedSpeed && !DownloadedDetailedSpeed)
            text=Main.messages.getString("DownloadingDetailedSpeed");
        else if ( DownloadTechnicalData && !DownloadedTechnicalData)
            text=Main.messages.getString("DownloadingTachincalData");
        else if ( DownloadDriverCard && !DownloadedDriverCard)
            text=Globals.Stringformat(Main.messages.getString("DownloadingDriverCard"),Integer.toString(cardSlot));
        else
            text=Main.messages.getString("DownloadNotInProgress");
        return text;
    }

    /**
     * A request record of 6 is reported as a driver-card file and any other value as a tachograph
     * file. Size is shown in KiB, for example 2048 bytes gives 2.0.
     */
    public String getDownloadSize(){
        String text;
        if ( requestRecord==6)
            text=String.format(Main.messages.getString("SavedDriverCardFileSize"), cardSlot, (float)SavedDataSize/1024.0);
        else
            text=String.format(Main.messages.getString("SavedTachographFileSize"), (double)SavedDataSize/1024);
        return text;
    }
    
    public ErrorBits getError() {
        return Error;
    }

    public void setError(ErrorBits Error) {
        this.Error = Error;
    }
    
}
