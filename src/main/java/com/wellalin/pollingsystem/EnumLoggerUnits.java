/*
 * Unit systems a logger can report its engineering values in.
 */
package com.wellalin.pollingsystem;

public enum EnumLoggerUnits { METRIC, US_CUSTOMARY }
