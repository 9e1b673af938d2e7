/*
 * Empty deprecated class that declares no fields or methods.
 */
package com.wellalin.pollingsystem;

@Deprecated
public class TrafficLoggerMessageType {
}
