/*
 * Client operations over ZooKeeper nodes: creating nodes, attaching child watches
 * (addChildListener returns the current children), and state listeners for connection changes.
 */
package com.tellelio.access.zookeeper;

import java.util.List;

public interface ZookeeperClient {

    void create(String path, boolean ephemeral);

    void delete(String path);

    List<String> getChildren(String path);

    List<String> addChildListener(String path, ChildListener listener);

    void removeChildListener(String path, ChildListener listener);

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    boolean isConnected();

    void close();

}
