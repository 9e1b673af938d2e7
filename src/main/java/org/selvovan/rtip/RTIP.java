/*
 * Declares an empty class that has no fields, methods or constructors.
 */
package org.selvovan.rtip;

public class RTIP
{
}
