package it.cybenex.app.and.helper;

import it.cybenex.app.and.db.ControlUserStore;

public class PhoneNumberFormatter {

	/**
	 * Restituisce il numero di telefono con prefisso internazionale nella forma "+..." e senza spazi,
	 * oppure null se il numero manca o ha meno di 4 caratteri.
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}

		// controllo se lunghezza minima
		if (phoneNumber.length() < 4) {
			return null;
		}

	    String normalizedPhoneNumber = phoneNumber.trim();

		// Numbers without "+" or "00" get the user's stored prefix first. This runs before the
		// "00" conversion, so a prefix written with "00" is converted too.
		if (!normalizedPhoneNumber.startsWith("+") && !normalizedPhoneNumber.startsWith("00")) {
			normalizedPhoneNumber = ControlUserStore.get().getUser().getPrefix() + normalizedPhoneNumber;
		}

		if (normalizedPhoneNumber.startsWith("00")) {
			normalizedPhoneNumber = normalizedPhoneNumber.replaceFirst("00", "+");
		}

		// Example with prefix "+39": "333 123 4567" becomes "+393331234567", and "0039 333"
		// becomes "+39333". The length check runs on the raw input, so spaces count toward the
		// minimum of 4.
		normalizedPhoneNumber = normalizedPhoneNumber.trim().replaceAll("\\s+","");

	    return normalizedPhoneNumber;
	}

}
