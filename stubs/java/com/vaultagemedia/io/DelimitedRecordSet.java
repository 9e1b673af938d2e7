/*
 * Stand-in for the com.vaultagemedia.io library, which no registry serves: a reader of delimited
 * text files (CSV), one record a line.
 */
package com.vaultagemedia.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Call the setters, load(file), then next() for each record: it returns 1 while a record is
 * available and 0 after the last. Blank lines are skipped. With column headings set, the first
 * line holds the column names and is skipped. A cell past the end of the record throws
 * ArrayIndexOutOfBoundsException; an empty cell reads as null.
 */
public class DelimitedRecordSet {

	private String token = ",";
	private boolean columnheadings;
	private boolean removeDollarSigns;
	private final List<String[]> records = new ArrayList<>();
	private int current = -1;

	public void setToken(String token) {
		this.token = token;
	}

	public void setColumnheadings(boolean columnheadings) {
		this.columnheadings = columnheadings;
	}

	public void setShouldRemoveDollarSigns(boolean removeDollarSigns) {
		this.removeDollarSigns = removeDollarSigns;
	}

	public void load(File file) throws IOException {
		records.clear();
		current = -1;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				if (removeDollarSigns)
					line = line.replace("$", "");
				if (!(first && columnheadings))
					records.add(line.split(Pattern.quote(token), -1));
				first = false;
			}
		}
	}

	/** Moves to the next record: 1 when there is one, 0 at the end. */
	public int next() {
		if (current + 1 >= records.size())
			return 0;
		current++;
		return 1;
	}

	public Field getField(int column) {
		String cell = records.get(current)[column];
		return new Field(cell.isEmpty() ? null : cell);
	}

	public String getString(int column) {
		return getField(column).getData();
	}
}
