/*
 * Describes a series attached to a recording ticket, with identity based solely on seriesId. Both
 * equals and hashCode use that one field, so sets and maps treat series with the same id as a
 * single entry.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**Series data for recording tickets
 **/

public class Series implements Serializable {
	
	String seriesId;
	String name;
	String numberOfEpisodes;
	String seasonName;
	String shortName;
	String shortDescription;
	String description;
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the numberOfEpisodes
	 */
	public String getNumberOfEpisodes() {
		return numberOfEpisodes;
	}

	/**
	 * @return the seriesId
	 */
	public String getSeriesId() {
		return seriesId;
	}

	public String getShortName(){
		return shortName;
	}
	
	public String getShortDescription(){
		return shortDescription;
	}
	
	public String getDescription(){
		return description;
	}
	/**
	 * @return the seasonName
	 */
	public String getSeasonName() {
		return this.seasonName;
	}
	
	
	@Override
	public boolean equals(Object obj){
		// Only a non-null, matching seriesId counts as equal; a series with a null id equals
		// nothing, not even itself.
		if(obj != null && seriesId != null && seriesId.equals(((Series)obj).seriesId)){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31).
	       append(seriesId).
	       toHashCode();
	}
	

}
