package com.caldelio.adr.polling;

/**
 Command codes of the StopWatch protocol.
 */
public class StopWatchProtocol {
    /**
     * The codes are the constant names as written.
     */
    enum Command {
        rv,
        rm,
        sm,
        rf,
        sf,
        rr,
        sr,
        rb
    }

}
