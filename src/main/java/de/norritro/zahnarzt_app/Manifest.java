/*
 * Declares a string constant naming a custom permission in this app's package.
 */
package de.norritro.zahnarzt_app;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "de.norritro.zahnarzt_app.permission.MAPS_RECEIVE";
	}
}
