/*
 * Collects sign-in result fields through chained setters and passes them to the six-argument
 * SignInResult constructor in one call.
 */
package tv.accedo.tve.viaccessorca.service.model.signin;

/**
 * Builder Class for creating SignInResult object
 *
 */
public class SignInResultBuilder<T> {

	/**
	 * Defaults match those of SignInResult: no message, both flags off, continueLogin true, no
	 * response.
	 */
	private String message = null;
    private boolean beLoggedEvenOnError = false;
    private boolean isOnSuccess = false;
    private boolean continueLogin = true;
    private  T response = null;
    private  boolean isOnError = false;
    
    public SignInResultBuilder setBeLoggedEvenOnError(boolean beLoggedEvenOnError) {
    	this.beLoggedEvenOnError = beLoggedEvenOnError;
    	return this;
    }
    
    public SignInResultBuilder setMessage(String message) {
    	this.message = message;
    	return this;
    }
    
    public SignInResultBuilder setIsOnSuccess(boolean isOnSuccess) {
    	this.isOnSuccess = isOnSuccess;
    	return this;
    }
    
    public SignInResultBuilder setContinueLogin(boolean continueLogin) {
    	this.continueLogin = continueLogin;
    	return this;
    }
    
    public SignInResultBuilder setIsOnError(boolean isOnError) {
    	this.isOnError = isOnError;
    	return this;
    }
    
    public SignInResultBuilder setResult(T resp) {
    	this.response = resp;
    	return this;
    }
    
    /**
     * Passes the fields in the constructor's order, so a null response reaches the result directly
     * rather than through the null check in setResponse. Each call makes a new result from the
     * current fields, so one builder can produce several results.
     */
    public SignInResult createSignInResult() {
    	return new SignInResult(beLoggedEvenOnError, message, isOnSuccess, isOnError, response, continueLogin);
    }
}
