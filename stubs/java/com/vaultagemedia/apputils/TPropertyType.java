/*
 * Stand-in for the com.vaultagemedia.apputils library, which no registry serves: the value
 * types of a configuration option.
 */
package com.vaultagemedia.apputils;

public enum TPropertyType {
	_int,
	_boolean
}
