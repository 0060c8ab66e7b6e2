package com.cyroza.portforwards;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one direction of a forwarded connection until end of stream or an error, then tells
 * its ListeningSocket to close the connection.
 */
public class PortForwardingThread extends Thread
{
	private static final int BUFFER_SIZE = 8192;

	private ListeningSocket parent;
	private int connectionId;
	private InputStream in;
	private OutputStream out;

	public PortForwardingThread(ListeningSocket parent, int connectionId, InputStream in, OutputStream out)
	{
		this.parent = parent;
		this.connectionId = connectionId;
		this.in = in;
		this.out = out;
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		try {
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
				out.flush();
			}
		} catch (IOException e) {
			// the other side or the tunnel closed the connection
		}
		parent.terminate(connectionId);
	}
}
