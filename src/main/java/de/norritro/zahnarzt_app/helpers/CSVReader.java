package de.norritro.zahnarzt_app.helpers;

import java.io.Reader;

/**
 * Reads the surgeries CSV of the API: comma separated, fields optionally in double quotes.
 */
public class CSVReader extends au.com.bytecode.opencsv.CSVReader {

	public CSVReader(Reader reader) {
		super(reader);
	}
}
