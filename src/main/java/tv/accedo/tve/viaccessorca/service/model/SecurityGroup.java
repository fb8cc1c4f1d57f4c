/*
 * Holds a security group's type and external id, exposed only through getters, with no further
 * logic.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

public class SecurityGroup implements Serializable {
	
	
	private static final long serialVersionUID = -1304310392471703882L;
	private String type;
	private String externalId;
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @return the externalId
	 */
	public String getExternalId() {
		return externalId;
	}
	
	
	

}
