package org.lormedex.database.server;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

/**
 * Runs the services of server-config.wsdd in Axis's standalone server, listening on 127.0.0.1 only.
 * Usage: StartServer [port] (default 8080; 0 takes a free port).
 */
public class StartServer {

	public static SimpleAxisServer start(int port, boolean daemon) throws Exception {
		SimpleAxisServer server = new SimpleAxisServer();
		server.setMyConfig(new FileProvider(StartServer.class.getResourceAsStream("/server-config.wsdd")));
		server.setServerSocket(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
		server.start(daemon);
		return server;
	}

	public static void main(String[] args) throws Exception {
		SimpleAxisServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, false);
		System.out.println("Lormedex services at http://127.0.0.1:" + server.getServerSocket().getLocalPort() + "/axis/services/");
	}
}
