/*
 * Hands out a ZookeeperClient scoped to a namespace, as CreateRootListener does for NAMESPACE.
 */
package com.tellelio.access.zookeeper;

public interface ZookeeperTransporter {

	ZookeeperClient connect(String namespace);
    
}
