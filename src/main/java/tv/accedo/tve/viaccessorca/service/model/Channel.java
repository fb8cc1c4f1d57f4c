/*
 * Models a TV channel record and derives display-ready values from its raw string fields. Logo
 * URLs join the configured base URL and backend schema from ConfigurationsManager with an
 * attachment path. The blackout switch comes from a named entry in extrafields, and the recordable
 * and catch-up checks each test a single bit of the numeric flags string. Channels built from a
 * PackageChannel carry only id, external id, name and number. Equality and hashing rely solely on
 * id, so id must be set before a channel is compared or stored in a hash-based collection.
 */
package tv.accedo.tve.viaccessorca.service.model;

import android.content.Context;

import hu.sydator.commons.tools.Parser;

import java.io.Serializable;
import java.util.List;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

public class Channel implements Serializable {

	private static final long serialVersionUID = -4018538707642142751L;

	/**
	 * Prefers the attachment named Logo_FB, matched ignoring case, and otherwise falls back to the
	 * first attachment; returns null when the list is null or empty.
	 */
	public String getFbLogo(Context context) {
		if (attachments == null || attachments.isEmpty()) {
			return null;
		}
		int i = 0;

		for (; i < attachments.size(); ++i) {
			if ("Logo_FB".equalsIgnoreCase(attachments.get(i).getName())) {
				break;
			}
		}
		// After a full scan without a match, i equals the list size, so it is reset to 0 to pick
		// the first attachment.
		i = i < attachments.size() ? i : 0;
		@SuppressWarnings("StringBufferMayBeStringBuilder")
		String domain = new StringBuilder().append(ConfigurationsManager.getInstance(context).getBaseUrl()).append(ConfigurationsManager.getInstance(context).getBackendSchema()).toString();
		@SuppressWarnings("StringBufferMayBeStringBuilder")
		StringBuilder sb = new StringBuilder().append(domain).append("/");
		// For a base URL plus schema of X and a value of "/logos/news hd.png", the result is
		// X/images/logos/news+hd.png, with every space turned into a plus.
		return sb.append("images").toString() + attachments.get(i).getValue().replaceAll(" ", "+");
	}

	private static final String CONTENT_DEFINITION_HD = "HD";

	/**
	 * Copies only external id, id, name and the number rendered as decimal text; every other field
	 * of the new channel stays null.
	 */
	public static Channel populateFromPackageChannel(final PackageChannel pc) {
		Channel channel = new Channel();
		channel.setExternalChannelId(pc.getExternalId());
		channel.setId(pc.getId());
		channel.setName(pc.getName());
		channel.setNumber(Integer.toString(pc.getNumber()));
		return channel;
	}

	public String getPort() {
		return port;
	}

	public String getInteractiveUrl() {
		return interactiveUrl;
	}

	public List<NameValue> getExtrafields() {
		return extrafields;
	}

	String port;
	String interactiveUrl;
	List<NameValue> extrafields;
	String id;
	String originalNetworkId;
	String contentDefinition;
	String description;
	String name;
	String encoding;
	String simultaneousViewsLimit;
	String affiliation;
	List<Attachment> attachments;
	String prName;
	String prLevel;
	String sourceType;
	String flags;
	String transportStreamId;
	String number;
	String url;
	String ip;
	String category;
	String serviceId;
	Object staggereds;
	String longName;
	String bitrate;
	String externalChannelId;
	String identifier;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOriginalNetworkId() {
		return originalNetworkId;
	}

	public String getContentDefinition() {
		return contentDefinition;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getSimultaneousViewsLimit() {
		return simultaneousViewsLimit;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public String getPrName() {
		return prName;
	}

	public String getPrLevel() {
		return prLevel;
	}

	public String getSourceType() {
		return sourceType;
	}

	public String getFlags() {
		return flags;
	}

	public String getTransportStreamId() {
		return transportStreamId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getUrl() {
		return url;
	}

	public String getIp() {
		return ip;
	}

	public String getCategory() {
		return category;
	}

	public String getServiceId() {
		return serviceId;
	}

	public Object getStaggereds() {
		return staggereds;
	}

	public String getLongName() {
		return longName;
	}

	public String getBitrate() {
		return bitrate;
	}

	public String getExternalChannelId() {
		return externalChannelId;
	}

	public void setExternalChannelId(String externalChannelId) {
		this.externalChannelId = externalChannelId;
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * The first extrafield named OTT_Blackout decides, and its value must equal True ignoring
	 * case; with no such field, or with no extrafields at all, the answer is false.
	 */
	public boolean isBlackOutEnabled() {
		if (extrafields != null) {
			for (NameValue nameValue : extrafields) {
				if (EXTRA_FIELD_BLACKOUT.equals(nameValue.getName())) {
					return "True".equalsIgnoreCase(nameValue.getValue());
				}
			}
		}
		return false;
	}

	private static final String EXTRA_FIELD_BLACKOUT = "OTT_Blackout";

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	/**
	 * Uses the same lookup and URL building as getFbLogo, but prefers the attachment named
	 * Logo_OTT.
	 */
	public String getLogo(Context context) {
		if (attachments == null || attachments.isEmpty()) {
			return null;
		}
		int i = 0;

		for (; i < attachments.size(); ++i) {
			if ("Logo_OTT".equalsIgnoreCase(attachments.get(i).getName())) {
				break;
			}
		}
		i = i < attachments.size() ? i : 0;
		@SuppressWarnings("StringBufferMayBeStringBuilder")
		String domain = new StringBuilder().append(ConfigurationsManager.getInstance(context).getBaseUrl()).append(ConfigurationsManager.getInstance(context).getBackendSchema()).toString();
		@SuppressWarnings("StringBufferMayBeStringBuilder")
		StringBuilder sb = new StringBuilder().append(domain).append("/");
		return sb.append("images").toString() + attachments.get(i).getValue().replaceAll(" ", "+");
	}

	/**
	 * True when bit 0x10 is set in flags parsed as an int; for example, flags "18" is 0x12 and
	 * gives true, while "2" gives false, and text that falls back to 0 gives false.
	 */
	public boolean isRecordable() {
		int flags = Parser.tryParseInt(this.flags, 0);
		return (flags | 0x10) == flags;
	}

	/**
	 * Applies the same bit test as isRecordable to bit 0x80, so flags "144" (0x90) passes both
	 * checks.
	 */
	public boolean isCatchupEnabled() {
		int flags = Parser.tryParseInt(this.flags, 0);
		return (flags | 0x80) == flags;
	}

	public boolean isHD() {
		return CONTENT_DEFINITION_HD.equalsIgnoreCase(contentDefinition);
	}

	/**
	 * Compares ids only, so two channels with the same id but different names are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || !(o instanceof Channel)) {
			return false;
		}
		final Channel other = (Channel) o;
		return id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
