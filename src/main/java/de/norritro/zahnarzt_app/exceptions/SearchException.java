package de.norritro.zahnarzt_app.exceptions;

/**
 * Thrown when a surgery search can't be run, e.g. from a screen that has no search.
 */
public class SearchException extends Exception {

	private static final long serialVersionUID = 1L;

	public SearchException(String message) {
		super(message);
	}
}
