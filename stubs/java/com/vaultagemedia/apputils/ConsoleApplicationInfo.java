/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: the name, version
 * and build that a ConsoleApplication shows in its banner.
 */
package com.vaultagemedia.apputils;

public class ConsoleApplicationInfo {
	public String Product;
	public String Version;
	public int Build;
}
