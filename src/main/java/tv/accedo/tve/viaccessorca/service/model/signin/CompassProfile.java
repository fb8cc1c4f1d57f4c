/*
 * Holds one user profile as read-only values, turning two int fields into booleans and basing
 * identity on id and externalId alone. Equality and hashing ignore name, image, images and both
 * flags, so two records with the same id and externalId count as one in a set or as a map key.
 */
package tv.accedo.tve.viaccessorca.service.model.signin;

import java.io.Serializable;
import java.util.List;

/**
 * This is a POJO class to store user profile information
 *
 */
public class CompassProfile implements Serializable {

	private static final long serialVersionUID = -5482328969260511335L;
	private String id;
	private String name;
	private String image;
	private List<String> images;
	private String externalId;
	/**
	 * Read through isSuspended, where only the value 1 means true; 0, 2 or -1 all read as false,
	 * and the same holds for pinCodeExist.
	 */
	private int suspended;
	private int pinCodeExist;

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public List<String> getImages() {
		return images;
	}
	
	public String getImage() {
		return image;
	}
	
	public String getExternalId() {
		return externalId;
	}
	
	public boolean isSuspended() {
		return suspended == 1;
	}

	public boolean isPinCodeExist() {
		return pinCodeExist == 1;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes externalId and then id, treating null as 0 just as equals treats two nulls as a
		// match; with both null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result
				+ ((externalId == null) ? 0 : externalId.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CompassProfile other = (CompassProfile) obj;
		if (externalId == null) {
			if (other.externalId != null)
				return false;
		} else if (!externalId.equals(other.externalId))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
