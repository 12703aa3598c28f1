package se.vallavo.medstaken.data;

import java.io.Serializable;

public class DoseRecord implements Serializable {
	public long id;
	public String name;
	/**
	 * Boxed Boolean, so selected can be null as well as true or false.
	 */
	public Boolean selected;
}
