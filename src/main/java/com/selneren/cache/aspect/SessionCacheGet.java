package com.selneren.cache.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime because the aspects read it by reflection on the intercepted method to build the
 * cache key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface SessionCacheGet {

	/**
	 * nom de la donnée à récupérer du cache de session
	 */
	public String key();

	/**
	 * si vrai, préfixe par le contexte fonctionnel la clé d'accès à
	 * l'objet dans le cache
	 */

	public boolean contextual();

	/**
	 * indique si on n'utilise que le premier paramètre de la
	 * fonction pour la génération de clé
	 */
	public boolean onlyUseFirstParameterForKeyGeneration() default true;

}
