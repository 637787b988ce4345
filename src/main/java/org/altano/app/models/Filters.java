/*
 * Receives the server's filter options as JSON, with one string list per category. Gson maps keys
 * that contain spaces and capitals, such as "User Role" and "Military Academy Year", onto
 * camelCase fields. Getters return the stored lists themselves, so a caller that changes a list
 * changes this object. A category missing from the JSON leaves its field null. Only the
 * graduating-class getter reorders its list before returning it.
 */
package org.altano.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class Filters {

	/**
	 * Gson matches these annotated keys exactly, including spaces and case, so a server key
	 * spelled "user role" would leave this field null.
	 */
	@SerializedName("User Role")
	private List<String> userRoles;

	@SerializedName("Service")
	private List<String> services;

	@SerializedName("Veteran")
	private List<String> veterans;

	@SerializedName("Component")
	private List<String> components;

	@SerializedName("MOS")
	private List<String> MOS;

	@SerializedName("Distance")
	private List<String> distance;

	@SerializedName("Gender")
	private List<String> gender;

	@SerializedName("Age Range")
	private List<String> ageRange;

	@SerializedName("Service Member")
	private List<String> serviceMember;

	@SerializedName("Specialties")
	private List<String> specialties;

	@SerializedName("City")
	private List<String> city;

	@SerializedName("State")
	private List<String> state;

	@SerializedName("Zip")
	private List<String> zip;

	@SerializedName("Member Type")
	private List<String> memberTypes;

	@SerializedName("Military Academy")
	private List<String> academies;

	/**
	 * Read through getGraduatingClasses, which sorts this same list in place, so a caller holding
	 * the list from an earlier call sees it reordered.
	 */
	@SerializedName("Military Academy Year")
	private List<String> graduatingClasses;

	@SerializedName("ROTC Program")
	private List<String> rotcPrograms;

	public List<String> getUserRoles() {
		return userRoles;
	}

	public List<String> getServices() {
		return services;
	}

	public List<String> getVeterans() {
		return veterans;
	}

	public List<String> getComponents() {
		return components;
	}

	public List<String> getMOS() {
		return MOS;
	}

	public List<String> getDistance() {
		return distance;
	}

	public List<String> getGender() {
		return gender;
	}

	public List<String> getAgeRange() {
		return ageRange;
	}

	public List<String> getServiceMember() {
		return serviceMember;
	}

	public List<String> getSpecialties() {
		return specialties;
	}

	public List<String> getCity() {
		return city;
	}

	public List<String> getState() {
		return state;
	}

	public List<String> getZip() {
		return zip;
	}

	public List<String> getMemberTypes() {
		return memberTypes;
	}

	public List<String> getAcademies() {
		return academies;
	}

	public List<String> getGraduatingClasses() {
		// Sorts the stored list in place in descending string order, so each call mutates the
		// field; a null list is returned as null. String order matches numeric order only when
		// lengths match: "999" sorts above "2020".
		if (graduatingClasses != null)
			Collections.sort(graduatingClasses, Collections.reverseOrder());
		return graduatingClasses;
	}

	public List<String> getRotcPrograms() {
		return rotcPrograms;
	}

}
