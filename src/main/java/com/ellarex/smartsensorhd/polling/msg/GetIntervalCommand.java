/*
 * Declares an empty class with no fields, methods or state.
 */
package com.ellarex.smartsensorhd.polling.msg;

public class GetIntervalCommand {
}
