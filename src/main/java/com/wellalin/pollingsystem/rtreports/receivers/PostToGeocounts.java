/*
 * Declares an empty public class with no fields, methods or supertypes.
 */
package com.wellalin.pollingsystem.rtreports.receivers;

public class PostToGeocounts {

}
