/*
 * Reads a node's data for AbstractChangedEngine and passes it, with the node path, to an
 * IDataRefresher.
 */
package com.ai.aif.csf.zookeeper.client.changer.engine;

import com.ai.aif.csf.zookeeper.client.api.ZkClient;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;

/**
 * 监听节点的数据；节点不存在时数据为 null。
 */
public class DataChangedEngine extends AbstractChangedEngine<byte[]> {

    public interface IDataRefresher {
        void refresh(String path, byte[] data, boolean isInit);
    }

    private final IDataRefresher refresher;

    public DataChangedEngine(String path, ZkClient client, IDataRefresher refresher) {
        super(path, client);
        this.refresher = refresher;
    }

    @Override
    byte[] read(Watcher watcher) throws Exception {
        // The fallback matches the children engine: a missing node leaves an exists watch and
        // gives null, and a node created between the two calls is read again.
        while (true) {
            try {
                return client.getData(path, watcher);
            }
            catch (KeeperException.NoNodeException e) {
                if (!client.exists(path, watcher)) {
                    return null;
                }
            }
        }
    }

    @Override
    void refresh(byte[] value, boolean isInit) {
        refresher.refresh(path, value, isInit);
    }
}
