package com.ellarex.smartsensorhd.polling.msg;

/**
 * Decoded with the same body layout as {@link M000}.
 */
public class M02A extends  M000{}
