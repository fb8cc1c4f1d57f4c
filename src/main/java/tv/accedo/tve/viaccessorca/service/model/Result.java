/*
 * Carries a status string and a message from a service call; callers compare getStatus with
 * STATUS_SUCCESS or STATUS_FAILURE.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

import tv.accedo.tve.viaccessorca.Constants;

public class Result implements Serializable
{
	
	private static final long serialVersionUID = -254112352266334584L;


	/**
	 * Both constants come from Constants.ResponseStatus toString, so the comparison strings follow
	 * that enum.
	 */
	public static final String STATUS_SUCCESS = Constants.ResponseStatus.SUCCESS.toString();
	public static final String STATUS_FAILURE = Constants.ResponseStatus.FAILURE.toString();
	
	private String status;
	private String message;
	
	/**
	 * @return the status
	 */
	public String getStatus()
	{
		return status;
	}
	
	/**
	 * @return the message
	 */
	public String getMessage()
	{
		return message;
	}

	
}
