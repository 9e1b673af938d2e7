/*
 * Normalizes strings as unary operators. FixString trims, turns blank text into null, removes dots
 * and changes commas and spaces to underscores, so " a.b, c " becomes "ab__c".
 */
package com.wellalin.pollingsystem.db;

import java.util.function.UnaryOperator;

public enum FixStringEnum  implements UnaryOperator<String>
    {
    FixString {
    @Override
    public String apply(String value) {
        if (value == null) return value;
        value = value.trim();
        if (value.length() == 0) {
            return null;
        }
        return value.replace(".", "").replace(',', '_').replace(' ', '_');
    }
    },
    FixStringAsLwrCase {
    @Override
    public String apply(String value) {
        if (value == null) return value;
        // Lowercases first and then applies the same FixString rules.
        return FixString.apply(value.toLowerCase());
    }
    },
    ;

    }
