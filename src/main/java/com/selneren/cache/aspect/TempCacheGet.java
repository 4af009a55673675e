package com.selneren.cache.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * key names the ehcache cache and prefixes each entry key. A numberOfParameterForKeyGeneration
 * other than -1 overrides the boolean and must not exceed the method's parameter count. With
 * asynchrone, the return type must be an interface, because the result is a JDK dynamic proxy.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface TempCacheGet {
    /**
     * durée de vie de l'objet dans le cache. Indique la durée
     * pendant laquelle l'objet existe tant qu'une donnée externe n'efface
     * pas l'objet.
     *
     */
    public static enum DurationType {SHORT,//
        LONG};

    /**
     * nom de la donnée à récupérer du cache temporaire
     */
    public String key();

    /**
     * si vrai, préfixe par le contexte fonctionnel la clé d'accès à
     * l'objet dans le cache
     */

    public boolean contextual();

    /**
     * si vrai, récupération asynchrone: retourne un proxy asynchrone.
     * Sinon, appel synchrone
     * @return false par défaut
     */
    public boolean asynchrone() default false;

    /**
     * indique si on n'utilise que le premier paramètre de la fonction
     * pour la génération de clé
     *
     */
    public boolean onlyUseFirstParameterForKeyGeneration() default true;

    /**
     * indique si onlyUseFirstParameterForKeyGeneration est ignoré et
     * le nombre de paramètres à utiliser pour la génération de clé. Si -1,
     * utilise la valeur de
     * {@link TempCacheGet#onlyUseFirstParameterForKeyGeneration()}.
     *
     */
    public int numberOfParameterForKeyGeneration() default -1;

    /**
     * durée de vie de l'objet dans le cache. Indique la durée
     * pendant laquelle l'objet existe tant qu'une donnée externe n'efface
     * pas l'objet.
     *
     */
    public DurationType duration() default DurationType.SHORT;
}
