package com.selneren.cache.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * key is both the cache name and the entry prefix. The settings must match the TempCacheGet entry
 * to remove. A method without parameters empties the whole cache.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface TempCacheFlush {

    /**
     * nom de la donnée à effacer du cache temporaire
     */
    public String key();

    /**
     * si vrai, préfixe par le contexte fonctionnel la clé d'accès à
     * l'objet dans le cache
     */

    public boolean contextual();

    /**
     * indique si on n'utilise que le premier paramètre de la fonction
     * pour la génération de clé
     *
     */
    public boolean onlyUseFirstParameterForKeyGeneration() default true;

    /**
     * indique si onlyUseFirstParameterForKeyGeneration est ignorée et
     * le nombre de paramètres à utiliser pour la génération de clé. Si
     * -1, utilise la valeur de
     * {@link TempCacheFlush#onlyUseFirstParameterForKeyGeneration()}.
     *
     */
    public int numberOfParameterForKeyGeneration() default -1;
}
