/*
 * Wraps one nullable string so that toString returns it exactly as set, null included, instead of
 * an object description.
 */
package com.wellalin.pollingsystem.db;

/**
 * Holds one secret text of a component, its key or its password, as stored in the components
 * table (keyvalue, password).
 */
public class DeviceKeys
{
	private String value;

	/**
	 * Keeps the value as given; null for none.
	 */
	public void set(String value)
	{
		this.value = value;
	}

	/**
	 * The value as set, null when there is none, so that it binds as SQL NULL.
	 */
	@Override
	public String toString()
	{
		return value;
	}
}
