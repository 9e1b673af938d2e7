/*
 * Record of a polling schedule group, keyed by pg_id, with its name, schedule, start time,
 * description and centroid.
 */
package com.wellalin.pollingsystem.db;

import geocounts.traffic.formats.LatLongCoordinate;

import java.util.Date;

public class ScheduleGroup extends TPSDataRecord
{
	private static final long serialVersionUID=1L;

	@Override
	public long getPrimaryKey()
	{
		return pg_id;
	}

	public String getID()
	{
		return Long.toString(getPrimaryKey());
	}

	public String getDescription()
	{
		// Falls back to pg_name when no description is set.
		return (description!=null)?(description):(pg_name);
	}

	public long pg_id;
	public String pg_name,schedule;
	public Date starttime;
	public String description;
	public final LatLongCoordinate centroid=new LatLongCoordinate();
}
