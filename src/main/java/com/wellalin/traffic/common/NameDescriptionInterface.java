/*
 * Lets callers list things by their id and their one-line description.
 */
package com.wellalin.traffic.common;

/**
 * Something with an id and a line of text describing it, e.g. a console command.
 */
public interface NameDescriptionInterface {

	String getId();

	String getDescription();
}
