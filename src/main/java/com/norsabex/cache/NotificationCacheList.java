/*
 * Wraps a list of NotificationCacheEntry objects with an expiry time and turns the whole list into
 * one string and back. The string holds the expiry in milliseconds first, then each entry's own
 * serialized form, each preceded by FIELD_DELIMITER.
 */
package com.norsabex.cache;

import java.util.ArrayList;
import java.util.List;

public class NotificationCacheList
{
	private static final String FIELD_DELIMITER = "NORSABEX::LIST-DELIMITER:NORSABEX";
	private long expirationTime = 0;
	private List<NotificationCacheEntry> entries;
	
	public NotificationCacheList(List<NotificationCacheEntry> entries)
	{
		this.entries = entries;
		// That is 600000 ms after now. Parsed lists keep their stored time instead of getting a
		// new one.
		this.expirationTime = System.currentTimeMillis() + (10 * 60 * 1000); // 10min expiration time
	}
	
	public NotificationCacheList(String serializedData)
	{
		String[] data = serializedData.split(FIELD_DELIMITER);
		this.expirationTime = Long.parseLong(data[0]);
		List<NotificationCacheEntry> entries = new ArrayList<NotificationCacheEntry>();
		
		// Index 0 holds the expiry, so entries start at index 1. A list saved empty splits into
		// one value and yields no entries.
		for( int i = 1; i < data.length; i++ )
		{
			entries.add(new NotificationCacheEntry(data[i]));
		}
		
		this.entries = entries;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.expirationTime);
		
		if ( !entries.isEmpty())
		{
			for ( NotificationCacheEntry notificationCacheEntry : entries )
			{
				buffer.append(FIELD_DELIMITER);
				buffer.append(notificationCacheEntry.toString());
			}
		}
		
		return buffer.toString();
	}
	
	public long getExpirationTime()
	{
		return expirationTime;
	}
	
	public List<NotificationCacheEntry> getEntries()
	{
		return entries;
	}
	
	/**
	 * type must not be null, because type.equals is called on it.
	 */
	public List<NotificationCacheEntry> getEntries( String type )
	{
		List<NotificationCacheEntry> cacheEntries = new ArrayList<NotificationCacheEntry>();
		
		for ( NotificationCacheEntry cacheEntry : entries )
		{
			// An entry with a null type matches no type.
			if ( type.equals(cacheEntry.getType()))
			{
				cacheEntries.add(cacheEntry);
			}
		}
		
		return cacheEntries;
	}
}
