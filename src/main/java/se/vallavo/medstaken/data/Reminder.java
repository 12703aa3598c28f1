/*
 * Serializable reminder holding an id, a label and a dateTaken long value.
 */
package se.vallavo.medstaken.data;

import java.io.Serializable;

public class Reminder implements Serializable {
	public long id;
	public String label;
	public long dateTaken;
}
