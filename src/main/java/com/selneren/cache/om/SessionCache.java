package com.selneren.cache.om;

import java.util.Hashtable;
import java.util.Map;

/**
 * POJO chargé de stocker dans une Map un ensemble de data en session.
 */
public class SessionCache {

	private Map<String, Object> donneesSession;
	
	public SessionCache() {
		super();
		// Hashtable synchronizes each call and rejects null keys and values. A map passed to the
		// setter replaces it without these rules.
		this.donneesSession = new Hashtable<String, Object>();
	}

	public Map<String, Object> getDonneesSession() {
		return donneesSession;
	}

	public void setDonneesSession(Map<String, Object> donneesSession) {
		this.donneesSession = donneesSession;
	}

}
