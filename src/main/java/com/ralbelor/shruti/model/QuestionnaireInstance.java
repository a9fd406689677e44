/*
 * Carries the saved state of one questionnaire session, namely its id, patient, facility, current
 * page, location fix, answer text and pending activity results, as a read-only Serializable value.
 */
package com.ralbelor.shruti.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable lets it travel in a Bundle or Intent; every field is a primitive, String or
 * HashMap.
 */
public class QuestionnaireInstance implements Serializable {

	private long id;
	private String patientId;
	private int facilityId;
	/**
	 * The page id the session was on, used for resuming.
	 */
	private int currentPageId;
	private double longitude;
	private double latitude;
	/**
	 * Longitude, latitude and location precision are stored together as they were captured.
	 */
	private double locationPrecision;
	private String answer;
	
	/**
	 * Stored and returned as the same map reference, so changes by a caller are visible through
	 * this object.
	 */
	private HashMap<Integer, Integer> pendingActivityResults;

	public QuestionnaireInstance(
			long id,
			String patientId,
			int facilityId,
			int currentPageId,
			double longitude,
			double latitude,
			double locationPrecision,
			String answer,
			HashMap<Integer, Integer> pendingActivityResults) {
		this.id = id;
		this.patientId = patientId;
		this.facilityId = facilityId;
		this.currentPageId = currentPageId;
		this.longitude = longitude;
		this.latitude = latitude;
		this.locationPrecision = locationPrecision;
		this.answer = answer;
		this.pendingActivityResults = pendingActivityResults;
	}
	
	public long getId() {
		return id;
	}
	
	public String getPatientId() {
		return patientId;
	}
	
	public int getFacilityId() {
		return facilityId;
	}
	
	public int getCurrentPageId() {
		return currentPageId;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude(){
		return latitude;
	}
	
	public double getLocationPrecision() {
		return locationPrecision;
	}
	
	public String getAnswer() {
		return answer;
	}
	
	public HashMap<Integer, Integer> getPendingActivityResults() {
		return pendingActivityResults;
	}
}
