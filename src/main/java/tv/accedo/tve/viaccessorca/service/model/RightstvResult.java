/*
 * Read-only model for a download entitlement. Attachments may arrive as a single object in
 * attachment or as a list in attachments. getAttachments turns a map-shaped single attachment into
 * a cached one-item list, and getPrLevel supplies 0 when no level is present.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Modal class for the deferred download entitlements
 * 
 */
public class RightstvResult 
{
	private String id;
	private String externalId;
	private String assetId;
	private String assetExternalId;
	private String downloadWindowStart;
	private String rentalPeriodUnit;
	private String status;
	private Integer prLevel;
	private String prName;
	private String advisories;
	private String videoExternalId;
	private String externalRating;
	private String name;
	private String downloadWindowEnd;
	private String template;
	/**
	 * Kept as Object because it may hold a parsed map; getAttachments converts it only when it is
	 * a Map.
	 */
	private Object attachment;
	private List<NameValue> attachments;
	private String type;
	private String windowEnd;
	/**
	 * Cache for the converted single attachment; being transient, Java serialization and Gson's
	 * default settings leave it out.
	 */
	private transient List<NameValue> attachmentInner;
	
	public String getId()
	{
		return id;
	}

	/**
	 * @return the assetId
	 */
	public String getAssetId()
	{
		return assetId;
	}

	/**
	 * @return the externalId
	 */
	public String getExternalId()
	{
		return externalId;
	}
	
	/**
	 * @return the assetExternalId
	 */
	public String getAssetExternalId()
	{
		return assetExternalId;
	}
	
	/**
	 * @return the videoExternalId
	 */
	public String getVideoExternalId()
	{
		return videoExternalId;
	}
	
	/**
	 * @return the rentalPeriodUnit
	 */
	public String getRentalPeriodUnit()
	{
		return rentalPeriodUnit;
	}
	
	/**
	 * @return the template
	 */
	public String getTemplate()
	{
		return template;
	}
	
	/**
	 * @return the status
	 */
	public String getStatus()
	{
		return status;
	}
	
	/**
	 * @return the externalRating
	 */
	public String getExternalRating()
	{
		return externalRating;
	}
	
	/**
	 * @return the prName
	 */
	public String getPrName()
	{
		return prName;
	}
	
	/**
	 * @return the prLevel
	 */
	public Integer getPrLevel()
	{
		// A missing level is reported as 0 rather than null.
		return prLevel == null ? Integer.valueOf(0) : prLevel;
	}
	
	/**
	 * @return the expirationTime
	 */
	public String getExpirationTime()
	{
		return downloadWindowStart;
	}
	
	/**
	 * @return the downloadWindowEnd
	 */
	public String getDownloadWindowEnd()
	{
		return downloadWindowEnd;
	}
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	public String getWindowEnd()
	{
		return this.windowEnd;
	}
	public List<NameValue> getAttachments()
	{
		if (null != attachment) {
			// The map is converted once and later calls return the cached list. Each of name,
			// value, assetId and assetName is cast to String, and an absent key gives a null
			// entry. If attachment is set but is not a Map, the cache stays null and null is
			// returned.
			if (null == attachmentInner && attachment instanceof Map) {
				Map map = (Map) attachment;
				attachmentInner = new ArrayList<>();
				attachmentInner.add(new Attachment(
						(String) map.get("name"),
						(String) map.get("value"),
						(String) map.get("assetId"),
						(String) map.get("assetName")
				));
			}
			return attachmentInner;
		}
		// The list form is used only when no single attachment is present.
		return attachments;
	}
	
	
	
	/**
	 * @return the type
	 */
	public String getType()
	{
		return type;
	}
	
}
