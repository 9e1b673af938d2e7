/*
 * Orders components by asset class ID, treating null as empty so those sort first, then by serial
 * number ignoring case.
 */
package com.wellalin.pollingsystem.db;

import java.util.Comparator;

public class SortByAssetClassID implements Comparator<DeviceComponentRec>
{
	@Override
	public int compare(DeviceComponentRec rec1,DeviceComponentRec rec2)
	{
		String id1=rec1.getAssetClassID(),id2=rec2.getAssetClassID();
		if (id1==null) id1="";
		if (id2==null) id2="";

		int ret1=id1.compareTo(id2);

		if (ret1==0) {
			long id3=rec1.serialNumber().compareToIgnoreCase(rec2.serialNumber());
			return (int)id3;
		}
		return ret1;
	}
}
