package com.selneren.cache.ehcache.aspect;

import com.selneren.cache.ContexteProvider;
import com.selneren.cache.aspect.SessionCacheFlush;
import com.selneren.cache.aspect.SessionCacheGet;
import com.selneren.cache.om.CleCacheGenerable;
import com.selneren.cache.om.SessionCache;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Required;

/**
 * Session-level cache keyed by [context "@"] key + argument fragment. Flush removes that key after
 * the marked method returns.
 */
@Aspect
public class SessionCacheAspect {
	/**
	 * Read only when the annotation is contextual.
	 */
	private ContexteProvider contexteProvider;
	private SessionCache sessionCache;

	/**
	 * injection de contexteProvider
	 *
	 * @param contexteProvider
	 *            le contexteProvider gérant le contexte fonctionnel
	 */
	@Required
	public void setContexteProvider(ContexteProvider contexteProvider) {
		this.contexteProvider = contexteProvider;
	}

	/**
	 * obtention de la clé à récupérer du cache de session
	 *
	 * @param jointPoint
	 *            le point d'exécution courant
	 * @return la clé à récupérer du cache de session
	 */
	private String getKeyGet(ProceedingJoinPoint jointPoint) {
		String key = null;
		Signature signature = jointPoint.getSignature();
		if (signature instanceof MethodSignature) {
			MethodSignature ms = (MethodSignature) signature;
			SessionCacheGet annotation = ms.getMethod().getAnnotation(
					SessionCacheGet.class);

			if (annotation != null) {
				String parametersKeyFragment = getParametersKeyFragment(
						jointPoint.getArgs(), annotation
								.onlyUseFirstParameterForKeyGeneration());

				if (annotation.contextual()) {
					key = contexteProvider.getName() + "@" + annotation.key()
							+ parametersKeyFragment;
				} else {
					key = annotation.key() + parametersKeyFragment;
				}
			}
		}
		// Null when the signature is not a method signature or the annotation is absent.
		return key;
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
	 * @return le fragment de clé
	 */
	String getParametersKeyFragment(Object[] args,
			boolean onlyUseFirstParameterForKeyGeneration) {
		// Arguments implementing CleCacheGenerable contribute getCleCache() instead of toString(),
		// which lets a type control its key part.
		StringBuilder result = new StringBuilder();
		// The first argument is read directly, so annotated methods need at least one parameter in
		// this mode.
		if (onlyUseFirstParameterForKeyGeneration) {
            if (args[0] == null) {
                result.append("null");
            } else if (CleCacheGenerable.class.isAssignableFrom(args[0].getClass())) {
                result.append(((CleCacheGenerable) args[0]).getCleCache());
            } else {
                result.append(args[0].toString());
            }
		} else {
			// Each argument is preceded by ";". For example, key "x" with arguments (1, null)
			// gives "x;1;null". In first-only mode, key "x" and argument 1 give "x1".
			for (int i = 0; i < args.length; i++) {
				result.append(";");
				if (args[i] == null) {
					result.append("null");
				} else if (CleCacheGenerable.class.isAssignableFrom(args[i].getClass())) {
	                    result.append(((CleCacheGenerable) args[i]).getCleCache());
				} else {
					result.append(args[i].toString());
				}
			}
		}
		return result.toString();
	}

	/**
	 * obtention de la clé à effacer du cache
	 *
	 * @param jointPoint
	 *            le point d'exécution courant
	 * @return la clé à effacer du cache
	 */
	private String getKeyFlush(ProceedingJoinPoint jointPoint) {
		String key = null;
		Signature signature = jointPoint.getSignature();
		if (signature instanceof MethodSignature) {
			MethodSignature ms = (MethodSignature) signature;
			SessionCacheFlush annotation = ms.getMethod().getAnnotation(
					SessionCacheFlush.class);
			if (annotation != null) {
				String parametersKeyFragment = getParametersKeyFragment(
						jointPoint.getArgs(), annotation
								.onlyUseFirstParameterForKeyGeneration());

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
	 * advice de récupération d'objet dans le cache avec marqueur
	 * {@link SessionCacheGet}. Si
	 * l'objet n'existe pas dans le cache, il le crée en l'obtenant
	 * par le {@link ProceedingJoinPoint#proceed()}
	 *
	 * @param jointPoint
	 *            le point d'exécution courant
	 * @return l'objet récupéré
	 * @throws Throwable
	 *             si problème d'obtention d'objet
	 */
	@Around("@annotation(com.selneren.cache.aspect.SessionCacheGet)")
	public Object interceptGet(ProceedingJoinPoint jointPoint)
			throws Throwable {
		Object content = null;
		String key = getKeyGet(jointPoint);
		// A stored null looks like a miss, so methods returning null run on every call.
		content = sessionCache.getDonneesSession().get(key);
		if (content != null) {
			return content;
		} else {
			// If the method throws, the exception propagates and nothing is stored.
			content = jointPoint.proceed();
			sessionCache.getDonneesSession().put(key, content);
			return content;
		}
	}

	/**
	 * advice d'effacement d'objet depuis le cache avec marqueur
	 * {@link SessionCacheFlush}.
	 *
	 * @param jointPoint
	 *            le point d'exécution courant
	 * @return le résultat de l'exécution de la méthode marquée
	 * @throws Throwable
	 *             si problème d'exécution
	 */
	@Around("@annotation(com.selneren.cache.aspect.SessionCacheFlush)")
	public Object interceptFlush(ProceedingJoinPoint jointPoint)
			throws Throwable {
        // The key is removed only after a normal return. The method's result is passed back
        // unchanged.
        Object result = jointPoint.proceed();
		String key = getKeyFlush(jointPoint);
		sessionCache.getDonneesSession().remove(key);
        return result;
	}

	/**
	 * injection de sessionCache
	 *
	 * @param sessionCache
	 *            le bean gérant le cache de session.
	 */
	public void setSessionCache(SessionCache sessionCache) {
		this.sessionCache = sessionCache;
	}

}
