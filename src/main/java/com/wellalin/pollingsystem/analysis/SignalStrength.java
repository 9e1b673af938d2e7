/*
 * Holds a signal strength and a signal-to-noise value as public doubles.
 */
package com.wellalin.pollingsystem.analysis;

public class SignalStrength {
    public double Signal_Strength_DBI;
    public double Signal_To_Noise_DBI;
}
