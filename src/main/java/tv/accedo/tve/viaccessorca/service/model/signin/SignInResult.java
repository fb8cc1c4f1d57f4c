/*
 * Carries the outcome of one sign-in step: success and error flags, a user-facing message, whether
 * to keep logging in, whether to log even on error, and an optional typed response. Callers build
 * it through SignInResultBuilder or the full constructor, and SigninService returns it as soon as
 * isOnError is set.
 */
package tv.accedo.tve.viaccessorca.service.model.signin;

/**
 * This is a POJO class to store sign in result
 *
 */
public class SignInResult <T> {
	
	public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_FAILURE = "FAILURE";
    
    private String message = null;
    private boolean beLoggedEvenOnError = false;
    /**
     * Defaults to true, so a result built without touching it tells the caller to keep going.
     */
    private boolean continueLogin = true;
    private boolean isOnSuccess = false;
    private boolean isOnError = false;
    private T response = null;

	public boolean isContinueLogin() {
		return continueLogin;
	}

	public void setContinueLogin(boolean continueLogin) {
		this.continueLogin = continueLogin;
	}

	public T getResponse() {
		return response;
	}

	public void setResponse(T response) {
		// A null argument is ignored, so this setter cannot clear a stored response; the
		// constructor, by contrast, stores null as given.
		if (response != null) {
			this.response = response;
		}
	}

	public boolean isOnError() {
		return isOnError;
	}

	public void setisOnError(boolean isOnError) {
		this.isOnError = isOnError;
	}

	public boolean isOnSuccess() {
		return isOnSuccess;
	}

	public void setIsOnSuccess(boolean isOnSuccess) {
		this.isOnSuccess = isOnSuccess;
	}

	public SignInResult(boolean beLoggedEvenOnError, String message, boolean isOnSuccess, boolean isOnError, T response, boolean continueLogin) {
		super();

		this.beLoggedEvenOnError = beLoggedEvenOnError;
		this.message = message;
		this.isOnSuccess = isOnSuccess;
		this.isOnError = isOnError;
		this.continueLogin = continueLogin;
		this.response = response;
	}
    
    public SignInResult() {
	}

	public boolean isBeLoggedEvenOnError() {
		return beLoggedEvenOnError;
	}

	public void setBeLoggedEvenOnError(boolean beLoggedEvenOnError) {
		this.beLoggedEvenOnError = beLoggedEvenOnError;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
