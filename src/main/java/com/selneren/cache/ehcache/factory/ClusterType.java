/*
 * Lists the clustering modes: FALSE builds unclustered caches, while RMI and JGROUPS add peer and
 * replication factories.
 */
package com.selneren.cache.ehcache.factory;

public enum ClusterType {
	FALSE, RMI, JGROUPS
}
