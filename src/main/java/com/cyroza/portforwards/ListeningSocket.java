package com.cyroza.portforwards;

import android.util.Log;
import android.util.SparseArray;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import com.cyroza.filetransfers.TrustAllFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A ListeningSocket is a child of the TunnelService and produces Sockets
 * to communicate with an associated Tunnel Server. It is used by TunnelService
 * to open Tunnels and establish Port Forwards. An instance is instantiated for
 * each new Tunnel established in TunnelService.
 */
public class ListeningSocket extends Thread
{
	private static final String TAG = "PortFwds.ListenSocket";
	private static final String HTTP_METHOD = "SSLVPN ";
	private static final String HTTP_VER = " HTTP/1.1";
	private static final String COOKIE_HDR_NAME = "Cookie: ";
	private static final String CRLF = "\r\n";
	private static final String HTTP_OK_REGEX = "^HTTP/1\\.[01] 200 OK\r$";

	private TunnelService parent;
	private String path;
	private URL cookieUrl;
	private int listeningPort;
	private ServerSocket listenSock;
	private SparseArray<Socket> localSockDrawer;
	private SparseArray<Socket> remoteSockDrawer;
	private boolean useTrustAllFactory = false;
	private SSLSocketFactory trustAllFactory = null;

	private boolean listening = false;
	private int socketId = 0;

	/**
	 * Constructor for ListeningSocket
	 * @param parent
	 * 			The TunnelService from which this instance was spawned.
	 * @param path
	 * 			The Tunnel API Path which identifies this Tunnel Service with the server
	 * @param cookieUrl
	 * 			The URL from which the TunnelService can retrieve the
	 * 			appropriate cookie to initialize and maintain an authenticated session
	 * @param useTrustAllFactory
	 * 			true if SSL connections should accept the self-signed server certificate the user trusted
	 */
	public ListeningSocket(TunnelService parent, String path, URL cookieUrl, boolean useTrustAllFactory)
	{
		this.parent = parent;
		this.path = path;
		this.cookieUrl = cookieUrl;
		this.useTrustAllFactory = useTrustAllFactory;

		localSockDrawer = new SparseArray<Socket>();
		remoteSockDrawer = new SparseArray<Socket>();
	}
	
	/**
	 * Initializes the listening socket.
	 * @param listeningPort
	 * 			The local port number to listen on. A ServerSocket is established to
	 * 			listen for connections to the specified port number.
	 * @return The port number the local service is now listening on, -1 on error
	 */
	public int initialize(int listeningPort)
	{
		try
		{
			this.listenSock = new ServerSocket(listeningPort);
		}
		catch (IOException e)
		{
			return -1;
		}
		this.listeningPort = listenSock.getLocalPort();	// in case listeningPort is 0
		this.listening = true;
		return this.listeningPort;
	}

	/**
	 * Accepts new connections on the local ServerSocket and spawns worker threads
	 * to handle communication for all connections.
	 */
	@Override
	public void run()
	{
		while (listening)
		{
			SSLSocket sslSocket;	// TLS socket over tunnelSocket
			Socket localSocket;	// socket to the local service provided by local ServerSocket
			Socket tunnelSocket;	// plain TCP socket to the tunnel server
			
			try
			{
				Log.i(TAG, "Waiting for connection...");

				// A TCP connection is made between localhost:localSocket
				// by a local service OUTSIDE of the PhoneGap application.
				localSocket = listenSock.accept();

				Log.i(TAG, "Connection made from localhost:" + localSocket.getPort());

				tunnelSocket = new Socket(this.parent.getForwardHost(), this.parent.getForwardPort());

				SSLSocketFactory factory;
				
				if (useTrustAllFactory)
				{
					if (trustAllFactory == null)
					{
						try {
							trustAllFactory = TrustAllFactory.initFactory(this.parent.getTrustedCert());
						} catch (Exception e) {
							Log.e(TAG , e.getLocalizedMessage());
							// terminate tunneling
							close();
							return;
						}
					}
					factory = trustAllFactory;
				}
				else
				{
					factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				}

				// wrap the connected tunnel socket with SSL
				sslSocket = 
					(SSLSocket) factory.createSocket(tunnelSocket,
						this.parent.getForwardHost(), this.parent.getForwardPort(), true);

				try
				{
					// start TLS handshake and catch if there was an SSL cert error
					sslSocket.startHandshake();
					// a bare SSLSocket checks no host name; the trusted certificate is pinned instead
					if (!useTrustAllFactory && !HttpsURLConnection.getDefaultHostnameVerifier()
							.verify(this.parent.getForwardHost(), sslSocket.getSession()))
					{
						throw new SSLPeerUnverifiedException("Host name not verified: " + this.parent.getForwardHost());
					}
				}
				catch(IOException e)
				{
					Log.e(TAG, "SSL handshake error");

					// dismantle this Tunnel
					close();
					return; 	// no PortForwardingThreads are made for this Tunnel
				}

				Log.i(TAG, "SSL handshake complete");

				// next, send authentication handshake and verify status
				if(authenticateTunnel(sslSocket))
				{
					Log.i(TAG, "Tunnel authentication successful");

					socketId++;	// arbitrary ID value, only used by parents TunnelService
					this.addConnection(socketId, localSocket, tunnelSocket);
					
					// establish full-duplex connection between app service and tunnel server
					PortForwardingThread forward = new PortForwardingThread(this, socketId, localSocket.getInputStream(), sslSocket.getOutputStream());
					PortForwardingThread reverse = new PortForwardingThread(this, socketId, sslSocket.getInputStream(), localSocket.getOutputStream());

					forward.start();
					reverse.start();
				}
				else
				{
					Log.e(TAG, "Tunnel authentication failed");
					close();
					return; 	// no PortForwardingThreads are made for this Tunnel
				}
			}
			catch (IOException e)
			{
				if(this.listening)
				{
					Log.e(TAG, e.getLocalizedMessage());
					// dismantle this Tunnel
					close();

					// PortForwardingThreads that depended on this Tunnel will be dismantled on their own
				}
			}
		}
	}

	/**
	 * Closes the listening socket and all open sockets.
	 */
	public synchronized void close()
	{
		this.listening = false;

		this.emptySockDrawer(localSockDrawer);
		this.emptySockDrawer(remoteSockDrawer);
		
		if (listenSock != null) {
			try {
				this.listenSock.close();	// this shuts down port
			} catch (IOException e) {
			}
		}

		Log.i(TAG, "No longer listening on port: " + listeningPort);
	}

	/**
	 * Loops through an SparseArray of sockets and closes them
	 * @param sockSet the SparseArray of sockets to close
	 */
	private void emptySockDrawer(SparseArray<Socket> sockSet)
	{
		for(int i = 0; i < sockSet.size(); i++)
		{
			try {
				sockSet.valueAt(i).close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * @return true if there are any open port forwarding sockets, otherwise false
	 */
	public boolean hasOpenSockets()
	{
		return localSockDrawer.size() > 0;
	}

	private void addConnection(int connectionId, Socket localSocket, Socket tunnelSocket)
	{
		this.localSockDrawer.put(connectionId, localSocket);
		this.remoteSockDrawer.put(connectionId, tunnelSocket);
	}

    public synchronized void terminate(int connectionId)
    {
    	removeSockFromSockDraw(connectionId, localSockDrawer);
    	removeSockFromSockDraw(connectionId, remoteSockDrawer);
    }

    private void removeSockFromSockDraw(int sockId, SparseArray<Socket> sockSet)
    {
    	Socket socket = sockSet.get(sockId);
        if(socket != null)
        {
        	try {
				socket.close();
			} catch (IOException e) {
			}
            sockSet.remove(sockId);
        }
    }

	private boolean authenticateTunnel(SSLSocket socket)
	{
		boolean authSuccess = false;
		
		try {

			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();

			/* validate whether tunnel has been authenticated */
			byte[] request = makeAuthRequest();
			out.write(request);

			// read in header data, look for HTTP OK status line
			StringBuilder headerLine = new StringBuilder();
			int read;
			char c;
			char previous = 'a';	// previous char in stream, set to arbitrary char initially

			// stop at end of stream (-1) or a NUL char
			while((read = in.read()) > 0)
			{
				c = (char)read;
				if(headerLine != null)
				{
					if(c == '\n')
					{
						// HTTP status line should match to mean OK
						if(headerLine.toString().matches(HTTP_OK_REGEX))
						{
							authSuccess = true;
						}
						headerLine = null;
					}
					else
					{
						headerLine.append(c);
					}
				}
				else if(c == '\r' && previous == '\n')
				{
					in.read();	// skip over \n (to end attempt to read char 0 of body)
					break;	// skip to end
				}
				previous = c;
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException in authenticateTunnel");
		}

		if(!authSuccess)
		{
			Log.e(TAG, "Tunnel authentication failed");
		}

		return authSuccess;
	}

	/*
	 * Builds the tunnel request, appending the session cookies stored
	 * for the cookie URL so the server can authenticate the tunnel.
	 */
	private byte[] makeAuthRequest()
	{
		String cookies = CookieManager.getInstance().getCookie(cookieUrl.toString());

		// HTTP status line
		String request = HTTP_METHOD + this.path + HTTP_VER + CRLF;

		// HTTP headers
	    request += (COOKIE_HDR_NAME + cookies + CRLF);

		// blank line to end request
	    request += CRLF;

		return request.getBytes();
	}
}
