/*
 * Declares an empty class that has no fields, methods or constructors.
 */
package org.selvovan.rtip.msg;

public class LocationReference
{
}
