package com.hc360.rsf.config;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the RPC library's server half, used by the stand-in centre: listens on loopback,
 * invokes each call from a ClientConfig on the object registered for its interface, writes back
 * the result or the exception, and can push an object under a method name down a connection.
 */
public class RsfServer {
	private static final ThreadLocal<Connection> current = new ThreadLocal<Connection>();

	private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
	private final ServerSocket serverSocket;

	public RsfServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						daemon(new Connection(serverSocket.accept()), "rsf-server-connection");
					}
				} catch (IOException e) {
					// server socket closed
				}
			}
		}, "rsf-server-accept");
	}

	private static void daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public <T> void register(Class<T> service, T implementation) {
		services.put(service, implementation);
	}

	/** The connection whose call the current thread is serving, null outside a call. */
	public static Connection currentConnection() {
		return current.get();
	}

	/** One client's connection: it serves the client's calls in order. */
	public class Connection implements Runnable {
		private final Socket socket;
		private final ObjectOutputStream out;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
		}

		public synchronized void push(String method, Object data) throws IOException {
			RsfMessage message = new RsfMessage();
			message.method = method;
			message.result = data;
			send(message);
		}

		private synchronized void send(RsfMessage message) throws IOException {
			out.writeObject(message);
			out.reset();
			out.flush();
		}

		public void run() {
			try {
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				while (true) {
					RsfMessage call = (RsfMessage) in.readObject();
					RsfMessage reply = new RsfMessage();
					reply.id = call.id;
					current.set(this);
					try {
						reply.result = call.service.getMethod(call.method, call.parameterTypes).invoke(services.get(call.service), call.arguments);
					} catch (InvocationTargetException e) {
						reply.error = e.getCause();
					} catch (Exception e) {
						reply.error = e;
					} finally {
						current.remove();
					}
					send(reply);
				}
			} catch (Exception e) {
				try {
					socket.close();
				} catch (IOException ex) {
					// already closed
				}
			}
		}
	}
}
