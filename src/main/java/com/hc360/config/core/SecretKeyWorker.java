/*
 * Fetches key sets (public key, private key, version) and public keys from the remote secret-key
 * service and caches them by "systemName|version", with "new" standing for the latest version.
 * Loading the class starts a single-thread daemon schedule that runs TimedTask_SecretKey every
 * minute; that task re-fetches every cached entry without reading the cache, so the entries are
 * replaced by fresh replies. getSecretKey and getPublicKey restart the schedule if stop() has run.
 * System name, password and version are encrypted with SecretHelper before they are sent.
 */
package com.hc360.config.core;

import com.hc360.config.service.SecretKeyService;
import com.hc360.rsf.common.utils.NamedThreadFactory;
import com.hc360.secret.SecretHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 密钥下载任务. Rsf调用超时时间：10秒钟
 * 
 */
public class SecretKeyWorker {
	private static Logger log = Logger.getLogger(SecretKeyWorker.class);

	/**
	 * 密钥服务接口
	 */
	private static SecretKeyService secretKeyServiceProxy = Client.getSecretKeyServiceInstance();

	/**
	 * One daemon thread, so refresh runs never overlap and do not keep the JVM alive. start()
	 * creates it and stop() ends it.
	 */
	private static ScheduledExecutorService scheduled;

	/** 任务对象 */
	private static ScheduledFuture<?> scheduledFuture;

	/** 密钥 缓存 key: systemName|version */
	protected static Map<String, String[]> secretKeyMap = new ConcurrentHashMap<String, String[]>();

	/** 公钥缓存 key: systemName|version */
	protected static Map<String, String> publicKeyMap = new ConcurrentHashMap<String, String>();

	/** 当前密钥所属 系统 */
	protected static String currentSystemName = null;

	/** 是否启动 */
	private static volatile boolean runing = false;

	/** 启动定时任务 */
	static {
		// Runs once at class load, so the first use of any static method here also begins the
		// one-minute refresh.
		start();
	}

	/**
	 * 停止定时下载密钥任务
	 */
	public static synchronized void stop() {
		// Interrupting cancel, then the executor is shut down so its thread ends; scheduledFuture
		// and runing are reset even if cancel throws, so start() can schedule again.
		if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
			try {
				log.info("关闭配置中心客户端定时任务-密钥下载");
				scheduledFuture.cancel(true);// 可以采用中断的方式停止线程。
			} catch (Exception e) {
				log.warn("关关闭配置中心客户端定时任务-密钥下载，异常", e);
			}
		}
		if (scheduled != null) {
			scheduled.shutdown();
		}
		scheduledFuture = null;
		runing = false;
	}

	/**
	 * 启动定时任务,重复启动任务
	 */
	public static synchronized void start() {
		// Calling stop() first makes start() safe to repeat: any earlier task and executor are
		// shut down before a new one is made, so only one refresh thread is left running.
		stop();
		scheduled = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(
				"cc-SecretKey-timer", true));
		scheduledFuture = scheduled.scheduleWithFixedDelay(new TimedTask_SecretKey(), TimedTask_SecretKey.THREAD_SLEEP_TIME,
				TimedTask_SecretKey.THREAD_SLEEP_TIME, TimeUnit.MILLISECONDS);
		runing = true;
	}

	/**
	 * map key: systemName|version, version为null时为 systemName|new
	 */
	private static String key(String systemName, String version) {
		// Example: ("crm", null) gives "crm|new" and ("crm", "2") gives "crm|2"; String.valueOf
		// turns a null name into "null" instead of throwing.
		String v = version == null ? "new" : version;
		return new StringBuilder(String.valueOf(systemName)).append("|").append(v).toString();
	}

	/**
	 * 从配置系统中下载指定版本(或最新版本)的密钥。
	 * 
	 * @param systemName
	 *            系统名
	 * @param password
	 *            密码
	 * @param version
	 *            所需密钥版本, 为null表示最新版本
	 * @param readCache
	 *            true:读缓存；false:不读缓存
	 * @return String[] {公钥, 私钥, 当前版本}
	 */
	public static String[] getSecretKey(String systemName, String password, String version, boolean readCache) {
		// A call made after stop() revives the refresh schedule; runing is read outside the lock,
		// so concurrent callers may each call start(), which is synchronized and replaces the
		// previous schedule.
		if (runing == false) {
			start();
		}
		if (systemName == null) {
			return null;
		}
		if (password == null) {
			return null;
		}
		// 是否读缓存
		if (readCache) {
			String[] secretKey_cache = secretKeyMap.get(key(systemName, version));
			if (secretKey_cache != null) {
				// Returns a copy, so a caller that changes the array cannot alter the cached
				// entry.
				String[] secretKey_copy = new String[3];
				System.arraycopy(secretKey_cache, 0, secretKey_copy, 0, 3);
				return secretKey_copy;
			}
		}
		// 通过网络取密钥
		String password_mi = null;
		String systemName_mi = null;
		String version_mi = null;
		try {
			systemName_mi = SecretHelper.encrypt(systemName);
			password_mi = SecretHelper.encrypt(password);
			if (version != null) {
				version_mi = SecretHelper.encrypt(version);
			}
		} catch (Exception e) {
			throw new RuntimeException("加解密发生异常", e);
		}
		// version_mi stays null when the latest version is wanted, keeping the null convention of
		// the version parameter.
		String[] data = secretKeyServiceProxy.getSecretKey(systemName_mi, password_mi, version_mi);
		// A null or wrong-length reply is returned as it is and not cached, so the next call goes
		// to the network again.
		if (data == null) {
			log.error("getSecretKey方法返回null");
			return data;
		}
		if (data.length != 3) {
			log.error("getSecretKey方法返回数组长度!=3");
			return data;
		}
		String publicKey_chache = data[0];
		String privateKey_chache = data[1];
		String version_chache = data[2];
		// Any null element discards the whole reply: null is returned and the cache keeps its
		// previous entry.
		if (publicKey_chache == null || privateKey_chache == null || version_chache == null) {
			return null;
		} else {
			String[] cache_arr = new String[] { publicKey_chache, privateKey_chache, version_chache };
			if (version == null) {
				secretKeyMap.put(key(systemName, version), cache_arr);
			} else {
				secretKeyMap.put(key(systemName, version), cache_arr);
			}
			currentSystemName = systemName;
			String[] secretKey_copy = new String[3];
			System.arraycopy(cache_arr, 0, secretKey_copy, 0, 3);
			return secretKey_copy;
		}
	}

	/**
	 * 根据系统名以及版本号下载指定的公钥
	 * 
	 * @param systemName
	 *            系统名
	 * @param version
	 *            版本, 为null表示最新版本
	 * @param readCache
	 *            true:读缓存；false:不读缓存
	 * @return 公钥
	 */
	public static String getPublicKey(String systemName, String version, boolean readCache) {
		if (runing == false) {
			start();
		}
		// 是否读缓存
		if (readCache) {
			String publicKey_cache = publicKeyMap.get(key(systemName, version));
			if (publicKey_cache != null) {
				return publicKey_cache;
			}
		}

		String systemName_mi = null;
		String version_mi = null;
		try {
			systemName_mi = SecretHelper.encrypt(systemName);
			if (version != null) {
				version_mi = SecretHelper.encrypt(version);
			}
		} catch (Exception e) {
			throw new RuntimeException("加解密发生异常", e);
		}
		// The reply is cached and returned as received; a null reply is logged and kept out of the
		// cache.
		String publicKey_mi = secretKeyServiceProxy.getPublicKey(systemName_mi, version_mi);
		if (publicKey_mi == null) {
			log.error("getPublicKey方法返回null");
		} else {
			if (version == null) {
				// Builds the same "name|new" or "name|version" string as key(), so the cache
				// lookup above finds this entry.
				publicKeyMap.put(systemName + "|new", publicKey_mi);
			} else {
				publicKeyMap.put(systemName + "|" + version, publicKey_mi);
			}
		}
		return publicKey_mi;
	}
}
