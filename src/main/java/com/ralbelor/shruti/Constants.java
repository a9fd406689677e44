/*
 * Holds app-wide constants: preference file and key names, intent extra keys, server paths,
 * network timeouts, and a fixed table that maps question ids to print question ids. The strings
 * act as names, so renaming one means anything stored or sent under the old name is no longer
 * found through it. Nested interfaces and classes group the constants by use; fields declared in
 * an interface are implicitly public, static and final.
 */
package com.ralbelor.shruti;

import android.net.Uri;

public class Constants {
	public static final String RESOURCE_DIRECTORY_NAME = "shruti/resources";

	public static final long PATIENT_INCREMENTAL_ID = 1;

	public static final int KEEP_FINISHED_CASES_DAYS = 1;
	public static final String PRIVACY_POLICY = "http://www.partner.example/in-en/statements-8/privacy.html";

	public static final String PASSWORD = "password";
	public static final String EMAIL = "email";
	/**
	 * Ends in "email=", so the address is concatenated directly after it as the last part of the
	 * query.
	 */
	public static final String FORGOT_PASSWORD_URL = "home/sendpassword?email=";
	public static final Uri CUSTOMER_ID_URL = Uri.parse("https://health.vendor.example/server/url");

	/**
	 * Both timeouts are 60 seconds.
	 */
	public static final int CONNECTION_TIMEOUT_SECONDS = 60;
	public static final int SOCKET_TIMEOUT_SECONDS = 60;

	/**
	 * Key and file names for stored settings. The last two values are built by joining the
	 * preferences name and a key with a dot.
	 */
	public interface Prefs {

		String PREFS_NAME = "com.ralbelor.shruti.Preferences";
		String PREFS_USERNAME = "prefs_username";
		String PREFS_PASSWORD = "prefs_password";

		String PATIENT_INCREMENTAL_ID_FILE = "com.ralbelor.shruti.patient_incremental_id.xml";
		String PATIENT_INCREMENTAL_ID = "com.ralbelor.shruti.patient_incremental_id";

		String PATIENT_ID_FILE = "com.ralbelor.shruti.patient_id.xml";
		String PATIENT_ID = "com.ralbelor.shruti.patient_id";

		String FACILITY_ID_FILE = "com.ralbelor.shruti.facility_id.xml";
		String FACILITY_ID = "com.ralbelor.shruti.facility_id";

		String UUID_PREFS_FILE = "com.ralbelor.shruti.device_id.xml";
		String UUID_PREFS_DEVICE_ID = "com.ralbelor.shruti.device_id";

		String DEVICE_PUBLIC_KEY = "device_public_key";

		String QUESTIONNAIRE_FILE = "com.ralbelor.shruti.questionnaire.xml";
		String QUESTIONNAIRE = "com.ralbelor.shruti.questionnaire";

		/**
		 * Yields "com.ralbelor.shruti.Preferences.prefs_password"; the username file follows the
		 * same pattern.
		 */
		String PREFS_PASSWORD_FILE = PREFS_NAME + "." + PREFS_PASSWORD;
		String PREFS_USERNAME_FILE = PREFS_NAME + "." + PREFS_USERNAME;

	}

	/**
	 * Every key is prefixed with the app package, which keeps these extras distinct from other
	 * apps' keys in shared intents.
	 */
	public interface Extras {

		String PRIVATE_KEY = "com.ralbelor.shruti.PrivateKey";
		String REAL_NAME = "com.ralbelor.shruti.RealName";
		String USERNAME = "com.ralbelor.shruti.Username";
		String PASSWORD = "com.ralbelor.shruti.Password";
		String SIGNING_ID = "com.ralbelor.shruti.SigningId";
		String CASE_ID = "com.ralbelor.shruti.CaseId";
		String PATIENT_ID = "com.ralbelor.shruti.PatientId";
		String USER_ID = "com.ralbelor.shruti.UserId";

	}

	public interface API{
		String GET_VERSION = "api/latest_version";
	}

	public static class Patient {
		public static final String ID = "patient_id";
		/**
		 * Distinct from ID above: the values are "patient_id" and "id", and the two names differ
		 * only in case.
		 */
		public static final String Id = "id";

		/**
		 * Two %s placeholders filled in order by String.format; formatting with "a" and "b" gives
		 * "api/get_patient/a/b".
		 */
		public static final String GET_PATIENT = "api/get_patient/%s/%s";
	}

	public static class Print {

		// Maps a question id to the id of its print question, or -1 if it has none
		public static int getPrintQuestionId(long questionId) {
			// Four fixed pairs; for example, 466 gives 195. Any other id, including 0 or a
			// negative value, falls through to -1, so callers must check for -1 before using the
			// result.
			if (questionId == 1949) {
				return 193;
			} else if (questionId == 466) {
				return 195;
			} else if (questionId == 1517) {
				return 196;
			} else if (questionId == 2057) {
				return 198;
			}
			return -1;
		}

		public static final String QRCODE_QUESTION_NAME = "QR Code Text";

	}

	/**
	 * Each value equals its own field name. The fields are not final, so they can be reassigned at
	 * runtime.
	 */
	public static class MedtronicAppCommunication {
		public static String RECOMMENDATION = "RECOMMENDATION";
		public static String LEFT_FITTED_DEVICE = "LEFT_FITTED_DEVICE";
		public static String RIGHT_FITTED_DEVICE = "RIGHT_FITTED_DEVICE";
		public static String OTHER_AUDIOGRAPH = "OTHER_AUDIOGRAPH";
		public static String RIGHT_AUDIOGRAPH = "RIGHT_AUDIOGRAPH";
		public static String LEFT_AUDIOGRAPH = "LEFT_AUDIOGRAPH";
		public static String RIGHT_TUNING = "RIGHT_TUNING";
		public static String LEFT_TUNING = "LEFT_TUNING";
	}

}
