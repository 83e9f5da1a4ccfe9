/*
 * Keeps a process-wide cache of configuration file objects keyed "projectName|fileName", filling
 * it on demand from the remote configuration service and falling back to the local copy when that
 * fails. getSysConfigFileByte checks the map, then under the class lock downloads the file, writes
 * it to disk through writeFile and caches it. If that fails, it reads the local file through
 * ConfigUtils and caches that with an empty version. receiveServerPushData replaces an entry when
 * a pushed version differs and then notifies clients. The static initializer starts a
 * single-thread scheduler running TimedTask_ConfigFile, and the runing flag lets
 * getSysConfigFileByte restart it after stop.
 */
package com.hc360.config.manager.util;

import com.hc360.config.core.Client;
import com.hc360.config.core.TimedTask_ConfigFile;
import com.hc360.config.manager.bo.ConfigFileObj;
import com.hc360.config.service.ConfigureService;
import com.hc360.rsf.common.utils.NamedThreadFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ServerInvokerHelper {
	private static Logger log = Logger.getLogger(ServerInvokerHelper.class);

	/**
	 * ConcurrentHashMap rejects null keys and values, so caching a null ConfigFileObj throws
	 * NullPointerException.
	 */
	private static Map<String, ConfigFileObj> configFileMap = new ConcurrentHashMap<String, ConfigFileObj>();

	/**
	 * Replaced by a new executor on every start, after stop has shut down the previous one.
	 */
	private static ScheduledExecutorService scheduled;
    
    private static ScheduledFuture<?> scheduledFuture;
    
    /**
     * Volatile because getSysConfigFileByte reads it without holding the class lock that start and
     * stop use.
     */
    private static volatile boolean runing = false;
	
    static {
    	// The timer task begins as soon as the class is first loaded.
    	start();
    }
    
    public static synchronized void stop() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
        	try {
        		log.info("关闭配置中心客户端定时任务-配置文件下载");
        		// cancel(true) interrupts the task thread if a run is in progress.
        		scheduledFuture.cancel(true);
        	}catch(Exception e) {
        		log.warn("关关闭配置中心客户端定时任务-配置文件下载，异常", e);
        	}
        } 
        // The timer thread ends with its executor, so a stopped web application leaves no thread behind.
        if (scheduled != null) {
        	scheduled.shutdown();
        }
        scheduledFuture = null;
        runing = false; 
    }
	
    public static synchronized void start() {
    	// Any earlier task and its executor are stopped first, so repeated calls never leave two
    	// timer tasks running.
    	stop();
    	scheduled = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("cc-ConfigFile-timer", true));
    	// The first run comes after THREAD_SLEEP_TIME milliseconds. Each later run starts that
    	// long after the previous one ends, so runs never overlap.
    	scheduledFuture = scheduled.scheduleWithFixedDelay(new TimedTask_ConfigFile(),TimedTask_ConfigFile.THREAD_SLEEP_TIME, TimedTask_ConfigFile.THREAD_SLEEP_TIME, TimeUnit.MILLISECONDS);
    	runing = true; 
    }
	
    public static void setConfigureCentreDoamin(String domain) { //	设置配置中心域名
		Client.setDoamin(domain);
	}
	
	public static void setConfigureCentrePort(String port) { //	设置配置服务端口
		Client.setPort(port);
	}
	
	/**
	 * <b>函数名: </b> configFileVersionCompare(Map versionMap)<br>
	 *       用于配置文件版本比较，返回需要下载新版本的配置文件key key=projectName|configFileName
	 * @param versionMap 本地配置文件key与版本号的集合
	 * @return 统一配置文件中心返回需要下载新版本配置文件的key集合
	 * @throws Exception 调用配置服务发生异常
	 *                      
	 */
	public static String[] configFileVersionCompare(Map<String, String> versionMap) throws Exception{
		// Stays null when no service instance is available, so callers get null rather than an
		// empty array.
		String[] keys = null;
		ConfigureService service = Client.getConfigureServiceInstance();
		if(service != null){
			try{
				keys = service.configFileVersionCompareService(versionMap);
			} catch (Exception e){
				log.error("ServerInvokerHelper.getConfigFileFromConfigure(projectName, configFileName)异常.", e);
				// Any service failure is logged and rethrown wrapped, with the original as its
				// cause.
				throw new Exception(e);
			}
		}
		return keys;
	}
	
	/**
	 * <b>函数名: </b> getSysConfigFileByte<br>
	 *       根据项目名称projectName 和配置文件名称configFileName获取配置文件<br>
	 *       获取过程：为了提高获取配置文件的性能 此方法配置文件的获取采取一种缓存机制。<br>
	 *       其流程是首先从本地缓存Map中获取 若本地缓存中存在则直接返回；否则通过远程从配置中心的配置服务器中下载配置文件。<br>
	 *       若远程服务器获取不到 则读取本地配置文件；获取成功后再缓存到本地Map中，并返回给用户。<br>
	 * @return byte[]
	 * @param projectName 项目名称
	 * @param fileName 配置文件名称
	 */
	public static byte[] getSysConfigFileByte(String projectName, String fileName){
		// Restarts the timer after stop. If two threads race here, start is synchronized and stops
		// the first executor, so one task remains.
		if(!runing) {
			start();
		}
		// Names are checked for null before trimming; empty names pass through.
		if(projectName == null){
			throw new RuntimeException("projectName is null,无法下载配置文件");
		}
		if(fileName == null){
			throw new RuntimeException("fileName is null,无法下载配置文件");
		}
		projectName = projectName.trim();
		fileName = fileName.trim();
		// Example: projectName " shop " and fileName "a.xml " give the key "shop|a.xml".
		String key = new StringBuilder(projectName).append("|").append(fileName).toString(); //key=projectName|configFileName;
		// Fast path without the class lock, relying on the concurrent map.
		if(getFromCache(key) != null){
			ConfigFileObj configFileObj = getFromCache(key);
			return configFileObj.getConfigFileData();
		} else {
			if(log.isDebugEnabled()){
				log.debug(new StringBuilder().append("from map get config file (")
						.append(projectName).append("|").append(fileName).append(") is false.").toString());
			}
			// Every cache miss, for any key, serializes on this lock, so at most one download runs
			// at a time.
			synchronized (ServerInvokerHelper.class) {
				// Re-checks because another thread may have cached the same key while this one
				// waited for the lock.
				if(getFromCache(key) != null){
					ConfigFileObj configFileObj = getFromCache(key);
					return configFileObj.getConfigFileData();
				} 
				try {
					log.debug(new StringBuilder(100).append("from configure get config file (")
							.append(projectName).append("|").append(fileName).append(") is START.").toString());
					ConfigFileObj configFileObj = null;
					// A null service instance or any service error ends here as a logged
					// exception, leaving configFileObj null.
					try {
						ConfigureService service = Client.getConfigureServiceInstance();
						configFileObj = service.getConfigFileFromConfigure(projectName, fileName);
					}catch (Exception e) {
							log.error("向配置管理中心下载配置文件发生异常.",e);
					}
					if(log.isDebugEnabled()){
						log.debug(new StringBuilder(100).append("from configure get config file (")
								.append(projectName).append("|").append(fileName).append(") is END.").toString());
					}
					if(configFileObj == null){
						// This throw is caught by the outer catch below, which switches to the
						// local file.
						throw new RuntimeException("通过网络从配置管理中心下载配置文件失败");
					}
					if(log.isDebugEnabled()){
						log.debug(new StringBuilder(100).append("from configure get config file (")
								.append(projectName).append("|").append(fileName).append(" is success.").toString());
					}
					// The boolean result is ignored, so a failed disk write still leaves the
					// downloaded copy cached.
					writeFile(configFileObj);
					putCache(key, configFileObj);
					if(log.isDebugEnabled()){
						log.debug(new StringBuilder(100).append("from configure get config file (")
								.append(projectName).append("|").append(fileName).append(")is success and put value to map.").toString());
					}
				}catch(Exception e) { //若下载失败，读取本地配置
					try {
				       	byte[] data = ConfigUtils.getConfigFileByte(projectName, fileName);
				       	if(log.isDebugEnabled()){
							log.debug(new StringBuilder("read config file from loacal (")
									.append(projectName).append("|").append(fileName).append(")is success.").toString());
						}
				       	ConfigFileObj configFileObj_local = new ConfigFileObj();
				       	// An empty version makes receiveServerPushData skip its comparison for
				       	// this entry, so any later push replaces it.
				       	configFileObj_local.setFileVer("");
				       	configFileObj_local.setConfigFileData(data);
				       	configFileObj_local.setFileName(fileName);
				       	configFileObj_local.setProjectName(projectName);
						putCache(key, configFileObj_local);
						if(log.isDebugEnabled()){
							log.debug(new StringBuilder("read config file from loacal (")
								.append(projectName).append("|").append(fileName).append(")is success and put value to map.").toString());
						}
					}catch(Exception ex) { 
						if(log.isDebugEnabled()){
							log.debug(new StringBuilder("read config file from loacal (")
								.append(projectName).append("|").append(fileName).append(") error.").toString(), ex);
						}
						// Only the local-read exception becomes the cause; the remote error was
						// already logged.
						throw new RuntimeException(new StringBuilder("从配置中心下载及读取本地配置文件均失败 (")
								.append(projectName).append("|").append(fileName).append(")").toString(), ex);
					}
				}
			}
		}
		// Reached after either the remote or the local path has put the entry in the map.
		ConfigFileObj configFileObj = getFromCache(key);
		return configFileObj.getConfigFileData();
	}
	
	public static Object getSysConfigFile(String projectName, String fileName) {
		// This fills the cache as a side effect.
		getSysConfigFileByte(projectName, fileName);
		// Rebuilds the same trimmed key. A null name never reaches here because the call above has
		// already thrown.
		String key = new StringBuilder(projectName.trim()).append("|").append(fileName.trim()).toString();//key=projectName|configFileName;
		ConfigFileObj configFileObj = getFromCache(key);
		return OldUtils.configFileObj2Document(configFileObj, projectName, fileName);
	}
	
	/**
	 * <b>函数名: </b> receiveServerPushData <br>
	 *       配置中心主动 推送数据给客户端；<br>
	 *       流程：该方法接收统一配置中心推送过来的配置文件，其内容包含配置文件的全文<br>
	 *       执行流程是：解析其中的参数、校验、将配置文件写入本地文件路径； 然后将配置存入本地Map中（替换）,通知客户并返回true；否则返回false
	 * @return boolean
	 * @param {ConfigFileObj} configFileObj 配置文件对象
	 */
	public static boolean receiveServerPushData(ConfigFileObj configFileObj){
		if(configFileObj == null) {
			return false;
		}
		// Unlike getSysConfigFileByte, the names are not trimmed here, so a padded name yields a
		// different key. A null name becomes the text "null".
		String key = new StringBuilder(String.valueOf(configFileObj.getProjectName())).append("|").append(configFileObj.getFileName()).toString();//key=projectName|configFileName;
		ConfigFileObj configureInstance= getFromCache(key);
		String version_local = configureInstance == null ? null : configureInstance.getFileVer();
		String version_remote = configFileObj.getFileVer();
		//参数校验 本地version为空的情况下，不用这个判断.
	    if(version_local!=null&&!"".equalsIgnoreCase(version_local.trim())){
	    	if(version_remote!=null&&!"".equalsIgnoreCase(version_remote.trim())){
		        if(version_remote.trim().equalsIgnoreCase(version_local.trim())){//version 相同不需要下载
		        	 if(log.isDebugEnabled()){
			        	 String msg = new StringBuilder().append("误通知--")
			        	 								 .append("配置文件版本号相同,判定是误通知,key:")
			        	 								 .append(key)
			        	 								 .append(",远端version：")
			        	 								 .append(version_remote)
			        	 								 .append(",本地version:")
			        	 								 .append(version_local)
			        	 								 .toString();
			 		    log.debug(msg);
		        	 }
			 		return false;
			 	 }
	    	}
		 }
	    // writeFile reports failure by returning false, not by throwing, so the entry is still
	    // cached, clients are notified and true is returned.
	    try {
	    	//写本地配置文件
	    	writeFile(configFileObj);
	    	//写内存Map中
			putCache(key, configFileObj);
			//通知新版本
			ServerNotifyService.notifyClient(configFileObj.getFileName(), configFileObj.getProjectName());
			return true;
		}catch(Exception e) {
			log.error("ServerInvokerHelper.receiveServerPushData() error.", e);
		}
		return false;
	}
	/**
	 * <b>函数名: </b> writeFile(ConfigFileObj configFileObj)<br>
	 *       将本地配置文件 <br>
	 *       写入本地配置文件 流程：检查配置文件存放的目录是否存在 如不存在则创建 然后写入到指定文件中
	 *       
	 * @return boolean
	 */
	private static boolean writeFile(ConfigFileObj configFileObj){
		byte[] data = configFileObj.getConfigFileData();
		String projectName = configFileObj.getProjectName();
		String fileName = configFileObj.getFileName();
		// Each project has its own directory, resolved by ConfigUtils.getFilePath.
		File file = new File(ConfigUtils.getFilePath(projectName)); //获取配置文件本地存放目录
		String path = file.getAbsolutePath();
		if(!file.exists()){ //检查配置文件存放的目录是否存在 如不存在则创建
			synchronized(file){
				if(file.mkdirs()){
					log.error(new StringBuilder("文件目录创建成功:").append(path).toString());
				} else {
					log.error(new StringBuilder("文件目录创建失败:").append(path).toString());
					return false;
				}
			}
		}
		File f = new File(ConfigUtils.getFilePath(projectName), fileName);
		String filePathName = f.getAbsolutePath();
		// Rejects file names that resolve outside the project directory. Example: with directory
		// /cfg/shop, "../other/a.xml" resolves to /cfg/other/a.xml and is refused.
		if(!isInsideDirectory(file, f)){
			log.error(new StringBuilder("配置文件路径不在配置目录内:").append(filePathName).toString());
			return false;
		}
		// Overwrites any existing file; try-with-resources closes the stream even when write
		// fails.
		try (FileOutputStream fw = new FileOutputStream(f)) {
			fw.write(data);
		} catch (IOException e) {
			log.error(new StringBuilder("向本地写配置文件:").append(filePathName).append(" 失败.").toString(), e);
			return false;
		}

		return true;
	}
	
	private static boolean isInsideDirectory(File dir, File target) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as /cfg/shop2/a.xml from matching the
			// prefix /cfg/shop. Canonical paths also resolve "..", and symbolic links where the
			// platform supports them.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			log.error(new StringBuilder("解析配置文件路径失败:").append(target.getAbsolutePath()).toString(), e);
			return false;
		}
	}
	
	/**
	 * Locks on the class, the same monitor that start, stop and the download block in
	 * getSysConfigFileByte use.
	 */
	static synchronized void putCache(String key, ConfigFileObj configFileObj) {
        configFileMap.put(key, configFileObj);
    }

    private static synchronized ConfigFileObj getFromCache(String key) {
        return configFileMap.get(key);
    }
    
    /**
     * Returns the live map rather than a copy, so changes made by callers alter the cache
     * directly.
     */
    static Map<String, ConfigFileObj> getConfigFileMap(){
    	return configFileMap;
    }
    
    public static synchronized void removeMapElement(String key){
    	if(configFileMap.get(key) != null){
    		configFileMap.remove(key);
    	}
    }
    
    /**
     * Builds a separate snapshot of key-to-version pairs and returns an empty map when nothing is
     * cached. Entries added during iteration may or may not appear, because ConcurrentHashMap
     * iteration is weakly consistent.
     */
    public static Map<String,String> getConfigFileVersionMap(){
    	Map<String,String> map = new HashMap<String,String>();
    	if(configFileMap.size()>0){
    		for (Map.Entry<String, ConfigFileObj> entry : configFileMap.entrySet()) {
    			if(entry!=null){
    				map.put(entry.getKey(), entry.getValue().getFileVer());
    			}
    		}
    		return map;
    	}
    	return map;
    }
	
}
