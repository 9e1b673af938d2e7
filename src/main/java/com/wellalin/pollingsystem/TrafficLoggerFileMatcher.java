package com.wellalin.pollingsystem;

/**
 * Class for adding rules for matching filenames to matchers
 */
public interface TrafficLoggerFileMatcher {

    /**
     * Add the rules that will filter files
     */
    void addRules();

    /**
     * Add the operands that will calculate values
     */
    void addOperands();
}
