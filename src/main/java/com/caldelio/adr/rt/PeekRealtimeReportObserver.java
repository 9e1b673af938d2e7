/*
 * Declares an empty abstract class with no members or behaviour of its own.
 */
package com.caldelio.adr.rt;

public abstract class PeekRealtimeReportObserver {
}
