/*
 * Keeps the in-memory list of notification entries that the stacked notification lists, newest
 * entry first.
 */
package com.torbetec.android.basis.notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationQueue {
	
	private List<NotificationEntry> entries = new ArrayList<NotificationEntry>();
	
	public List<NotificationEntry> getEntries(){
		return entries;
	}
	
	public void add(String title, String msg, String templateName){
		NotificationEntry newEntry = new NotificationEntry();
		newEntry.title = title;
		newEntry.message = msg;
		newEntry.templateName = templateName;
		// Inserting at index 0 keeps the newest entry first; entries stay until clear() empties
		// the list.
		entries.add(0, newEntry);
	}
	
	public void clear(){
		entries.clear();
	}
	
	
	public class NotificationEntry{
		public String title;
		String message;
		String templateName;
	}
}
