package com.quanovia.lib;

/**
 * Defines several constants used between {@link BluetoothChatService} and the UI.
 */
public interface Constants {

    // Message types sent from the BluetoothChatService Handler
    public static  int MESSAGE_STATE_CHANGE = 1;
    /**
     * Interface fields are implicitly final, so these are compile-time constants that
     * BluetoothManager's handler uses as switch case labels.
     */
    public static  int MESSAGE_READ = 2;
    public static  int MESSAGE_WRITE = 3;
    public static  int MESSAGE_DEVICE_NAME = 4;
    public static  int MESSAGE_TOAST = 5;
    public static  int MESSAGE_SERVER_JOINED = 6;
    public static  int MESSAGE_DATA_RECEIVED = 7;
    public static  int MESSAGE_DISCONNECTED = 8;

    // Key names received from the BluetoothChatService Handler
    public static  String DEVICE_NAME = "device_name";
    public static  String TOAST = "toast";
    
    public static  String SUCCESS = "success";
    public static  String PEER_ID = "peer_id";
    public static  String MESSAGE = "message";
}
