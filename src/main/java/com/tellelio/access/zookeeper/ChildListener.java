/*
 * Callback that receives a parent node path and the list of its current child names.
 */
package com.tellelio.access.zookeeper;

import java.util.List;

public interface ChildListener {

    void childChanged(String parentPath, List<String> currentChilds);
    
}
