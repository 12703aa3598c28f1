package se.vallavo.medstaken.data;

import java.io.Serializable;

public class DoseRecord implements Serializable {
	public long timestamp;
	public String name;
	/**
	 * Boxed Boolean, so taken can be null as well as true or false.
	 */
	public Boolean taken;
}
