/*
 * Describes one registered device with its ids, registration and network details and activation
 * code, plus a nested Model for the device's model. The class only exposes getters, so each value
 * is returned as stored, with no parsing or defaults.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

/**
 * This POJO-class holds information of device details. 
 */
public class Terminal implements Serializable
{
	private static final long serialVersionUID = 794592818737618075L;

	/**
	 *  POJO class defining terminal Model.
	 */
	public static class Model implements Serializable
	{
		private static final long serialVersionUID = 1038239759804822073L;
		private String categoryExternalId;
		private String externalId;
		private String highestDefinitionForVideo;
		private String liveCasName;
		private String liveVsName;
		private String name;
		private String vodCasName;
		private String vodVsName;
		
		public String getCategoryExternalId()
		{
			return categoryExternalId;
		}
		public String getHighestDefinitionForVideo()
		{
			return highestDefinitionForVideo;
		}
		public String getLiveCasName()
		{
			return liveCasName;
		}
		public String getVodCasName()
		{
			return vodCasName;
		}
		public String getName()
		{
			return name;
		}
		public String getVodVsName()
		{
			return vodVsName;
		}
		public String getLiveVsName()
		{
			return liveVsName;
		}
		/**
		 * @return the externalId
		 */
		public String getExternalId()
		{
			return externalId;
		}
	}
	
	private String id;
	/**
	 * Kept as an untyped Object, so callers must check what shape it holds before use.
	 */
	private Object extraFields;
	/**
	 * The nested model object sits next to terminalModelId, and nothing here checks that they
	 * agree.
	 */
	private Model model;
	/**
	 * The registration date stays a raw string and is never parsed into a number.
	 */
	private String registrationDate;
	private String operatorId;
	private String manufacturerId;
	private String smartCardId;
	private String name;
	private String serialNumber;
	private String macAddress;
	private String terminalModelId;
	private String ip;
	private String activationCode;
	
	public String getId()
	{
		return id;
	}
	public Model getModel()
	{
		return model;
	}
	public String getRegistrationDate()
	{
		return registrationDate;
	}
	public String getOperatorId()
	{
		return operatorId;
	}
	public String getManufacturerId()
	{
		return manufacturerId;
	}
	public String getSmartCardId()
	{
		return smartCardId;
	}
	public String getName()
	{
		return name;
	}
	public Object getExtraFields()
	{
		return extraFields;
	}	
	
	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}
	
	public String getMacAddress()
	{
		return macAddress;
	}
	
	/**
	 * @return the terminalModelId
	 */
	public String getTerminalModelId()
	{
		return terminalModelId;
	}
	
	/**
	 * @return the activationCode
	 */
	public String getActivationCode()
	{
		return activationCode;
	}
	
	public String getIp() {
		return ip;
	}
}
