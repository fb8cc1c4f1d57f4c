package tv.accedo.tve.viaccessorca.service.model;

import com.google.gson.annotations.SerializedName;

/**Series data for series tickets
 **/

public class SeriesTicket {
	
	/**
	 * The JSON key "id" maps to this field, so renaming the field leaves the wire name unchanged.
	 */
	@SerializedName("id")
	String seriesId;
	String seriesName;
	String seasonName;

	/**
	 * @return the seriesId
	 */
	public String getSeriesId() {
		return seriesId;
	}

	/**
	 * @return the seriesName
	 */
	public String getSeriesName() {
		return seriesName;
	}

	/**
	 * @return the seasonName
	 */
	public String getSeasonName() {
		return seasonName;
	}
	

}
