package com.evvitor;

/**
 * Exception class for cloud notification API errors
 */
public class CloudNotificationAPIError extends Exception {
    /**
     * Never reassigned after construction. The message-only and no-argument constructors fill it
     * with UNEXPECTED_ERROR, so it is null only when a caller passes null explicitly.
     */
    private final String code;

    /**
     * Default constructor for the exception
     */
    public CloudNotificationAPIError() {
        super("An unexpected error has occurred");
        this.code = "UNEXPECTED_ERROR";
    }

    /**
     * Constructor with error message
     * 
     * @param message Error message
     */
    public CloudNotificationAPIError(String message) {
        super(message);
        this.code = "UNEXPECTED_ERROR";
    }

    /**
     * Constructor with error message and error code
     * 
     * @param message Error message
     * @param code    Error code
     */
    public CloudNotificationAPIError(String message, String code) {
        // The code is stored as given, with no check for null or empty.
        super(message);
        this.code = code;
    }

    /**
     * Constructor with error message, error code and cause
     * 
     * @param message Error message
     * @param code    Error code
     * @param cause   Cause of the exception
     */
    public CloudNotificationAPIError(String message, String code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Getter for the error code
     * 
     * @return Error code
     */
    public String getErrorCode() {
        return code;
    }
}
