/*
 * Declares an empty class with no fields or methods.
 */
package gov.dorrira.pollingsystem;

public class GDOTJSONRealtimeReportWriter
{
	
}
