package com.selneren.cache.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * annotation de marquage d'{@link #key()} pour que l'aspect de
 * classe
 * {@link com.selneren.cache.ehcache.aspect.CacheAspect#interceptSaveOrUpdate(org.aspectj.lang.ProceedingJoinPoint)}
 * efface l'objet correspondant dans le cache associé.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface StaticCacheFlush {

	/**
	 * nom de la donnée à effacer du cache statique
	 */
	public String key();

	/**
	 * si vrai, préfixe par le contexte fonctionnel la clé d'accès à
	 * l'objet dans le cache
	 */
	public boolean contextual();
}
