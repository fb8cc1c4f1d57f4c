package tv.accedo.tve.viaccessorca.service.model.signin;

import hu.sydator.commons.tools.Parser;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import tv.accedo.tve.viaccessorca.service.model.NameValue;

/**
 * This is a POJO class for storing service related information.
 *
 */
public class RightsTVService implements Serializable {

	private static final long serialVersionUID = -617090885363072855L;
	private String id;
	private String model;
	private String price;
	private String description;
	private String name;
	private String quotaSizeGB;
	private String simultaneousViewsLimit;
	private String externalId;
	private List<NameValue> extrafields;
	
		
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	
	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	
	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

    public String getSimultaneousViewsLimit() {
        return simultaneousViewsLimit;
    }

	public String getExternalId() {
		return externalId;
	}

	/**
	 * @return Service quota size, in GB
	 */
	public double getQuotaSizeGB() {
		return Parser.tryParseDouble(quotaSizeGB, 0.0d);
	}
	
	/**
	 * @return NPVR service extrafields.
	 */
	public List<NameValue> getExtrafields() {
		return extrafields;
	}

	/**
	 * @return NPVR service Hours Quota.
	 */
	public int getHoursQuota() {
		return Parser.tryParseInt(getExtraFieldValueByName("Hours_Quota"), 0);
	}

	/**
	 * @param videoType video type name (HD/SD)
	 * @return NPVR service Hours Divisor.
	 */
	public float getHoursDivisor(String videoType) {
		if (extrafields != null && StringUtils.isEmpty(videoType) == false) {
			if ("HD".equalsIgnoreCase(videoType)) {
				return Parser.tryParseFloat(
						getExtraFieldValueByName("HD_Hours_Divisor"), 1.0f);
			} else {
				return Parser.tryParseFloat(
						getExtraFieldValueByName("SD_Hours_Divisor"), 1.0f);
			}
		} else {
			return 1.0f;
		}
	}

	public String getExtraFieldValueByName(String name) {
		if (!StringUtils.isEmpty(name) && extrafields != null) {
			for (NameValue nameValue : extrafields) {
				if (nameValue != null && !StringUtils.isEmpty(nameValue.getName()) && name.equalsIgnoreCase(nameValue.getName())) {
					return nameValue.getValue();
				}
			}
		}
		return null;
	}

	
}
