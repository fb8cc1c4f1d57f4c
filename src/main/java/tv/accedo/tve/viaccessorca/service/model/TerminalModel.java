/*
 * Describes one device model supported on the platform: ids, name, category, VOD and live names,
 * and highest video definition. All values are strings read through getters only.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

/**
 * TerminalModel class holds information of list of model of device supported on the given platform.
 */
public class TerminalModel implements Serializable{

	private static final long serialVersionUID = -8263531780481433405L;

	public String getExternalId() {
		return externalId;
	}

	public String getName() {
		return name;
	}

	public String getCategoryExternalId() {
		return categoryExternalId;
	}

	public String getVodCasName() {
		return vodCasName;
	}

	public String getLiveCasName() {
		return liveCasName;
	}

	public String getVodVsName() {
		return vodVsName;
	}

	public String getLiveVsName() {
		return liveVsName;
	}

	public String getHighestDefinitionForVideo() {
		return highestDefinitionForVideo;
	}

	/**
	 * Fields are declared after the getters; each one is a plain string with no default.
	 */
	private String externalId;
	private String name;
	private String categoryExternalId;
	private String vodCasName;
	private String liveCasName;
	private String vodVsName;
	private String liveVsName;
	private String highestDefinitionForVideo;
}
