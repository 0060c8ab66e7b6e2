package com.cyroza.portforwards;

import android.app.IntentService;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.cyroza.filetransfers.TrustAllFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Bound service which runs keep-alive requests and creates ListeningSockets.
 * 
 * Currently allows only one service to be created in this application instance.
 * 
 */
public class TunnelService extends IntentService
{
	private static final String TAG = "PortFwds.TunnelService";
	private static final int PING_INTERVAL = 30000;   //ping server every 30 seconds
	private static final String HTTPS = "https";

	private static int currentTunnelId = 0;
	private static boolean initSuccessful = false;
	private static boolean keepAliveRunning = false;
	private SSLSocketFactory trustAllFactory = null;
	
	private SparseArray<ListeningSocket> listeningSockets;
    private final IBinder binder = new LocalBinder();
	private String forwardHost;
    private URL cookieUrl;
	private int forwardPort;
	private Timer timer = null;
	private TimerTask timerTask = null;
	private boolean useTrustAllFactory = false;
	private SslCertificate trustedCert;

	public class LocalBinder extends Binder {
	    public TunnelService getService() {
	        // Return this instance of LocalService so clients can call public methods
	        return TunnelService.this;
	    }
	}

	/**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
	public TunnelService()
	{
        super("TunnelService");

        listeningSockets = new SparseArray<ListeningSocket>();
    }

	/**
	 * Starts timer used to ping services while port forwarding. Must be called
	 * before the service can be used.
	 */
	void startKeepAliveTask() {

		final Handler handler = new Handler();
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						new KeepAliveTask().execute();
					}
				});
			}
		};

		timer.schedule(timerTask, 0, PING_INTERVAL);
	}

	/**
	 * Stops the keep-alive timer task.
	 */
	void stopKeepAliveTask() {

		if(timerTask != null)
		{
			timerTask.cancel();
			timer.cancel();	// ends the timer's thread
		}
    }

    @Override
    public IBinder onBind(Intent i)
    {
		if (i.getAction().equals("create"))
		{
			this.forwardHost = i.getStringExtra("forwardHost");
			this.forwardPort = i.getIntExtra("forwardPort", 0);
			this.useTrustAllFactory = i.getBooleanExtra("trustAllCerts", false);
			this.trustedCert = SslCertificate.restoreState(i.getBundleExtra("cert"));

			try {
				// init TrustAllFactory if needed
				if (useTrustAllFactory && trustAllFactory == null)
				{
					trustAllFactory = TrustAllFactory.initFactory(trustedCert);
				}

				this.cookieUrl = new URL(HTTPS, this.forwardHost, this.forwardPort, "");
				initSuccessful = true;
			} catch (Exception e) {
				Log.e(TAG, "TunnelService could not be initialized", e);
			}
		}
        return binder;
    }

    /**
     * Creates a new ListeningSocket object.
     * @param path
     *            The server API path (String starting with "/").
     * @return
	 * 			  The tunnelID, or -1 if this service could not be initialized
     */
    public int create(String path)
    {
    	ListeningSocket newListeningSocket;

    	// init did not succeed, return -1
    	if (!initSuccessful)
    	{
    		return -1;
    	}

    	try
    	{
    		newListeningSocket = new ListeningSocket(this, path, this.cookieUrl, this.useTrustAllFactory);
    	}
    	catch (Exception e)
    	{
    		return -1;
    	}

    	int tunnelId = currentTunnelId;
    	currentTunnelId++;

    	listeningSockets.put(tunnelId, newListeningSocket);

    	Log.i(TAG, "New Tunnel created with ID: " + tunnelId);

    	return tunnelId;
    }

    /**
     * Listens for connections to dynamic local port when Tunnel
     * matching this tunnelId is open. If this service currently has no tunnels running,
     * then this method also starts the keep-alive requests in the background.
     * @param tunnelId The tunnel identifier created by this service
     * @param listeningPort Port number to listen to (0 < port <= 65535), or 0 for dynamic port number assignment
     * @return The port number the local service is now listening on, -1 on error
     */
    public int open(int tunnelId, int listeningPort)
    {
    	if(listeningPort < 0 || listeningPort > 65535)
    	{
    		return -1;
    	}
    	else if (!keepAliveRunning)
    	{
    		startKeepAliveTask();
    		keepAliveRunning = true;
    		Log.i(TAG, "Tunnel keep-alive started");
    	}
    	
    	ListeningSocket callingTunnel = listeningSockets.get(tunnelId);
    	
    	int assignedPort = callingTunnel.initialize(listeningPort);

    	if(assignedPort > 0)
    	{
    		callingTunnel.start();

    		Log.i(TAG, "Local server now listening on port: " + assignedPort);
    	}
    	
    	return assignedPort;
    }

    /**
     * Closes the Tunnel associated with tunnelId. When
     * closing Tunnel, stops listening on associated localPort. If no
     * Tunnels are active after this method, then the keep-alive are stopped.
     * @param tunnelId Tunnel identifier to close
     * @return the remaining Tunnel count
     */
    public int close(int tunnelId)
    {
    	ListeningSocket killSocket = listeningSockets.get(tunnelId);
    	killSocket.close();
    	listeningSockets.delete(tunnelId);

    	if(keepAliveRunning && listeningSockets.size() == 0)
    	{
    		stopKeepAliveTask();
    		keepAliveRunning = false;
    		
    		Log.i(TAG, "Tunnel keep-alive stopped");
    	}
    	
    	// todo: check for errors when calling socket.close()
    	return listeningSockets.size();
    }

    /**
     * Used by keep-alive to determine it continue (no point in keeping tunnel alive
     * if there is nothing using it).
     * @return true if there is at least one ListeningSocket with opened connections
     */
    private boolean isInUse()
    {
    	for(int i = 0; i < listeningSockets.size(); i++)
    	{
    		if(listeningSockets.valueAt(i).hasOpenSockets())
    		{
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Exposed to TunnelManager so it may be called through PhoneGap API
     * @param tunnelId Tunnel to check
     * @return true if there Tunnel has open connections, otherwise false
     */
    public boolean hasOpenSockets(int tunnelId)
    {
        boolean hasOpen = listeningSockets.get(tunnelId).hasOpenSockets();
        Log.i(TAG, "Tunnel " + tunnelId + (hasOpen ? " in use" : " not in use"));
        return hasOpen;
    }

    /**
     * Used by ListeningSockets to get the hostname
     * @return the forwarding host
     */
    public String getForwardHost()
    {
    	return forwardHost;
    }

    /**
     * Used by ListeningSockets to get the self-signed certificate the user trusted
     * @return the trusted certificate, or null
     */
    public SslCertificate getTrustedCert()
    {
    	return trustedCert;
    }

    /**
     * Used by ListeningSockets to get the port number
     * @return the forwarding port
     */
    public int getForwardPort()
    {
    	return forwardPort;
    }

    /**
     * Required by IntentService, but unused
     */
	@Override
	protected void onHandleIntent(Intent intent) {
	}

	/**
	 * This task sends a ping request to the server to prevent the session
	 * timeout, and stores any cookies the server sets in the response.
	 */
	private class KeepAliveTask extends AsyncTask<Void, Void, Void> {

		private static final String PING_API_PATH = "/sslvpn_api/ping";
		private static final String GET_METHOD = "GET";
		private static final String HOST_HDR   = "Host";
		private static final String COOKIE_HDR = "Cookie";
		private static final String SET_COOKIE_HDR = "Set-Cookie";

		/**
		 * Pings the server while any Tunnel has open connections.
		 *
		 * @param unused not used
		 * @return null
		 */
		@Override
		protected Void doInBackground(Void... unused) {

			if(!isInUse())
			{
				return null;
			}

			try
			{
				URL url = new URL(HTTPS, forwardHost, forwardPort, PING_API_PATH);
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

				conn.setRequestMethod(GET_METHOD);
				conn.setUseCaches(false);
				conn.setRequestProperty(HOST_HDR, forwardHost);
				CookieManager cookieManager = CookieManager.getInstance();
				conn.setRequestProperty(COOKIE_HDR, cookieManager.getCookie(cookieUrl.toString()));

				if (useTrustAllFactory)
				{
					// Tell the URLConnection to use a SocketFactory
					conn.setSSLSocketFactory(trustAllFactory);

					// Don't forget to get rid of hostname verfication
					conn.setHostnameVerifier(new NullHostNameVerifier());
				}

				int responseCode = conn.getResponseCode();

				// Any non 200 response is an error
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					Log.e(TAG, "Non 200 response for ping: " + responseCode + " - " + conn.getResponseMessage());
					return null;
				}

				Map<String, List<String>> headers = conn.getHeaderFields();
				List<String> setCookieHdrs = headers.get(SET_COOKIE_HDR);

				// There may be no set-cookie headers
				if (setCookieHdrs == null)
				{
					return null;
				}

				// Store any cookies that may have been set
				for (String setCookie : setCookieHdrs)
				{
					cookieManager.setCookie(cookieUrl.toString(), setCookie);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error in Keep Alive", e);
			}
		
		    return null;
		}
	}

	private static class NullHostNameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			// Always return true - makes it possible to use self-signed server certificates
			return true;
		}
	}
}
