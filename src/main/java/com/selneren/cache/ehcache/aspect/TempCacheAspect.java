package com.selneren.cache.ehcache.aspect;

import com.selneren.cache.ContexteProvider;
import com.selneren.cache.aspect.AsyncResult;
import com.selneren.cache.aspect.TempCacheFlush;
import com.selneren.cache.aspect.TempCacheGet;
import com.selneren.cache.om.CleCacheGenerable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Required;

/**
 * Temporary caches in ehcache. The cache name is the annotation key, and the entry key is [context
 * "@"] key + argument fragment. Loads can run synchronously or in the background behind a proxy.
 */
@Aspect
public class TempCacheAspect {
    private CacheManager cacheManager;
    private ContexteProvider contexteProvider;
    /**
     * Runs background loads. Used only when asynchrone is set.
     */
    private ExecutorService executorService;

    /**
     * injection de cacheManager
     *
     * @param cache
     *            le bean {@link CacheManager} accordant
     *            l'accès au cache temporaire.
     */
    @Required
    public void setCache(CacheManager cache) {
        this.cacheManager = cache;
    }

    /**
     * injection de contexteProvider
     *
     * @param contexteProvider
     *            le bean de recherche de contexte fonctionnel gérant le
     *            contexte fonctionnel
     */
    @Required
    public void setContexteProvider(ContexteProvider contexteProvider) {
        this.contexteProvider = contexteProvider;
    }

    @Required
    public void setExecutorService(ExecutorService executor) {
        this.executorService = executor;
    }

    /**
     * obtention de la clé à récupérer du cache temporaire
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return la clé à récupérer du cache temporaire
     */
    private String getKeyGet(ProceedingJoinPoint jointPoint) {
        String key = null;
        Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            TempCacheGet annotation = ms.getMethod().getAnnotation(
                    TempCacheGet.class);

            if (annotation != null) {
                String parametersKeyFragment = getParametersKeyFragment(
                        jointPoint.getArgs(), annotation
                                .onlyUseFirstParameterForKeyGeneration(), annotation
                                .numberOfParameterForKeyGeneration());

                if (annotation.contextual()) {
                    key = contexteProvider.getName() + "@" + annotation.key()
                            + parametersKeyFragment;
                } else {
                    key = annotation.key() + parametersKeyFragment;
                }
            }
        }
        return key;
    }

    /**
     * obtention du nom du cache temporaire à utiliser pour la récupération
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return le nom du cache temporaire
     */
    private String getCacheGet(ProceedingJoinPoint jointPoint) {
        String cacheName = null;
        Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            TempCacheGet annotation = ms.getMethod().getAnnotation(TempCacheGet.class);
            if (annotation != null)  {
                cacheName = annotation.key();
            }
        }
        return cacheName;
    }

    /**
     * indique si la récupération d'objet est asynchrone ou non
     * @param jointPoint
     *            le point d'exécution courant
     * @return true si la récupération est asynchrone
     */
    private boolean isAsynchrone(ProceedingJoinPoint jointPoint) {
        boolean result = false;
        Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            TempCacheGet annotation = ms.getMethod().getAnnotation(TempCacheGet.class);
            if (annotation != null)  {
                result = annotation.asynchrone();
            }
        }
        return result;
    }

    /**
     * exécution asynchrone.
     * @param jointPoint le point d'exécution (fonction get)
     * @param cache le cache dans lequel le résultat est stocké
     * @param key la clé associée à la récupération asynchrone
     * @return un proxy sur l'objet en cours de création asynchrone.
     */
    private Object asyncGet(ProceedingJoinPoint jointPoint, Cache cache, String key) {
        Signature signature = jointPoint.getSignature();
        Object result = null;
        if (signature instanceof MethodSignature) {
            // The proxy is returned at once. The task replaces it in the cache with the real value
            // when it finishes.
            Future<?> future = executorService.submit(new AsyncCallable(jointPoint, key, cache));
            InvocationHandler handler = new AsyncInvocationHandler(future);
            MethodSignature ms = (MethodSignature) signature;
            Class<?> returnType = ms.getReturnType();
            // The proxy implements the return type and AsyncResult, so AsyncUtil.isReady can test
            // it. The return type must be an interface visible to the thread's context class
            // loader.
            result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                    new Class[] {returnType, AsyncResult.class}, handler);
        }
        // Null when the signature is not a method signature.
        return result;
    }

    /**
     * obtention du fragment de clé à partir des paramètres de la
     * fonction
     *
     * @param args
     *            les arguments de la fonction
     * @param onlyUseFirstParameterForKeyGeneration
     *            si vrai, n'utilise que le premier paramètre pour
     *            générer la clé
     * @param numberOfParameterForKeyGeneration
     *            nombre de paramètres à utiliser pour générer la clé;
     *            si -1, utilise onlyUseFirstParameterForKeyGeneration
     * @return le fragment de clé
     */
    String getParametersKeyFragment(Object[] args,
            boolean onlyUseFirstParameterForKeyGeneration,
            int numberOfParameterForKeyGeneration) {
        // Count rule: an explicit number wins, otherwise one argument or all arguments. For
        // arguments ("a", "b"): default gives "a", all gives ";a;b", explicit 2 gives ";a;b",
        // explicit 0 gives "".
        int numberOfParameterToUse = 1;
        if (numberOfParameterForKeyGeneration != -1) {
            numberOfParameterToUse = numberOfParameterForKeyGeneration;
        } else if (!onlyUseFirstParameterForKeyGeneration) {
            numberOfParameterToUse = args.length;
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < numberOfParameterToUse; i++) {
            // ";" is added only when more than one argument is used, so single-argument keys match
            // the first-only form.
            if (numberOfParameterToUse > 1) {
                result.append(";");
            }
            // Reads args[i] directly, so the count must not exceed args.length.
            if (args[i] == null) {
                result.append("null");
            } else if (args[i] instanceof CleCacheGenerable) {
                result.append(((CleCacheGenerable) args[i]).getCleCache());
            } else {
                result.append(args[i].toString());
            }
        }
        return result.toString();
    }

    /**
     * obtention du nom du cache temporaire à utiliser pour l'effacement
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return le nom du cache temporaire
     */
    private String getCacheFlush(ProceedingJoinPoint jointPoint) {
        String cacheName = null;
        Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            MethodSignature ms = (MethodSignature) signature;
            TempCacheFlush annotation = ms.getMethod().getAnnotation(TempCacheFlush.class);
            if (annotation != null)  {
                cacheName = annotation.key();
            }
        }
        return cacheName;
    }

    /**
     * obtention de la clé à effacer du cache temporaire
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return la clé à effacer du cache temporaire, null si la méthode
     *         n'a pas de paramètre
     */
    private String getKeyFlush(ProceedingJoinPoint jointPoint) {
        String key = null;
        // No parameters gives a null key, which makes interceptFlush empty the whole cache.
        // Explicit count 0 with parameters still gives key + "".
        if (jointPoint.getArgs().length > 0) {
            Signature signature = jointPoint.getSignature();
            if (signature instanceof MethodSignature) {
                MethodSignature ms = (MethodSignature) signature;
                TempCacheFlush annotation = ms.getMethod().getAnnotation(
                        TempCacheFlush.class);
                if (annotation != null) {
                    String parametersKeyFragment = getParametersKeyFragment(
                            jointPoint.getArgs(), annotation
                                    .onlyUseFirstParameterForKeyGeneration(), annotation
                                    .numberOfParameterForKeyGeneration());

                    if (annotation.contextual()) {
                        key = contexteProvider.getName() + "@" + annotation.key()
                                + parametersKeyFragment;
                    } else {
                        key = annotation.key() + parametersKeyFragment;
                    }
                }
            }
        }
        return key;
    }

    /**
     * advice de récupération d'objet dans le cache avec marqueur
     * {@link TempCacheGet}. Si
     * l'objet n'existe pas dans le cache, il le crée en l'obtenant
     * par le {@link ProceedingJoinPoint#proceed()}
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return l'objet récupéré
     * @throws Throwable
     *             si problème d'obtention d'objet
     */
    @Around("@annotation(com.selneren.cache.aspect.TempCacheGet)")
    public Object interceptGet(ProceedingJoinPoint jointPoint)
            throws Throwable {
        Object content = null;
        String key = getKeyGet(jointPoint);
        String cacheName = getCacheGet(jointPoint);
        // A missing cache is added with the manager's default settings, then read back.
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            cacheManager.addCacheIfAbsent(cacheName);
            cache = cacheManager.getCache(cacheName);
        }
        Element element = cache.get(key);
        if (element == null) {
            // Until the task finishes, later calls find the cached proxy and do not invoke the
            // method again for this key.
            if (isAsynchrone(jointPoint)) {
                content = asyncGet(jointPoint, cache, key);
                element = new Element(key, content);
                // The boolean argument is ehcache's doNotNotifyCacheReplicators flag. false lets
                // replicators see the put.
                cache.put(element, false);
            } else {
                // If the method throws, the exception propagates and nothing is stored. A null
                // result is stored and served as null.
                content = jointPoint.proceed();
                element = new Element(key, content);
                cache.put(element);
            }
        } else {
            content = element.getObjectValue();
        }
        return content;
    }

    /**
     * advice d'effacement d'objet depuis le cache avec marqueur
     * {@link TempCacheFlush}. Sans clé, vide tout le cache.
     *
     * @param jointPoint
     *            le point d'exécution courant
     * @return le résultat de l'exécution de la méthode marquée
     * @throws Throwable
     *             si problème d'exécution
     */
    @Around("@annotation(com.selneren.cache.aspect.TempCacheFlush)")
    public Object interceptFlush(ProceedingJoinPoint jointPoint)
            throws Throwable {
        // The method runs first. If it throws, the cache is left untouched.
        Object result = jointPoint.proceed();
        String cacheName = getCacheFlush(jointPoint);
        String key = getKeyFlush(jointPoint);
        // A flush on a cache never used creates it empty, so the removal below cannot hit a null
        // cache.
        Cache cache = cacheManager.getCache(cacheName);
        if (cache == null) {
            cacheManager.addCacheIfAbsent(cacheName);
            cache = cacheManager.getCache(cacheName);
        }
        // Null only for parameterless methods, or when the signature or annotation is missing.
        // Every entry in the named cache is then dropped.
        if (key == null) {
            cache.removeAll();
        } else {
            cache.remove(key);
        }
        return result;
    }
}
