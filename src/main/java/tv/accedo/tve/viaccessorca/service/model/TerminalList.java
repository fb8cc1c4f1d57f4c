package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;
import java.util.List;

/**
 * TerminalList class holds and represents list of device registered for a given user.
 */
public class TerminalList implements Serializable
{
	private static final long serialVersionUID = 8531144884833028165L;
	/**
	 * No initializer, so getTerminals returns null when the payload has no terminals field.
	 */
	private List<Terminal> terminals;
	
	/**
	 * @return the terminals
	 */
	public List<Terminal> getTerminals()
	{
		return terminals;
	}	

}
