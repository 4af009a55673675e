package com.selneren.cache.aspect;

import com.selneren.cache.ContexteProvider;
import com.selneren.cache.om.SessionCache;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Required;

/**
 * Session-level cache: results of methods marked SessionCacheGet are stored in the SessionCache
 * map, and SessionCacheFlush removes the same key after the method returns.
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
	 *            le bean de recherche de contexte fonctionnel gérant le
	 *            contexte fonctionnel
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
		// Key format is [context "@"] key + fragment. For example, context "c", key "x" and first
		// argument 42 give "c@x42".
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
		// Null when the signature is not a method signature or the annotation is absent. The
		// session map is then used with a null key.
		return key;
	}

	/**
	 * obtention du fragment de clé à partir des paramètres de la
	 * fonction
	 *
	 * @param args
	 *            les arguments de la fonction
	 * @param onlyUseFirstParameterForKeyGeneration
	 *            si true, utilise uniquement le premier paramètre
	 *            pour générer la clé
	 * @return le fragment de clé
	 */
	String getParametersKeyFragment(Object[] args,
			boolean onlyUseFirstParameterForKeyGeneration) {
		StringBuilder result = new StringBuilder();
		// The first argument is read directly, so annotated methods need at least one parameter in
		// this mode.
		if (onlyUseFirstParameterForKeyGeneration) {
			if (args[0] == null) {
				result.append("null");
			} else {
				result.append(args[0].toString());
			}
		} else {
			// Every argument is preceded by ";". For example, arguments (1, null) give ";1;null",
			// and no arguments give "". The first-only branch adds no separator.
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
		// A stored null looks like a miss, so methods returning null are invoked on every call.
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
	 * @return le résultat de la méthode
	 * @throws Throwable
	 *             si problème d'exécution
	 */
	@Around("@annotation(com.selneren.cache.aspect.SessionCacheFlush)")
	public Object interceptFlush(ProceedingJoinPoint jointPoint)
			throws Throwable {
		// The entry is removed only after a normal return. If the method throws, the cached value
		// stays.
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
