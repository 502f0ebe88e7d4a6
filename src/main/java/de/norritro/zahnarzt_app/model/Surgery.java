/*
 * Holds one surgery as a plain bean: up to five dentists, a chief and four more, each with title,
 * first name and last name, plus address and contact text, three flag arrays, a language list and
 * a location. The setters store what they are given without checks, so passing null replaces the
 * "" default. getDistance reads the shared search point StartActivity.actual_location, so its
 * result changes whenever that static changes. equals and hashCode use only the id, so hash-based
 * collections treat two objects with the same id as one surgery.
 */
package de.norritro.zahnarzt_app.model;

import android.location.Location;

import de.norritro.zahnarzt_app.StartActivity;

/**
 * A dental surgery: the list data from the database, the extra data from the API (further
 * dentists, mobile, email, homepage, languages, imprint) and its location. Text fields start as
 * "", so callers can compare them with equals; two surgeries are equal when their ids are.
 */
public class Surgery {

	/**
	 * The only key for equals, hashCode and toString; it is 0 until setId is called.
	 */
	private int id;
	private String practiceName = "";
	private String chiefTitle = "";
	private String chiefFirstName = "";
	private String chiefLastName = "";
	private String titleTwo = "";
	private String firstnameTwo = "";
	private String lastnameTwo = "";
	private String titlethree = "";
	private String firstnamethree = "";
	private String lastnamethree = "";
	private String titlefour = "";
	private String firstnamefour = "";
	private String lastnamefour = "";
	private String titlefive = "";
	private String firstnamefive = "";
	private String lastnamefive = "";
	private String street = "";
	private String streetNumber = "";
	private String postcode = "";
	private String city = "";
	private String phone = "";
	private String fax = "";
	private String mobile = "";
	private String email = "";
	private String website = "";
	private String service = "";
	private String serviceEmail = "";
	private String imprint = "";
	private String regionCode = "";
	/**
	 * The three flag arrays start as null, unlike the text fields, so callers must check them
	 * before indexing.
	 */
	private Boolean[] disciplines;
	private Boolean[] focuses;
	private Boolean[] offers;
	/**
	 * Starts as an empty array, so a surgery without languages can be looped over without a null
	 * check.
	 */
	private String[] languages = new String[0];
	/**
	 * Null until setLocation is called, and getDistance returns 0 while it is null.
	 */
	private MyLocation location;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPracticeName() {
		return practiceName;
	}

	public void setPracticeName(String practiceName) {
		this.practiceName = practiceName;
	}

	public String getChiefTitle() {
		return chiefTitle;
	}

	public void setChiefTitle(String chiefTitle) {
		this.chiefTitle = chiefTitle;
	}

	public String getChiefFirstName() {
		return chiefFirstName;
	}

	public void setChiefFirstName(String chiefFirstName) {
		this.chiefFirstName = chiefFirstName;
	}

	public String getChiefLastName() {
		return chiefLastName;
	}

	public void setChiefLastName(String chiefLastName) {
		this.chiefLastName = chiefLastName;
	}

	public String getTitleTwo() {
		return titleTwo;
	}

	public void setTitleTwo(String titleTwo) {
		this.titleTwo = titleTwo;
	}

	public String getFirstnameTwo() {
		return firstnameTwo;
	}

	public void setFirstnameTwo(String firstnameTwo) {
		this.firstnameTwo = firstnameTwo;
	}

	public String getLastnameTwo() {
		return lastnameTwo;
	}

	public void setLastNameTwo(String lastnameTwo) {
		this.lastnameTwo = lastnameTwo;
	}

	public String getTitlethree() {
		return titlethree;
	}

	public void setTitlethree(String titlethree) {
		this.titlethree = titlethree;
	}

	public String getFirstnamethree() {
		return firstnamethree;
	}

	public void setFirstnamethree(String firstnamethree) {
		this.firstnamethree = firstnamethree;
	}

	public String getLastnamethree() {
		return lastnamethree;
	}

	public void setLastNamethree(String lastnamethree) {
		this.lastnamethree = lastnamethree;
	}

	public String getTitlefour() {
		return titlefour;
	}

	public void setTitlefour(String titlefour) {
		this.titlefour = titlefour;
	}

	public String getFirstnamefour() {
		return firstnamefour;
	}

	public void setFirstnamefour(String firstnamefour) {
		this.firstnamefour = firstnamefour;
	}

	public String getLastnamefour() {
		return lastnamefour;
	}

	public void setLastNamefour(String lastnamefour) {
		this.lastnamefour = lastnamefour;
	}

	public String getTitlefive() {
		return titlefive;
	}

	public void setTitlefive(String titlefive) {
		this.titlefive = titlefive;
	}

	public String getFirstnamefive() {
		return firstnamefive;
	}

	public void setFirstnamefive(String firstnamefive) {
		this.firstnamefive = firstnamefive;
	}

	public String getLastnamefive() {
		return lastnamefive;
	}

	public void setLastNamefive(String lastnamefive) {
		this.lastnamefive = lastnamefive;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setServiceEmail(String serviceEmail) {
		this.serviceEmail = serviceEmail;
	}

	public String getImPrint() {
		return imprint;
	}

	public void setImprint(String imprint) {
		this.imprint = imprint;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes show up in this surgery.
	 */
	public Boolean[] getDisciplines() {
		return disciplines;
	}

	/**
	 * Stores the caller's array itself rather than a copy; the same holds for focuses, offers and
	 * languages.
	 */
	public void setDisciplines(Boolean[] disciplines) {
		this.disciplines = disciplines;
	}

	public Boolean[] getFocuses() {
		return focuses;
	}

	public void setFocuses(Boolean[] focuses) {
		this.focuses = focuses;
	}

	public Boolean[] getOffers() {
		return offers;
	}

	public void setOffers(Boolean[] offers) {
		this.offers = offers;
	}

	public String[] getLanguages() {
		return languages;
	}

	public void setLanguages(String[] languages) {
		this.languages = languages;
	}

	public MyLocation getLocation() {
		return location;
	}

	public void setLocation(MyLocation location) {
		this.location = location;
	}

	/**
	 * Whole metres from StartActivity.actual_location, the point searched around, to this surgery;
	 * 0 while either is unknown.
	 */
	public int getDistance() {
		// Read once into a local, so the null check and the distance call below use the same
		// point.
		MyLocation from = StartActivity.actual_location;
		if (from == null || location == null) {
			return 0;
		}
		// distanceBetween writes the distance in metres into results[0]; one element is enough
		// because no bearing is read.
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), location.getLatitude(), location.getLongitude(), results);
		// Math.round of a float gives an int, rounding half up: 1234.5 m becomes 1235.
		return Math.round(results[0]);
	}

	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) is false. All other fields are ignored, so
		// two surgeries with id 7 but different addresses are equal.
		return other instanceof Surgery && ((Surgery) other).id == id;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal ids give equal hash codes.
		return id;
	}

	@Override
	public String toString() {
		// For example, id 12 with the practice name "Praxis Nord" gives "12 Praxis Nord".
		return id + " " + practiceName;
	}
}
