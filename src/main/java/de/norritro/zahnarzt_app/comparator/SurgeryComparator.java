/*
 * Orders surgeries by ascending distance, breaking ties by comparing practice names.
 */
package de.norritro.zahnarzt_app.comparator;

import de.norritro.zahnarzt_app.model.Surgery;

import java.util.Comparator;

public class SurgeryComparator implements Comparator<Surgery> {
	
	@Override
	public int compare(Surgery lhs, Surgery rhs) {
		int return_value = 0;
		if (lhs.getDistance() < rhs.getDistance()){
			return_value = -1;
		} else {
			if (lhs.getDistance() == rhs.getDistance()){
				return_value = lhs.getPracticeName().compareTo(rhs.getPracticeName());
				
			} else {
				return_value = 1;
			}
			
		}
		return return_value;
	}

}
