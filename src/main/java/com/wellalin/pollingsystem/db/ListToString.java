package com.wellalin.pollingsystem.db;

import java.util.List;
import java.util.function.Function;

/**
 * Joins strings with a fixed delimiter, skipping null entries. An empty list gives null, but a
 * list of only nulls gives an empty string; with ',' the list a, null, b gives "a,b".
 */
public class ListToString implements Function<List<String>, String> {

    final char delim;

    public ListToString(char d) {
    delim = d;
    }

    @Override
    public String apply(List<String> values) {
    if (values.size() == 0) return null;
    StringBuilder result = new StringBuilder();
    for (String v : values) {
        if (v != null) {
        if (result.length() > 0) result.append (delim);
        result.append(v);
        }
    }
    return result.toString();
    }

    }
