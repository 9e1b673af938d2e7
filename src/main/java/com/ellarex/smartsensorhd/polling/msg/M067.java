package com.ellarex.smartsensorhd.polling.msg;

/**
 * Multiple-lane vehicle data response, decoded like {@link M063}.
 */
public class M067 extends M063 {
}
