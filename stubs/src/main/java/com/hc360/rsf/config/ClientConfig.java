package com.hc360.rsf.config;

import com.hc360.rsf.common.utils.NamedThreadFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the RPC library's client: getInstance() gives a proxy of the interface whose
 * calls go, Java-serialized, over one TCP connection to the host and port of the rsf:// URL.
 * The connection opens on the first call and again after a failure. Objects the server pushes
 * under a method name go to the callback added under that name.
 */
public class ClientConfig<T> {
	private static final ExecutorService callBackExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("rsf-callback", true));

	private final Map<String, CallBack> callBacks = new ConcurrentHashMap<String, CallBack>();
	private final AtomicLong ids = new AtomicLong();
	private String url;
	private Class<T> interfaceClass;
	private int timeout;
	private T instance;
	private Connection connection;

	/** Java serialization carries its own encoding, so the charset is not used. */
	public void setCharset(String charset) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setInterfaceClass(Class<T> interfaceClass) {
		this.interfaceClass = interfaceClass;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void addCallBack(String methodName, CallBack callBack) {
		callBacks.put(methodName, callBack);
	}

	@SuppressWarnings("unchecked")
	public synchronized T getInstance() {
		if (instance == null) {
			instance = (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[] { interfaceClass }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(this, args);
					}
					return call(method, args);
				}
			});
		}
		return instance;
	}

	private synchronized Connection connection() throws IOException {
		if (connection == null || connection.socket.isClosed()) {
			URI uri = URI.create(url);
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), timeout);
			connection = new Connection(socket);
		}
		return connection;
	}

	private Object call(Method method, Object[] args) throws Throwable {
		RsfMessage request = new RsfMessage();
		request.id = ids.incrementAndGet();
		request.service = interfaceClass;
		request.method = method.getName();
		request.parameterTypes = method.getParameterTypes();
		request.arguments = args;
		Connection connection;
		try {
			connection = connection();
		} catch (IOException e) {
			throw new RuntimeException("rsf cannot connect to " + url, e);
		}
		CompletableFuture<RsfMessage> reply = new CompletableFuture<RsfMessage>();
		connection.waiting.put(request.id, reply);
		try {
			connection.send(request);
			RsfMessage response = reply.get(timeout, TimeUnit.MILLISECONDS);
			if (response.error != null) {
				throw response.error;
			}
			return response.result;
		} catch (TimeoutException e) {
			throw new RuntimeException("rsf call " + method.getName() + " to " + url + " timed out after " + timeout + " ms");
		} catch (ExecutionException e) {
			throw new RuntimeException("rsf call " + method.getName() + " to " + url + " failed", e.getCause());
		} catch (IOException e) {
			connection.close(e);
			throw new RuntimeException("rsf call " + method.getName() + " to " + url + " failed", e);
		} finally {
			connection.waiting.remove(request.id);
		}
	}

	/** One connection to the server and the thread that reads its replies and pushes. */
	private class Connection implements Runnable {
		final Socket socket;
		final ObjectOutputStream out;
		final ObjectInputStream in;
		final Map<Long, CompletableFuture<RsfMessage>> waiting = new ConcurrentHashMap<Long, CompletableFuture<RsfMessage>>();

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
			Thread reader = new Thread(this, "rsf-client " + url);
			reader.setDaemon(true);
			reader.start();
		}

		synchronized void send(RsfMessage message) throws IOException {
			out.writeObject(message);
			out.reset();
			out.flush();
		}

		public void run() {
			try {
				while (true) {
					final RsfMessage message = (RsfMessage) in.readObject();
					if (message.id > 0) {
						CompletableFuture<RsfMessage> reply = waiting.get(message.id);
						if (reply != null) {
							reply.complete(message);
						}
					} else if (callBacks.containsKey(message.method)) {
						final CallBack callBack = callBacks.get(message.method);
						callBackExecutor.execute(new Runnable() {
							public void run() {
								callBack.call(message.result);
							}
						});
					}
				}
			} catch (Exception e) {
				close(e);
			}
		}

		void close(Exception cause) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			for (CompletableFuture<RsfMessage> reply : waiting.values()) {
				reply.completeExceptionally(cause);
			}
		}
	}
}
