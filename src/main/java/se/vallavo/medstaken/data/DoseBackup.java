/*
 * Bundles dose records and reminders in one object; both lists stay null until assigned.
 */
package se.vallavo.medstaken.data;

import java.util.ArrayList;

public class DoseBackup {
	public ArrayList<DoseRecord> doses;
	public ArrayList<Reminder> reminders;
}
