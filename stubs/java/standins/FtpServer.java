/*
 * Stand-in for a device's or a host's FTP server (data loggers that keep their files on FTP, the
 * FTP uplink of a camera site). The serving is done by Apache FtpServer; this only starts it.
 *
 * One user with a password, whose home (and root: "/" is the folder) is the given folder; the
 * user may read, write, rename and delete. Active and passive data connections both work.
 *
 *   java -cp "target/classes:target/lib/*" standins.FtpServer <port> <folder> <user> <password>
 *
 * Listens on 127.0.0.1; port 0 takes a free port, and the port bound is printed
 * ("FTP server on 127.0.0.1:<port> serving <folder>"). It runs until the process is stopped.
 * In tests: FtpServer ftp = FtpServer.start(0, folder, "user", "pw"); ftp.getPort(); ftp.stop();
 */
package standins;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpServer {

	private final org.apache.ftpserver.FtpServer server;
	private final Listener listener;

	private FtpServer(org.apache.ftpserver.FtpServer server, Listener listener) {
		this.server = server;
		this.listener = listener;
	}

	/** Starts serving folder on 127.0.0.1:port (0: a free port) for one user. */
	public static FtpServer start(int port, File folder, String user, String password) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(port);
		Listener listener = listenerFactory.createListener();
		factory.addListener("default", listener);

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(folder.getAbsolutePath());
		u.setAuthorities(List.of(new WritePermission()));
		users.save(u);
		factory.setUserManager(users);

		org.apache.ftpserver.FtpServer server = factory.createServer();
		server.start();
		return new FtpServer(server, listener);
	}

	/** The port bound. */
	public int getPort() {
		return listener.getPort();
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: standins.FtpServer <port> <folder> <user> <password>");
			System.exit(1);
		}
		File folder = new File(args[1]);
		FtpServer ftp = start(Integer.parseInt(args[0]), folder, args[2], args[3]);
		System.out.println("FTP server on 127.0.0.1:" + ftp.getPort() + " serving " + folder.getAbsolutePath());
	}
}
