/*
 * Connection-state callback; stateChanged receives one of the three int codes declared here.
 */
package com.tellelio.access.zookeeper;

public interface StateListener {
    int DISCONNECTED = 0;
    int CONNECTED = 1;
    int RECONNECTED = 2;
    void stateChanged(int connected);
}
