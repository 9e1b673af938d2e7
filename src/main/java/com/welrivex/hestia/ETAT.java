/*
 * An empty public class that declares no fields or methods.
 */
package com.welrivex.hestia;

public class ETAT {

}
