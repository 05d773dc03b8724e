/*
 * Keeps this process's service addresses registered in ZooKeeper for one start/stop cycle. start()
 * waits for the shared ServiceRouter client to connect and adds a connection listener. It then
 * registers every url the Registry module builds, each through its own Register held in the
 * registers map. A partial failure undoes all of them and closes the manager. The listener waits
 * on startedSignal until start() finishes, then re-registers after a lost session comes back;
 * innerRegister and stop share the instance lock, so registration and teardown never interleave.
 */
package com.ai.aif.csf.servicerouter.register;

import com.ai.aif.csf.api.common.registry.Registry;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.common.utils.HostUtils;
import com.ai.aif.csf.common.utils.ServerNameUtils;
import com.ai.aif.csf.config.common.named.CfgNameServerZK;
import com.ai.aif.csf.configure.factory.XConfig;
import com.ai.aif.csf.module.ModuleManager;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.utils.RouterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterManager.class);
	private static volatile RegisterManager INSTANCE = null;
	private static Object INSTANCE_LOCKER = new Object();

	/**
	 * <url, 注册器>
	 */
	private final ConcurrentHashMap<String, Register> registers = new ConcurrentHashMap<String, Register>();

	/**
	 * Released in start()'s finally block, after the outcome and state are settled, so listener
	 * callbacks that arrive earlier block until then.
	 */
	private final CountDownLatch startedSignal = new CountDownLatch(1);

	/**
	 * 当前的状态
	 */
	protected enum State {
		/**
		 * Moves only forward: LATENT to STARTED in start(), then to CLOSED in stop() or
		 * startFail(); no path returns to LATENT, so a manager cannot be restarted.
		 */
		LATENT, STARTED, CLOSED
	}

	private final AtomicReference<State> state = new AtomicReference<State>(State.LATENT);

	protected ConnectionStateListener connectionStateListener = new ConnectionStateListener() {
		// Set when the session is LOST and cleared by the first CONNECTED or RECONNECTED after it,
		// so one loss leads to at most one re-register.
		private AtomicBoolean sessionExpired = new AtomicBoolean(false);

		@Override
		public void stateChanged(CuratorFramework client, ConnectionState newState) {
			try {
				startedSignal.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				LOGGER.error("线程中断异常", e);
			}
			// Not normally reachable, since the latch is only released after start() has already
			// moved the state past LATENT.
			if (state.get() == State.LATENT) {
				LOGGER.error("进入这个状态，代表代码逻辑出现问题");
				return;
			}
			if (state.get() == State.CLOSED) {
				LOGGER.error("注册管理器已经关闭");
				return;
			}
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Server:zookeeper进入新的状态：" + newState);
			}
			switch (newState) {
			case CONNECTED:
				//初次启动，没有session超时
				//网络超时也恢复了
				if (sessionExpired.compareAndSet(true, false)) {
					try {
						innerRegister();
					} catch (Exception e) {
						LOGGER.error("重新注册失败", e);
					}
				}
				break;
			case RECONNECTED:
				//session超时后重新连上，需要重新注册
				if (sessionExpired.compareAndSet(true, false)) {
					try {
						innerRegister();
					} catch (Exception e) {
						LOGGER.error("重新注册失败", e);
					}
				}
				break;
			case LOST:
				// Only LOST marks the registrations for renewal; SUSPENDED and other states change
				// nothing.
				sessionExpired.set(true);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Throws on a second call, when the client does not connect within zkTimeout milliseconds, or
	 * when registration fails; in the last case the manager is already CLOSED.
	 */
	public void start() throws Exception {
		if (!state.compareAndSet(State.LATENT, State.STARTED)) {
			throw new RuntimeException("注册接口只能够调用一次");
		}
		CfgNameServerZK cfg = XConfig.get(CfgNameServerZK.class);
		boolean connected = ServiceRouter.getClient().blockUntilConnected(cfg.zkTimeout(), TimeUnit.MILLISECONDS);
		if (!connected) {
			LOGGER.error("等待" + cfg.zkTimeout() + "毫秒后仍无法连接zookeeper，本次注册失败");
			throw new RuntimeException("等待" + cfg.zkTimeout() + "毫秒后仍无法连接zookeeper，本次注册失败");
		}
		boolean success = false;
		try {
			// The listener is added before registering so that a session loss during the first
			// registration is still recorded; its callbacks stay blocked on the latch until this
			// method ends.
			ServiceRouter.getClient().addStateListener(connectionStateListener);
			success = innerRegister();
		} catch (Throwable t) {
			LOGGER.error("启动过程抛出不可恢复异常", t);
			success = false;
		} finally {
			if (!success) {
				startFail();
			}
			startedSignal.countDown();
		}
		if (!success) {
			throw new RuntimeException("注册管理器启动失败，程序不应该继续执行");
		}
	}

	private void startFail() {
		state.set(State.CLOSED);
		ServiceRouter.getClient().revomveStateListener(connectionStateListener);
	}

	/**
	 * Expects a url that already has a query string and adds monitorPort and hostWeight, with an
	 * empty weight becoming 1: "h:8080?serverName=s" turns into
	 * "h:8080?serverName=s&monitorPort=P&hostWeight=1", P being the monitor port.
	 */
	private String appendParameters(String url)throws CsfException {
		StringBuilder sb = new StringBuilder();
		sb.append(url).append("&").append("monitorPort").append("=")
				.append(HostUtils.getMonitorPort());
		
		String hostWeight = ModuleManager.get(Registry.class).weight();
		sb.append("&").append("hostWeight").append("=")
				.append(StringUtils.isEmpty(hostWeight) ? "1" : hostWeight);
		return sb.toString();
	}

	private synchronized boolean innerRegister() throws Exception {
		// stop() holds the same lock, so a re-register that runs after it registers nothing.
		if (state.get() == State.CLOSED) {
			return false;
		}
		List<String> urls = constructUrl();
		if (RouterUtils.isEmpty(urls)) {
			throw new CsfException(CsfError.EMPTY_REGISTER_URL);
		}
		// Drops whatever an earlier run registered, so a re-register after a lost session starts
		// from an empty map.
		this.innerUnregister();
		boolean regAllSuccess = true;
		// 构建好url之后，只有全部注册成功才算成功
		for (String url : urls) {
			Register reg = null;
			try {
				// The map key is the url without the added parameters, while the Register itself
				// works on the extended url.
				reg = new Register(appendParameters(url));
				reg.register();
				registers.put(url, reg);
			} catch (Throwable t) {
				LOGGER.error("注册地址:" + url + "失败,本次注册失败,将清除已经注册成功的url", t);
				// The failing Register may exist without being stored in the map, so it is undone
				// here; stored ones are undone by innerUnregister below.
				if (reg != null) {
					reg.unregister();
				}
				regAllSuccess = false;
				break;
			}
		}
		if (!regAllSuccess) {
			this.innerUnregister();
		}
		return regAllSuccess;
	}

	public synchronized void stop() {
		if (!state.compareAndSet(State.STARTED, State.CLOSED)) {
			LOGGER.error("注册管理器已经停止,或者是启动失败");
			return;
		}
		ServiceRouter.getClient().revomveStateListener(connectionStateListener);
		this.innerUnregister();
	}

	/**
	 * A failed unregister is logged and the loop goes on; the map is emptied even when some calls
	 * failed.
	 */
	private void innerUnregister() {
		Collection<Register> values = registers.values();
		for (Register one : values) {
			try {
				one.unregister();
			} catch (Throwable t) {
				LOGGER.error("下线注册地址:" + one.getRegistedPath() + "失败", t);
			}
		}
		registers.clear();
	}

	/**
	 * 组装url
	 * 
	 * @throws CsfException
	 */
	private List<String> constructUrl() throws CsfException {
		ServerNameUtils.getServerName();
		List<String> urlList = new ArrayList<>();
		Registry registry = ModuleManager.get(Registry.class);
		urlList.addAll(registry.buildUrls());
		return urlList;
	}
	
	public static RegisterManager getInstance() {
		if (INSTANCE == null) {
			synchronized (INSTANCE_LOCKER) {
				if (INSTANCE == null) {
					INSTANCE = new RegisterManager();
				}
			}
		}
		return INSTANCE;
	}
}
