/*
 * Checked exception for communication failures. Without a message, it reports the localized
 * unknown-communication-error text.
 */
package IxteNix;

class CommException extends Exception {
    private String error;
    
    public CommException() {
        error = Main.messages.getString("CommunicationUnknownException");
    }
    public CommException(String msg) {
        super(msg);
        error = msg;
    }
    @Override
    public String getMessage() {
        return error;
    }
    
}
