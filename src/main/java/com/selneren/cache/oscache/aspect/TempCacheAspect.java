package com.selneren.cache.oscache.aspect;

import com.selneren.cache.ContexteProvider;
import com.selneren.cache.aspect.TempCacheFlush;
import com.selneren.cache.aspect.TempCacheGet;
import com.opensymphony.oscache.base.EntryRefreshPolicy;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Aspect qui met en cache une requête dont le résultat a une durée de vie limitée.
 */
@Aspect
public class TempCacheAspect {

    private static final Logger log = LoggerFactory.getLogger(TempCacheAspect.class);

    /**
     * Every temporary entry goes into this single group. Flushing, however, removes one key at a
     * time.
     */
    private static final String[] CACHE_GROUP = new String[]{"TEMP"};

    private GeneralCacheAdministrator cache;

    private EntryRefreshPolicy shortRefreshPolicy;

    private EntryRefreshPolicy longRefreshPolicy;

    private ContexteProvider contexteProvider;

    /**
     * @param cache
     *            the cache to set
     */
    @Required
    public void setCache(GeneralCacheAdministrator cache) {
        this.cache = cache;
    }

    /**
     * @param shortRefreshPolicy
     *            the shortRefreshPolicy to set
     */
    @Required
    public void setShortRefreshPolicy(EntryRefreshPolicy shortRefreshPolicy) {
        this.shortRefreshPolicy = shortRefreshPolicy;
    }

    /**
     * @param longRefreshPolicy
     *            the longRefreshPolicy to set
     */
    @Required
    public void setLongRefreshPolicy(EntryRefreshPolicy longRefreshPolicy) {
        this.longRefreshPolicy = longRefreshPolicy;
    }

    @Required
    public void setContexteProvider(ContexteProvider contexteProvider) {
        this.contexteProvider = contexteProvider;
    }

    /**
     * Retourne la 'key' pour une action de GET. Utilise le premier argument (si
     * 'onlyUseFirstParameterForKeyGeneration' à vrai) ou tous les arguments (si
     * 'onlyUseFirstParameterForKeyGeneration' à faux).
     * 
     * @param jointPoint
     *            le joinPoint
     * @return la 'key'
     */
    private String getKeyGet(ProceedingJoinPoint jointPoint) {
        String key = null;
        final Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            final MethodSignature ms = (MethodSignature) signature;
            TempCacheGet annotation = ms.getMethod().getAnnotation(TempCacheGet.class);
            if (annotation != null) {
                // Example: key "k" with args ("a", null) gives "k;a;null". With the first-only
                // option it gives "ka", with no separator.
                String parametersKeyFragment = getParametersKeyFragment(jointPoint.getArgs(),
                        annotation.onlyUseFirstParameterForKeyGeneration());
                if (annotation.contextual()) {
                    key = this.contexteProvider.getName() + "@" + annotation.key() + parametersKeyFragment;
                } else {
                    key = annotation.key() + parametersKeyFragment;
                }
            }
        }
        return key;
    }

    /**
     * Retourne la 'key' fragment pour les paramètres.
     * 
     * @param args
     *            les paramètres d'appel.
     * @param onlyUseFirstParameterForKeyGeneration
     *            si on utilise que le premier paramètre pour calculer la clef.
     * @return la 'key' fragment pour les paramètres
     */
    String getParametersKeyFragment(Object[] args, boolean onlyUseFirstParameterForKeyGeneration) {
        final StringBuilder result = new StringBuilder();
        if (onlyUseFirstParameterForKeyGeneration) {
            // The first-only option requires at least one argument, and a non-null first one.
            result.append(args[0].toString());
        } else {
            for (int i = 0; i < args.length; i++) {
                result.append(";");
                if (args[i] == null) {
                    result.append("null");
                } else {
                    result.append(args[i].toString());
                }
            }
        }
        return result.toString();
    }

    /**
     * Retourne la key pour flusher, calculée comme pour le GET.
     * 
     * @param jointPoint
     *            le joinPoint
     * @return la 'key'
     */
    private String getKeyFlush(ProceedingJoinPoint jointPoint) {
        String key = null;
        final Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            final MethodSignature ms = (MethodSignature) signature;
            TempCacheFlush annotation = ms.getMethod().getAnnotation(TempCacheFlush.class);
            if (annotation != null) {
                String parametersKeyFragment = getParametersKeyFragment(jointPoint.getArgs(),
                        annotation.onlyUseFirstParameterForKeyGeneration());
                if (annotation.contextual()) {
                    key = this.contexteProvider.getName() + "@" + annotation.key() + parametersKeyFragment;
                } else {
                    key = annotation.key() + parametersKeyFragment;
                }
            }
        }
        return key;
    }

    /**
     * Interception sur les 'Get'.
     * 
     * @param jointPoint
     *            le jointPoint
     * @return un Object
     * @throws Throwable si erreur
     */
    @Around("@annotation(com.selneren.cache.aspect.TempCacheGet)")
    public Object interceptGet(ProceedingJoinPoint jointPoint) throws Throwable {

        Object content = null;
        String key = getKeyGet(jointPoint);

        try {
            if (key != null) {
                // The key is null when the method carries no @TempCacheGet.
                content = this.cache.getFromCache(key);
            }
        } catch (NeedsRefreshException nre) {
            try {
                // On execute la requete
                content = jointPoint.proceed();
                // puis on enregistre le resultat dans le cache
                this.cache.putInCache(key, content, CACHE_GROUP, getRefreshPolicy(jointPoint));
                log.info("Mise à jour du cache temporaire. Clé : " + key + ". Taille du cache : " + this.cache.getCache().getSize());
            } catch (Throwable e) {
                log.error("Loading data failed", e);
                // On an exception, the stale content is returned; on a miss, or for an Error, the
                // failure is rethrown. The update lock is released in every case.
                content = nre.getCacheContent();
                this.cache.cancelUpdate(key);
                if (content == null || e instanceof Error) {
                    throw e;
                }
            }
        }

        return content;

    }

    /**
     * Interception sur les 'Flush'.
     * 
     * @param jointPoint
     *            le jointPoint
     * @return le résultat de la méthode
     * @throws Throwable si erreur
     */
    @Around("@annotation(com.selneren.cache.aspect.TempCacheFlush)")
    public Object interceptFlush(ProceedingJoinPoint jointPoint) throws Throwable {
        // The method runs first. If it throws, the cache is left untouched.
        Object result = jointPoint.proceed();
        // The key is built like the get key, so the flush annotation's key, context and arguments
        // must match the get's to remove the same entry.
        String key = getKeyFlush(jointPoint);

        log.debug("cache load flush : " + key);
        this.cache.removeEntry(key);
        return result;
    }

    /**
     * Recherche la refresh policy associée à la durée indiquée sur @TempCacheGet,
     * sinon utilise le 'shortRefreshPolicy'.
     * 
     * @param jointPoint
     *            le jointPooint
     * @return la 'refreshPolicy' de la methode, ou la policy par défaut
     * @see #shortRefreshPolicy
     */
    private EntryRefreshPolicy getRefreshPolicy(ProceedingJoinPoint jointPoint) {
        final Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            final MethodSignature ms = (MethodSignature) signature;
            TempCacheGet annotation = ms.getMethod().getAnnotation(TempCacheGet.class);
            // Any duration other than SHORT gets the long policy.
            return annotation.duration().equals(TempCacheGet.DurationType.SHORT) ? this.shortRefreshPolicy : this.longRefreshPolicy;
        }
        return this.shortRefreshPolicy;
    }
}
