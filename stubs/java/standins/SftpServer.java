/*
 * Stand-in for a device's or a host's SFTP server (roadside units and hosts that keep their files
 * behind SSH). The serving is done by Apache MINA SSHD and its SFTP subsystem; this only starts it.
 *
 * One user, who logs in with the password, or with a key whose public half is a line of the
 * authorized-keys file (OpenSSH format, e.g. "ssh-rsa AAAA... comment"; optional). The given
 * folder is the root "/" that the user sees, and may be read and written. The host key is made
 * anew at each start, so a client must not insist on a known one.
 *
 *   java -cp "target/classes:target/lib/*" standins.SftpServer <port> <folder> <user> <password> [authorized_keys]
 *
 * Listens on 127.0.0.1; port 0 takes a free port, and the port bound is printed
 * ("SFTP server on 127.0.0.1:<port> serving <folder>"). It runs until the process is stopped.
 * In tests: SftpServer s = SftpServer.start(0, folder, "user", "pw", keysFileOrNull); s.getPort(); s.stop();
 */
package standins;

import java.io.File;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Sets up an Apache MINA SSHD server with SFTP as its one subsystem, rooted at the folder, and
 * keeps it for getPort and stop. A key passes only when the login name is the configured user and
 * the key is in the file; without a file, only the password works.
 */
public class SftpServer {

	private final SshServer sshd;

	private SftpServer(SshServer sshd) {
		this.sshd = sshd;
	}

	/** Starts serving folder on 127.0.0.1:port (0: a free port); authorizedKeys may be null. */
	public static SftpServer start(int port, File folder, String user, String password, File authorizedKeys) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		if (authorizedKeys != null) {
			AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(authorizedKeys.toPath());
			sshd.setPublickeyAuthenticator((u, key, session) -> user.equals(u) && keys.authenticate(u, key, session));
		}
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(folder.getAbsoluteFile().toPath()));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.start();
		return new SftpServer(sshd);
	}

	/** The port bound. */
	public int getPort() {
		return sshd.getPort();
	}

	public void stop() throws Exception {
		sshd.stop(true);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4 && args.length != 5) {
			System.err.println("usage: standins.SftpServer <port> <folder> <user> <password> [authorized_keys]");
			System.exit(1);
		}
		File folder = new File(args[1]);
		SftpServer sftp = start(Integer.parseInt(args[0]), folder, args[2], args[3], args.length == 5 ? new File(args[4]) : null);
		System.out.println("SFTP server on 127.0.0.1:" + sftp.getPort() + " serving " + folder.getAbsolutePath());
		// The server's threads are daemons: keep the process alive.
		Thread.currentThread().join();
	}
}
