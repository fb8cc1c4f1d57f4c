/*
 * Holds time-shifting settings as strings and converts each one to an int on every getter call. It
 * uses Parser.tryParseInt with 0 as the fallback, so a missing value and a real zero look the same
 * to callers.
 */
package tv.accedo.tve.viaccessorca.service.model;

import hu.sydator.commons.tools.Parser;

import java.io.Serializable;

public class TimeShiftingServicesConfig implements Serializable{

	private static final long serialVersionUID = -821900843189449344L;
	private String leadTimeInMinutes;
	private String lagTimeInMinutes;
	private String cpvrAvailabilityPeriodInHours;
	private String catchUpAvailabilityPeriodInHours;
	private String npvrExpirationPeriodUnit;
	private String npvrExpirationTime;
	private String npvrAvaliabilityPeriodUnit;
	private String npvrAvaliabilityPeriod;

	

	/**
	 * Unit codes 2, 3 and 4 stand for minutes, hours and days; a unit getter that returns its 0
	 * fallback matches none of them.
	 */
	public static final int NPVR_PERIOD_UNIT_MINUTES = 2;
	public static final int NPVR_PERIOD_UNIT_HOURS = 3;
	public static final int NPVR_PERIOD_UNIT_DAYS = 4;

	/**
	 * @return the leadTimeInMinutes
	 */
	public int getLeadTimeInMinutes() {
		// Nothing is cached: each call parses the string again.
		return Parser.tryParseInt(leadTimeInMinutes, 0);
	}

	/**
	 * @return the lagTimeInMinutes
	 */
	public int getLagTimeInMinutes() {
		return Parser.tryParseInt(lagTimeInMinutes, 0);
	}

	/**
	 * @return the cpvrAvailabilityPeriodInHours
	 */
	public int getCpvrAvailabilityPeriodInHours() {
		return Parser.tryParseInt(cpvrAvailabilityPeriodInHours, 0);
	}

	/**
	 * @return the catchUpAvailabilityPeriodInHours
	 */
	public int getCatchUpAvailabilityPeriodInHours() {
		return Parser.tryParseInt(catchUpAvailabilityPeriodInHours, 0);
	}

	/**
	 * @return the npvrExpirationPeriodUnit
	 */
	public int getNpvrExpirationPeriodUnit() {
		return Parser.tryParseInt(npvrExpirationPeriodUnit, 0);
	}

	/**
	 * @return the npvrExpirationTime
	 */
	public int getNpvrExpirationTime() {
		return Parser.tryParseInt(npvrExpirationTime, 0);
	}

	/**
	 * @return the npvrAvaliabilityPeriodUnit
	 */
	public int getNpvrAvaliabilityPeriodUnit() {
		return Parser.tryParseInt(npvrAvaliabilityPeriodUnit, 0);
	}

	/**
	 * @return the npvrAvaliabilityPeriod
	 */
	public int getNpvrAvaliabilityPeriod() {
		return Parser.tryParseInt(npvrAvaliabilityPeriod, 0);
	}
	
	
	
	
}
