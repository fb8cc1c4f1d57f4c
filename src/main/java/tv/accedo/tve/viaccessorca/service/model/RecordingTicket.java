package tv.accedo.tve.viaccessorca.service.model;

import hu.sydator.commons.tools.Parser;

import java.io.Serializable;
import java.util.List;

/**
 * Modal class for recording tickets
 */
public class RecordingTicket implements Serializable
{

	/**
	 * Status codes run from 1 to 6 in declaration order, each one above the previous, so inserting
	 * a constant shifts every later value.
	 */
	public static final int STATUS_FUTURE_RECORDING = 1;
	public static final int STATUS_IN_RECORDING = STATUS_FUTURE_RECORDING + 1;
	public static final int STATUS_RECORDED = STATUS_IN_RECORDING + 1;
	public static final int STATUS_FAILED = STATUS_RECORDED + 1;
	public static final int STATUS_DELETED = STATUS_FAILED + 1;
	public static final int STATUS_PENDING = STATUS_DELETED + 1;
	private static final long serialVersionUID = -7822834286328334899L;
	private String description;
	private String endDate;
	private String name;
	private String startDate;
	private String id;
	private String channelId;
	private String programId;
	private String advisories;
	private String flags;
	private long size;
	private int status;
	private List<TerminalModel> supportedTerminalModels;
	private String prName;
	private String prLevel;
	private String windowEnd;
	private String programExternalId;
	private Series series;
	
	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * @return the programId
	 */
	public String getProgramId()
	{
		return programId;
	}
	
	/**
	 * @return the channelId
	 */
	public String getChannelId()
	{
		return channelId;
	}
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * @return the startDate
	 */
	public long getStartDate()
	{
		// Dates are kept as raw strings and parsed on every call, with 0 passed as the fallback
		// value; the end and window-end getters work the same way.
		return Parser.tryParseLong(startDate, 0L);
	}
	
	/**
	 * @return the endDate
	 */
	public long getEndDate()
	{
		return Parser.tryParseLong(endDate, 0L);
	}

    /**
     * @return the windowEnd
     */
    public long getWindowEnd() {
        return Parser.tryParseLong(windowEnd, 0L);
    }
	
	/**
	 * @return the advisories
	 */
	public String getAdvisories()
	{
		return advisories;
	}

	/**
	 * @return the status
	 */
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * @param status the status to set
	 */
	public void setStatus(int status)
	{
		this.status = status; 
	}


	/**
	 * Flags arrive as a string and are parsed on each call, with 0 as the fallback.
	 */
	public int getFlags()
	{
		return Parser.tryParseInt(flags, 0);
	}
	
	/**
	 * @return the size
	 */
	public long getSize()
	{
		return size;
	}
	
	public List<TerminalModel> getSupportedTerminalModels()
	{
		return supportedTerminalModels;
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
	public String getPrLevel()
	{
		return prLevel;
	}

	/**
	 * @return the programExternalId
	 */
	public String getProgramExternalId() {
		return programExternalId;
	}
	
	/**
	 * True when bit 0 of the flags is set. Flags 5 gives 5|1 = 5 and counts as a series; flags 4
	 * gives 5 and does not.
	 */
	public boolean isPartOfSeries()
	{
		return (getFlags() | 1) == getFlags();
	}

	/**
	 * @return the series
	 */
	public Series getSeries() {
		return series;
	}

	/**
	 * @param series the series to set
	 */
	public void setSeries(Series series) {
		this.series = series;
	}
}
