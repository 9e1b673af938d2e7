/*
 * Resets a modem over telnet by logging in and sending ATZ, the standard modem reset command.
 * doConnect only stores the modem details, which reset needs. reset loads TelnetClientWrapperImpl
 * by class name, connects, runs login, writes ATZ, and always closes both streams and disconnects.
 * login reads the modem's text one character at a time through readUntil and checkPassword;
 * readUntil waits two seconds after its match, as write does after every line.
 */
package com.peldavia.sierrawireless;

import com.wellalin.wimshot.ConnectionDetails;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class SierraWirelessModem
{
	private ConnectionDetails.ModemDetails modemConnection;
	private static final String NEW_LINE = "\r\n";
	private static final boolean SLEEP()
	{
		return true;
	}
	private static final int SLEEP_TIME_MILLI = 2000;
	
	public SierraWirelessModem()
	{
	}
	
	public void doConnect(ConnectionDetails.ModemDetails modemConnection)
	{
		this.modemConnection = modemConnection;
	}
	
	private void login(InputStream in, PrintStream out) throws IOException, InterruptedException
	{
		// The first byte is consumed here, so the prompt searches start after it. A carriage
		// return means a login prompt comes first, and the user name is sent before the password.
		boolean ls300OrRaven = LS300OrRaven(in);
		
		if (ls300OrRaven)
		{
			readUntil(in, "login: ");
			write(in, out, modemConnection.username);
		}
		readUntil(in, "Password: ");
		write(in, out, modemConnection.password);		
		
		// The failure text depends on the first byte: "Login incorrect" when a login prompt was
		// expected, "Invalid" otherwise.
		boolean result = checkPassword(in, "OK", ls300OrRaven? "Login incorrect" : "Invalid");
		byte [] b = new byte[1000];
		// Reads and discards up to 1000 bytes left after the password reply, blocking until at
		// least one byte arrives.
		in.read(b);
		if (!result)
		{
			throw new SecurityException("Invalid Password");
		}
		
	}

	private boolean LS300OrRaven(InputStream in) throws IOException
	{ // the first byte received tells which login prompt the modem uses
		StringBuilder sb = new StringBuilder();
		char ch = read(in);
		sb.append(ch);
		
		if (ch=='\r')
		{
			return true;
		}
		return false;
	}
	private boolean checkPassword(InputStream in, String valid, String invalid) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// The endsWith test for success runs only when the byte just read equals the last
		// character of valid.
		char lastCharValid = valid.charAt(valid.length()-1);
		char ch = read(in);
		for(;;)
		{
			sb.append(ch);
			
			if (ch==lastCharValid && sb.toString().endsWith(valid))
			{
				return true;
			}
			// The failure text must lead the reply after trimming, optionally after five
			// asterisks. For example, "\r\nInvalid" trims to "Invalid" and returns false. Text
			// that matches neither keeps the loop reading until read throws.
			if (sb.toString().trim().startsWith(invalid) || sb.toString().trim().startsWith("*****"+invalid))
			{
				return false;
			}
			ch = read(in);
		}		
	}
	private static char read(InputStream in) throws IOException
	{ // a closed connection ends the dialogue instead of being read as a character for ever
		int b = in.read();
		if (b < 0)
		{
			throw new EOFException("Connection closed by the modem");
		}
		return (char)b;
	}
	private String readUntil(InputStream in, String pattern) throws InterruptedException, IOException
	{
		// Everything read is returned, including any text before the pattern, and the stream is
		// left positioned just after the match.
		char lastChar = pattern.charAt(pattern.length() - 1);
		StringBuffer sb = new StringBuffer();
		char ch = read(in);
		for(;;)
		{
			sb.append(ch);
			
			if (ch==lastChar && sb.toString().endsWith(pattern))
			{
				if (SLEEP())
				{
					Thread.sleep(SLEEP_TIME_MILLI);
				}
				return sb.toString();
			}
			ch = read(in);			
		}
	}
	/**
	 * Each value is sent with a CRLF ending and flushed at once, then followed by the two-second
	 * pause.
	 */
	private void write(InputStream in, PrintStream out, String value) throws InterruptedException
	{
		out.print(value);
		out.print(NEW_LINE);
		out.flush();
		if (SLEEP())
		{
			Thread.sleep(SLEEP_TIME_MILLI);
		}
	}

	public void reset() throws Exception
	{
		// The wrapper is created by class name, so the implementation must keep a public
		// no-argument constructor and implement TelnetClientWrapper.
		TelnetClientWrapper telnet = (TelnetClientWrapper) Class.forName("com.peldavia.sierrawireless.TelnetClientWrapperImpl").newInstance();

		// 20000 ms is set as the client's default timeout before connect is called.
		telnet.setDefaultTimeout(20000);
		telnet.connect(modemConnection.address, modemConnection.port);
		InputStream in = null;
		PrintStream out = null;
		try
		{
			in = telnet.getInputStream();
			out = new PrintStream(telnet.getOutputStream());
			login(in, out);
			write(in, out, "ATZ");
		} finally
		{
			// The streams are closed and the telnet session dropped even when login fails with a
			// SecurityException or an EOFException.
			if (in!=null)
			{
				in.close();
			}
			if (out!=null)
			{
				out.close();
			}
			telnet.disconnect();
		}
		
	}
	
}
