/*
 * Reads a node's child names for AbstractChangedEngine and passes each result, with the node path,
 * to an IChildrenRefresher.
 */
package com.ai.aif.csf.zookeeper.client.changer.engine;

import com.ai.aif.csf.zookeeper.client.api.ZkClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;

/**
 * 监听节点的子节点列表，每次回调给出完整的新列表；节点不存在时列表为空。
 */
public class ChildrenChangedEngine extends AbstractChangedEngine<List<String>> {

    public interface IChildrenRefresher {
        void refresh(String path, List<String> newChildrenList, boolean isInit);
    }

    private final IChildrenRefresher refresher;

    public ChildrenChangedEngine(String path, ZkClient client, IChildrenRefresher refresher) {
        super(path, client);
        this.refresher = refresher;
    }

    @Override
    List<String> read(Watcher watcher) throws Exception {
        // If the node is missing, exists sets the same watcher and an empty list is returned, so
        // the node's creation triggers a reload. If the node was created in between the two calls,
        // the loop reads the children again.
        while (true) {
            try {
                return client.getChildren(path, watcher);
            }
            catch (KeeperException.NoNodeException e) {
                if (!client.exists(path, watcher)) {
                    return new ArrayList<String>();
                }
            }
        }
    }

    @Override
    void refresh(List<String> value, boolean isInit) {
        refresher.refresh(path, value, isInit);
    }
}
