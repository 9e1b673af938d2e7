package com.wellalin.pollingsystem.rtreports;

/**
 * Declares an empty abstract class with no members or supertype.
 */
public abstract class StandardRealtimeReportObserver 
{

}
