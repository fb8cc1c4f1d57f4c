/*
 * A read-only holder of a status and a message. STATUS_SUCCESS is the status text to compare
 * against with equals.
 */
package tv.accedo.tve.viaccessorca.model;

public class OrderVideoResponse {

    public static final String STATUS_SUCCESS = "SUCCESS";
    private String status;
    private String message;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
