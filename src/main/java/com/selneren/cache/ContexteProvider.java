package com.selneren.cache;

/**
 * recherche du contexte fonctionnel
 *
 */
public interface ContexteProvider {

	/**
	 * récupération du nom du contexte fonctionnel
	 * @return nom
	 */
	public abstract String getName();

}
