/*
 * Declares an empty class that has no fields, methods or constructors.
 */
package gov.obdeza.traffic.trafficorder.polling;

public class Msg71
{
}
