/*
 * Empty public class with no fields or methods.
 */
package com.wellalin.pollingsystem;

public class PollingDownloadHomeDir {
}
