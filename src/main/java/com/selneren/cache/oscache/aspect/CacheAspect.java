package com.selneren.cache.oscache.aspect;

import com.selneren.cache.ContexteProvider;
import com.selneren.cache.aspect.StaticCacheFlush;
import com.selneren.cache.aspect.StaticCacheGet;
import com.selneren.cache.oscache.cluster.dao.TimestampCacheDAO;
import com.selneren.cache.oscache.cluster.om.TimestampCache;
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

@Aspect
public class CacheAspect {

    /** The Constant log. */
    private static final Logger log = LoggerFactory.getLogger(CacheAspect.class);

    /** The cache. */
    private GeneralCacheAdministrator cache;

    private TimestampCacheDAO timestampCacheDAO;

    private EntryRefreshPolicy refreshPolicy;

    private ContexteProvider contexteProvider;

    /**
     *
     * @param timestampCacheDAO
     *            the timestampCacheDAO to set
     */
    public void setTimestampCacheDAO(TimestampCacheDAO timestampCacheDAO) {
        this.timestampCacheDAO = timestampCacheDAO;
    }

    /**
     * Sets the cache.
     * 
     * @param cache
     *            the cache to set
     */
    public void setCache(GeneralCacheAdministrator cache) {
        this.cache = cache;
    }

    /**
     * @param refreshPolicy
     *            the refreshPolicy to set
     */
    public void setRefreshPolicy(EntryRefreshPolicy refreshPolicy) {
        this.refreshPolicy = refreshPolicy;
    }

    /**
     * @param contexteProvider
     *            the contexteProvider to set
     */
    public void setContexteProvider(ContexteProvider contexteProvider) {
        this.contexteProvider = contexteProvider;
    }

    // Fonction interceptant les appels aux fonctions annotees
    // <code>StaticCacheGet</code>
    /**
     * Intercept load.
     * 
     * @param jointPoint
     *            the joint point
     * @return the object
     * @throws Throwable
     *             the throwable
     */
    @Around("@annotation(com.selneren.cache.aspect.StaticCacheGet)")
    public Object interceptLoad(ProceedingJoinPoint jointPoint) throws Throwable {
        long time = System.currentTimeMillis();

        String key = getKeyLoad(jointPoint);

        CacheEntry entry = null;

        try {
            // OSCache throws NeedsRefreshException on a miss or an expired entry. Every such path
            // must then call putInCache or cancelUpdate to release the key's update lock.
            entry = (CacheEntry) this.cache.getFromCache(key);
        } catch (NeedsRefreshException nre) {
            try {
                CacheEntry cacheContent = (CacheEntry) nre.getCacheContent();

                TimestampCache notification = this.timestampCacheDAO.load(key);
                // sans notification ou sans contenu en cache, on recharge les données
                if (notification == null || cacheContent == null) {
                    log.debug("cache load : " + key);
                    Object value = jointPoint.proceed();
                    entry = new CacheEntry(value);
                    // The key is also its own group, so flushGroup(key) in interceptSaveOrUpdate
                    // removes this entry.
                    this.cache.putInCache(key, entry, new String[]{key}, this.refreshPolicy);
                } else {
                    Object value = null;
                    // Reload only if a flush happened after this entry's stamp. An entry stamped
                    // 1000 is reloaded for a timestamp of 1500 and reused for 1000. Reuse re-puts
                    // it, which renews its expiry without calling the method.
                    if (notification.getTimestamp() > cacheContent.getCreationDate()) {
                        value = jointPoint.proceed();
                        log.debug("Mise à jour du cache statique. Clé : " + key + ". Taille du cache : " + cache.getCache().getSize());
                    } else {
                        value = cacheContent.getValue();
                    }
                    // The entry is stamped with the notification time, not now, so the next check
                    // compares against the same notification.
                    entry = new CacheEntry(value, notification.getTimestamp());
                    this.cache.putInCache(key, entry, new String[]{key}, this.refreshPolicy);
                }

            } catch (Throwable e) {
                // Any failure, from the DAO or the method, releases the update lock. An exception
                // then returns the stale content; on a miss, or for an Error, it is rethrown.
                log.error("Loading data failed", e);
                entry = (CacheEntry) nre.getCacheContent();
                this.cache.cancelUpdate(key);
                if (entry == null || e instanceof Error) {
                    throw e;
                }
            }
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("interceptLoad: " + key + " " + (System.currentTimeMillis() - time) + "ms");
            }
        }

        // Null means a cached null value.
        return entry != null ? entry.getValue() : null;
    }

    // Fonction interceptant les appels aux fonctions annotees
    // <code>StaticCacheFlush</code>
    /**
     * Intercept save or update.
     * 
     * @param jointPoint
     *            the joint point
     * @return the object
     * @throws Throwable
     *             the throwable
     */
    @Around("@annotation(com.selneren.cache.aspect.StaticCacheFlush)")
    public Object interceptSaveOrUpdate(ProceedingJoinPoint jointPoint) throws Throwable {
        long time = System.currentTimeMillis();

        Object value = null;
        String key = getKeyUpdate(jointPoint);

        log.debug("Key flush : " + key);

        try {
            // An exception from the method or the DAO is logged and rethrown to the caller.
            value = jointPoint.proceed();

            // Persistance de la notification dans une table après la modification
            // 1. calcul du timeStamp
            // 2. persistance DB
            // 3. flush du cache oscache
            Long timestamp = new Long(System.currentTimeMillis());
            TimestampCache notification = timestampCacheDAO.load(key);
            if (notification == null) {
                notification = new TimestampCache();
                notification.setKey(key);
            }
            notification.setTimestamp(timestamp);
            timestampCacheDAO.saveOrUpdate(notification);

            // invalidation de la liste
            this.cache.flushGroup(key);

        } catch (Exception e) {
            log.error("interceptSaveOrUpdate failed", e);
            throw e;
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("interceptUpate: " + key + " " + (System.currentTimeMillis() - time) + "ms");
            }
        }

        return value;
    }

    private String getKeyLoad(ProceedingJoinPoint jointPoint) {
        String key = null;
        final Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            final MethodSignature ms = (MethodSignature) signature;
            StaticCacheGet annotation = ms.getMethod().getAnnotation(StaticCacheGet.class);
            // Contextual keys are prefixed with the context name and "@", as in "ctx@key".
            if (annotation.contextual()) {
                key = this.contexteProvider.getName() + "@" + annotation.key();
            } else {
                key = annotation.key();
            }
        }
        return key;
    }

    private String getKeyUpdate(ProceedingJoinPoint jointPoint) {
        String key = null;
        final Signature signature = jointPoint.getSignature();
        if (signature instanceof MethodSignature) {
            final MethodSignature ms = (MethodSignature) signature;
            StaticCacheFlush annotation = ms.getMethod().getAnnotation(StaticCacheFlush.class);
            if (annotation.contextual()) {
                key = this.contexteProvider.getName() + "@" + annotation.key();
            } else {
                key = annotation.key();
            }
        }
        return key;
    }

}
