/*
 * Holds single sign-on profile values as read-only strings. The one-argument constructor fills
 * only ottid, which signIn uses when single sign-on is off. Equality and hashing rest on uid
 * alone.
 */
package tv.accedo.tve.viaccessorca.service.model.signin;

import java.io.Serializable;

/**
 * This is a POJO class to store user profile information
 *
 */
public class SSOProfile implements Serializable {

	private static final long serialVersionUID = 3225309608146296719L;

	private String uid;
	private String mail;
	private String birthday;
	private String sex;
	private String cn;
	private String sn;
	private String ottid;
	private String uri;
	private String phone;

	public String getUid() {
		return uid;
	}

	public String getMail() {
		return mail;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getSex() {
		return sex;
	}

	public String getSn() {
		return sn;
	}

	public String getPhone() {
		return phone;
	}

	public String getCn() {
		return cn;
	}

	public String getOttid() {
		return ottid;
	}

	public String getUri() {
		return uri;
	}

	public SSOProfile() {
	}

	/**
	 * Leaves uid null, so every profile built this way equals every other profile whose uid is
	 * null.
	 */
	public SSOProfile(String externalHouseholdId) {
		ottid = externalHouseholdId;
	}

	@Override
	public int hashCode() {
		// Hashes uid only, in step with equals; with uid null the value is 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((uid == null) ? 0 : uid.hashCode());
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
		SSOProfile other = (SSOProfile) obj;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		return true;
	}

}
