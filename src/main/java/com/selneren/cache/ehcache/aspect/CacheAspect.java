package com.selneren.cache.ehcache.aspect;

import com.selneren.cache.ContexteProvider;
import com.selneren.cache.aspect.StaticCacheFlush;
import com.selneren.cache.aspect.StaticCacheGet;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * aspect de classe de gestion de cache. Cette classe doit être annotée
 * par {@link com.selneren.cache.aspect.StaticCacheGet} pour la récupération
 * d'objet, comprenant en cas d'absence dans le cache, l'accès à l'objet par
 * la méthode annotée et par
 * {@link com.selneren.cache.aspect.StaticCacheFlush} pour l'effacement
 * d'objet du cache comme la mise à jour ou l'effacement d'objet.
 *
 */
@Aspect
public class CacheAspect {

    /**
     * Caches are looked up by name and created on demand.
     */
    private CacheManager cacheManager;

    private ContexteProvider contexteProvider;

    public void setCache(CacheManager cache) {
        this.cacheManager = cache;
    }

    /**
     * injection du {@link ContexteProvider} fournissant le contexte
     * fonctionnel.
     *
     * @param contexteProvider
     *            le {@link ContexteProvider} fournissant le contexte
     *            fonctionnel
     */
    public void setContexteProvider(ContexteProvider contexteProvider) {
        this.contexteProvider = contexteProvider;
    }

    /**
     * advice de récupération d'objet dans le cache avec marqueur
     * {@link com.selneren.cache.aspect.StaticCacheGet}. Si
     * l'objet n'existe pas dans le cache, il le crée en l'obtenant
     * par le {@link ProceedingJoinPoint#proceed()}
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return
     *            l'objet récupéré
     * @throws Throwable
     *             si problème d'obtention d'objet
     */
    @Around("@annotation(com.selneren.cache.aspect.StaticCacheGet)")
    public Object interceptLoad(ProceedingJoinPoint jointPoint) throws Throwable {
        String cacheKey = getKeyLoad(jointPoint);
        String cacheName = getCacheLoad(jointPoint);
        Object result = null;
        // A missing cache is added with the manager's default settings. Reading it again returns
        // the instance actually registered.
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            cacheManager.addCacheIfAbsent(cacheName);
            cache = cacheManager.getCache(cacheName);
        }
        // A null result is stored as an element with a null value, so it is served from the cache
        // and not recomputed.
        Element element = cache.get(cacheKey);
        if (element == null) {
            // If the method throws, the exception propagates and nothing is stored.
            result = jointPoint.proceed();
            element = new Element(cacheKey, result);
            cache.put(element);
        } else {
            result = element.getObjectValue();
        }
        return result;
    }

    /**
     * advice d'effacement d'objet dans le cache avec marqueur
     * {@link com.selneren.cache.aspect.StaticCacheFlush}. Au retour
     * de l'exécution de l'objet marqué ({@link ProceedingJoinPoint#proceed()}),
     * réalise l'effacement d'objet.
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return
     *            le résultat de l'exécution de l'{@link ProceedingJoinPoint#proceed()}.
     *            Null si {@link ProceedingJoinPoint#proceed()} retourne {@code void}
     * @throws Throwable
     *             si problème de sauvegarde de d'effacement d'objet
     */
    @Around("@annotation(com.selneren.cache.aspect.StaticCacheFlush)")
    public Object interceptSaveOrUpdate(ProceedingJoinPoint jointPoint) throws Throwable {
        // Key and cache name are computed before the call. The entry is removed only if the method
        // returns normally.
        String cacheKey = getKeyUpdate(jointPoint);
        String cacheName = getCacheUpdate(jointPoint);
        Object result = jointPoint.proceed();
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            cacheManager.addCacheIfAbsent(cacheName);
            cache = cacheManager.getCache(cacheName);
        }
        // The entry key must equal the one StaticCacheGet built, so key and contextual must match
        // on both annotations.
        cache.remove(cacheKey);
        return result;
    }

    /**
     * obtention de la clé à récupérer du cache
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return
     *            la clé à récupérer du cache
     */
    private String getKeyLoad(ProceedingJoinPoint jointPoint) {
        String key = null;
        Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            StaticCacheGet annotation = ms.getMethod().getAnnotation(StaticCacheGet.class);
            // Arguments never enter the key. Key "x" with contextual under context "c" gives cache
            // "x", entry "c". Without contextual it gives cache "x", entry "x". Each context
            // therefore shares one entry per cache.
            if (annotation.contextual()) {
                key = contexteProvider.getName();
            } else {
                key = annotation.key();
            }
        }
        return key;
    }

    /**
     * obtention du nom du cache à manipuler lors d'une récupération
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return
     *            le nom du cache à manipuler
     */
    private String getCacheLoad(ProceedingJoinPoint jointPoint) {
        String cacheName = null;
        Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            StaticCacheGet annotation = ms.getMethod().getAnnotation(StaticCacheGet.class);
            if (annotation != null)  {
                cacheName = annotation.key();
            }
        }
        return cacheName;
    }

    /**
     * obtention du nom du cache à manipuler lors d'un effacement ou d'une
     * mise à jour d'un objet.
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return
     *            le nom du cache à manipuler
     */
    private String getCacheUpdate(ProceedingJoinPoint jointPoint) {
        String cacheName = null;
        Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            StaticCacheFlush annotation = ms.getMethod().getAnnotation(StaticCacheFlush.class);
            if (annotation != null)  {
                cacheName = annotation.key();
            }
        }
        return cacheName;
    }

    /**
     * obtention de la clé à mettre à jour dans le cache
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return
     *            la clé à mettre à jour dans le cache
     */
    private String getKeyUpdate(ProceedingJoinPoint jointPoint) {
        String key = null;
        Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            StaticCacheFlush annotation = ms.getMethod().getAnnotation(StaticCacheFlush.class);
            // Same rule as getKeyLoad, so a flush removes exactly the entry a load stored.
            if (annotation.contextual()) {
                key = contexteProvider.getName();
            } else {
                key = annotation.key();
            }
        }
        return key;
    }
}
