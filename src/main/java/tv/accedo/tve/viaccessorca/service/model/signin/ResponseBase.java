package tv.accedo.tve.viaccessorca.service.model.signin;

/**
 * The plain outcome of a middleware call: a status, compared ignoring case with
 * {@code Constants.ResponseStatus}, and on failure a code naming the reason.
 */
public class ResponseBase {

    private String status;
    private String code;

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
