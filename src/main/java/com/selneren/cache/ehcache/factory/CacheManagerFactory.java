package com.selneren.cache.ehcache.factory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.CacheConfiguration.CacheEventListenerFactoryConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory;
import net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory;
import net.sf.ehcache.distribution.RMICacheReplicatorFactory;
import net.sf.ehcache.distribution.jgroups.JGroupsCacheManagerPeerProviderFactory;
import net.sf.ehcache.distribution.jgroups.JGroupsCacheReplicatorFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

/**
 * Factory Spring de cache manager. Cette factory permet de paramétrer l'adresse des nodes.
 */
public class CacheManagerFactory implements FactoryBean, InitializingBean, DisposableBean {

	/**
	 * Key under which the default cache's replicator properties are stored, and the fallback
	 * looked up when a cache has no entry of its own.
	 */
	private static final String DEFAULT_CACHE_NAME = "defaultCache";

	/** Logger. */
	private static final Logger LOG = LoggerFactory.getLogger(CacheManagerFactory.class);

	/**
	 * FALSE adds no peer provider, peer listener or replicator to the configuration.
	 */
	private ClusterType clusterType = ClusterType.FALSE;

	/** Propriétés du peer provider. */
	private String peerProviderProperties;

	private String peerListenerProperties;

	/**
	 * Maps a cache name to replicator properties. It stays empty until setListenerProperties is
	 * called, and it is read for every cache whenever clustering is on.
	 */
	private Map<String, String> listenerProperties = new HashMap<String, String>();

	private String name;

	private Resource configurationLocation;

	/**
	 * Comma-separated host:port list. When non-blank in RMI mode, it replaces any
	 * peerProviderProperties set directly.
	 */
	private String rmiUrls;

	/** Cache manager. */
	private CacheManager manager;

	@Override
	public Object getObject() throws Exception {
		return this.manager;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Configuration configuration = null;

		if (this.configurationLocation != null) {
			configuration = loadExternalConfiguration();
		} else {
			configuration = ConfigurationFactory.parseConfiguration();
		}

		switch (this.clusterType) {
		case RMI:
			LOG.info("Activation cluster RMI");
			// This must run before processClusterConfiguration, because it rewrites the
			// peerProviderProperties that the latter reads.
			if (!StringUtils.isBlank(this.rmiUrls)) {
				initSimpleManuelConfiguration(configuration);
			}
			processClusterConfiguration(configuration, RMICacheManagerPeerProviderFactory.class.getName(),
					RMICacheManagerPeerListenerFactory.class.getName(), RMICacheReplicatorFactory.class.getName());
			break;
		case JGROUPS:
			LOG.info("Activation cluster JGroups");
			// JGroups gets no peer listener factory.
			processClusterConfiguration(configuration, JGroupsCacheManagerPeerProviderFactory.class.getName(),
					null, JGroupsCacheReplicatorFactory.class.getName());
			break;
		default:
			break;
		}

		// The name must be set before create, which builds the manager from this configuration.
		if (this.name != null) {
			configuration.setName(this.name);
		}
		this.manager = CacheManager.create(configuration);
		LOG.debug("Configuration du cache : " + this.manager.getActiveConfigurationText());
	}

	/**
	 * Configuration générale du cluster, aussi bien JGroups que RMI.
	 * 
	 * @param configuration La config telle qu'initialement chargée par EhCache.
	 * @param peerProviderFactoryClassName Le classname du providerFactory.
	 * @param peerListenerFactoryClassName Le classname du listenerFactory, ou null s'il n'y en a pas.
	 * @param replicatorFactoryClassName Le classname du replicatorFactory.
	 */
	private void processClusterConfiguration(Configuration configuration,
			String peerProviderFactoryClassName, String peerListenerFactoryClassName,
			String replicatorFactoryClassName) {

		FactoryConfiguration factory = new FactoryConfiguration();
		factory.setClass(peerProviderFactoryClassName);
		factory.setProperties(this.peerProviderProperties);
		configuration.addCacheManagerPeerProviderFactory(factory);

		if (peerListenerFactoryClassName != null) {
			factory = new FactoryConfiguration();
			factory.setClass(peerListenerFactoryClassName);
			// With empty properties, the listener factory keeps its own defaults.
			if (!StringUtils.isEmpty(this.peerListenerProperties)) {
				factory.setProperties(this.peerListenerProperties);
			}
			configuration.addCacheManagerPeerListenerFactory(factory);
		}

		CacheConfiguration defaultCacheConfiguration = configuration.getDefaultCacheConfiguration();
		CacheEventListenerFactoryConfiguration cacheListenerFactory = new CacheEventListenerFactoryConfiguration();
		cacheListenerFactory.setClass(replicatorFactoryClassName);
		// With the default cache's name, the lookup and its fallback hit the same key. The result
		// is null if no defaultCache entry exists.
		String defaultListenerProperties = computeListenerProperties(DEFAULT_CACHE_NAME);
		if (!StringUtils.isEmpty(defaultListenerProperties)) {
			cacheListenerFactory.setProperties(defaultListenerProperties);
		}
		defaultCacheConfiguration.addCacheEventListenerFactory(cacheListenerFactory);

		// Every named cache gets its own replicator. Unlike the default cache, its properties are
		// set even when the lookup finds nothing and returns null.
		for (CacheConfiguration cacheConfiguration : configuration.getCacheConfigurations().values()) {
			cacheListenerFactory = new CacheEventListenerFactoryConfiguration();
			cacheListenerFactory.setClass(replicatorFactoryClassName);
			cacheListenerFactory.setProperties(computeListenerProperties(cacheConfiguration.getName()));
			cacheConfiguration.addCacheEventListenerFactory(cacheListenerFactory);
		}
	}

	/**
	 * Calcule les propriétés du listener de réplication à partir de la map des paramètres.
	 * 
	 * @param cacheName le nom du cache.
	 * @return les propriétés présentes pour le cache en question, ou celles de 'defaultCache'.
	 */
	String computeListenerProperties(String cacheName) {
		// Si aucune propriété pour le cache, on cherche si une propriété pour
		// 'defaultCache' existe
		String result = this.listenerProperties.get(cacheName);
		// Fall back to the defaultCache entry. This is null if that key is absent too.
		if (result == null) {
			result = this.listenerProperties.get(DEFAULT_CACHE_NAME);
		}
		LOG.debug("RMI Listener configuration for cache " + cacheName + " : " + result);

		return result;
	}

	/**
	 * Charge la configuration depuis le fichier de conf fourni.
	 * 
	 * @return la config
	 * @throws IOException en cas d'erreur chargement config
	 */
	private Configuration loadExternalConfiguration() throws IOException {
		LOG.info("Configuration par défaut : " + this.configurationLocation.getFilename());
		InputStream in = this.configurationLocation.getInputStream();
		Configuration configuration;
		try {
			configuration = ConfigurationFactory.parseConfiguration(in);
		} finally {
			// A close failure is ignored, so the parse result or the parse exception is what
			// reaches the caller.
			try {
				in.close();
			} catch (IOException iouille) {
			}
		}
		return configuration;
	}

	/**
	 * Initialisation avec une config statique classique.
	 * 
	 * @param configuration la config simple
	 */
	private void initSimpleManuelConfiguration(Configuration configuration) {
		LOG.info("Configuration manuel du cluster RMI");

		// compute our name
		String hostname = "";
		String port = "";
		// peerListenerProperties must be set here. Each comma-separated item must be exactly
		// key=value, or an IllegalStateException is thrown. Only hostName and port are kept;
		// "hostName=a, port=40001" identifies this node as "a:40001".
		String[] peerListenerPropertiesAsArray = this.peerListenerProperties.split(",");
		for (String property : peerListenerPropertiesAsArray) {
			String[] parts = property.split("=");
			if (parts.length != 2) {
				throw new IllegalStateException("peerListenerProperty '" + this.peerListenerProperties + "' is invalid");
			}
			String name = parts[0].trim();
			String value = parts[1].trim();
			if ("hostName".equals(name)) {
				hostname = value;
			} else if ("port".equals(name)) {
				port = value;
			}
		}

		// compute remote listeners
		String[] remotesAsArray = this.rmiUrls.split(",");
		// The set drops duplicate URLs. Its iteration order, and so the order of the built URL
		// list, is unspecified.
		Set<String> remotes = new HashSet<String>();
		for (String remote : remotesAsArray) {
			remotes.add(remote.trim());
		}
		// This node's own address must appear in rmiUrls. It is removed so the node does not list
		// itself as a peer.
		if (!remotes.remove(hostname + ":" + port)) {
			throw new IllegalStateException("peerListenerProperty '" + this.peerListenerProperties + "' does not contain a host listed in rmiUrls : " + this.rmiUrls);
		}

		// construct peer provider properties
		StringBuilder builder = new StringBuilder();
		// The list holds one URL per remote and per cache: remotes {b:40001} with caches c1 and c2
		// give "peerDiscovery=manual, rmiUrls=//b:40001/c1|//b:40001/c2".
		builder.append("peerDiscovery=manual, rmiUrls=");
		for (String remote : remotes) {
			for (CacheConfiguration cacheConfiguration : configuration.getCacheConfigurations().values()) {
				builder.append("//").append(remote).append('/').append(cacheConfiguration.getName()).append("|");
			}
		}
		// Removes the trailing '|' after the last URL, if any.
		if (builder.charAt(builder.length() - 1) == '|') {
			builder.setLength(builder.length() - 1);
		}
		this.peerProviderProperties = builder.toString();
	}

	@Override
	public void destroy() throws Exception {
		// Relies on afterPropertiesSet having created the manager.
		this.manager.shutdown();
	}

	@Override
	public Class<CacheManager> getObjectType() {
		return CacheManager.class;
	}

	/**
	 * @return true
	 */
	@Override
	public boolean isSingleton() {
		return true;
	}

	public void setClusterType(ClusterType clusterType) {
		this.clusterType = clusterType;
	}

	/**
	 * Paramètres actifs de la réplication de données. Soit une chaîne simple appliquée à
	 * 'defaultCache', soit une liste de la forme nomCache{propriétés}, séparée par des virgules.
	 * 
	 * @param listenerProperties Propriétés active de la réplication de données
	 */
	public void setListenerProperties(String listenerProperties) {
		// Each call replaces the whole map. A null argument leaves an empty map, so every lookup
		// then yields null.
		this.listenerProperties = new HashMap<String, String>();
		if (listenerProperties != null) {
			// Without a brace, the whole string applies to defaultCache.
			if (listenerProperties.indexOf('{') == -1) {
				this.listenerProperties.put(DEFAULT_CACHE_NAME, listenerProperties);
			} else {
				// On parse le fichier de conf
				int current = 0;
				int posSep1 = listenerProperties.indexOf("{", current);
				int posSep2 = listenerProperties.indexOf('}', posSep1);
				int posSep3 = listenerProperties.indexOf(',', posSep2);

				while (current != -1) {
					String nomCache = listenerProperties.substring(current, posSep1).trim();
					String configurationCache = listenerProperties.substring(posSep1 + 1, posSep2);
					this.listenerProperties.put(nomCache, configurationCache);
					// No comma after the last closing brace ends the parsing.
					if (posSep3 == -1) {
						current = -1;
					} else {
						current = posSep3 + 1;
						posSep1 = listenerProperties.indexOf("{", current);
						posSep2 = listenerProperties.indexOf('}', posSep1);
						posSep3 = listenerProperties.indexOf(',', posSep2);
					}
				}
			}
		}
	}

	/**
	 * Propriétés de la factory RMI.
	 * 
	 * @param peerListenerProperties chaine de paramètre RMI.
	 */
	public void setPeerListenerProperties(String peerListenerProperties) {
		this.peerListenerProperties = peerListenerProperties;
	}

	/**
	 * Propriétés du peer provider.
	 * 
	 * @param peerProviderProperties chaine de paramètre du peer provider.
	 */
	public void setPeerProviderProperties(String peerProviderProperties) {
		this.peerProviderProperties = peerProviderProperties;
	}

	/**
	 * Le fichier de conf (optionnel).
	 * 
	 * @param configurationLocation le fichier ehcache.xml pour réaliser le mapping et les properties
	 *        du cache
	 */
	public void setConfigurationLocation(Resource configurationLocation) {
		this.configurationLocation = configurationLocation;
	}

	/**
	 * Nomme le cache manager.
	 * 
	 * @param name le nom du cache manager.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Seulement s'il s'agit d'un cluster en RMI, indique la liste des adresses des hôtes du cluster.
	 *  
	 * @param rmiUrls Les adresses des hôtes du cluster, délimitées par une virgule.
	 */
	public void setRmiUrls(String rmiUrls) {
		this.rmiUrls = rmiUrls;
	}
}
