package com.cyroza.unimobclient.cudavpn;

import android.os.Handler;

/** VPN2Client class
	- Native method declarations
 */

public class VPN2Client implements IVPN2ClientCallback {

    /**
     * Receives every callback. It is set once in the constructor and used without a null check.
     */
    private IVPN2ClientCallback mDelegateListener;

    //load client .so
    static {
        // Runs once when the class is first loaded, so the native methods below are bound before
        // any instance exists.
        System.loadLibrary("cudavpn");
    }

    /**
     * Field initializers, including mHandler, run before this body, so a callback raised inside
     * InitNative can already post.
     */
    public VPN2Client(IVPN2ClientCallback delegate, final String strLogLevel) {
        mDelegateListener = delegate;
        InitNative(strLogLevel);
    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread constructing this
     * object. That thread must have one, and posted callbacks run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Status callbacks are posted rather than called, so the delegate runs on the constructing
     * thread, asynchronously and in posting order.
     */
    public void CBTunnelReady() {
        mHandler.post(new Runnable() {
            public void run() {
                mDelegateListener.CBTunnelReady();
            }
        });
    }

    public void CBTerminated(final String strStatus) {
        mHandler.post(new Runnable() {
            public void run() {
                mDelegateListener.CBTerminated(strStatus);
            }
        });
    }

    public void CBFailed(final String strMessage) {
        mHandler.post(new Runnable() {
            public void run() {
                mDelegateListener.CBFailed(strMessage);
            }
        });
    }

    public void CBReconnecting(final int iCount) {
        mHandler.post(new Runnable() {
            public void run() {
                mDelegateListener.CBReconnecting(iCount);
            }
        });
    }

    public void CBReconnected(final String strMessage, final int iErrorCode)  {
        mHandler.post(new Runnable() {
            public void run() {
                mDelegateListener.CBReconnected(strMessage, iErrorCode);
            }
        });
    }

    /**
     * The next four are not posted: they reach the delegate on the caller's thread before
     * returning, as two of them must in order to return its answer.
     */
    public void CBNextToken(final int nextToken, final String pinToAccept, final String message)
    {
        mDelegateListener.CBNextToken(nextToken, pinToAccept, message);
    }

    public String CBNeedPassword(final String errorString)
    {
        return mDelegateListener.CBNeedPassword(errorString);
    }

    public int CheckNextToken() {
        return mDelegateListener.CheckNextToken();
    }
    public void ClearToken() {
        mDelegateListener.ClearToken();
    }

    // -------------------------------------------------------------------------------------------
    // C++ implemented methods

    // InitNative
    // -----------------------------------------------------------------------------------
    // CudaVPN library initialization
    public native   void InitNative(final String strCacheParam);

    // DeInitNative
    // -----------------------------------------------------------------------------------
    // CudaVPN library deinitialization
    public native   void DeInitNative();

    // LoadLicense
    public native   int LoadLicense(final String strLicenseData, final String strPassword);

    // ---------------------------------------------------------------------------------------------
    // GET METHODS

    // GetBytesRecv
    // -----------------------------------------------------------------------------------
    // Returns number of bytes received on virtual interface.
    public native   long GetBytesRecv();

    // GetBytesSent
    // -----------------------------------------------------------------------------------
    // Returns number of bytes sent by virtual interface.
    public native   long GetBytesSent();

    public native   int         GetConnectionSocket();

    // GetSessionDescription
    // -----------------------------------------------------------------------------------
    // Returns string describing parameters of the connection.
    public native String    GetSessionDescription();

    // GetClientAddress
    // -----------------------------------------------------------------------------------
    // After successful tunnel initialization, this method contains client's network address.
    public native String    GetClientAddress();

    // GetClientMask
    // -----------------------------------------------------------------------------------
    // Contains client's local network mask. GetClientMask() method returns its integer value.
    public native int       GetClientMask();

    // GetClientDomain
    // -----------------------------------------------------------------------------------
    // Domain to use for DNS name queries.
    public native String    GetClientDomain();

    // GetClientDNSServers
    // -----------------------------------------------------------------------------------
    // After successful tunnel initialization, this method returns array of strings,
    // containing DNS servers provided by VPN gateway.
    public native String[]  GetClientDNSServers();

    // GetClientRoutes
    // -----------------------------------------------------------------------------------
    // After successful tunnel initialization, this method returns list of route strings
    // which must be routed into tunnel.
    // For each destination address, a corresponding mask is provided by GetClientRouteMasks.
    public native int[]     GetClientRouteMasks();
    public native String[]  GetClientRoutes();

    // ---------------------------------------------------------------------------------------------
    // SET METHODS

    // AddInterfaceSocketFD
    // -----------------------------------------------------------------------------------
    // Add socket id to protect the socket from beeing routed down the tunnel
    public native   void AddInterfaceSocketFD(final int fd);
    // RemoveInterfaceSocketFD
    // -----------------------------------------------------------------------------------
    // Remove socket id to enable routing of traffic using the socket down the tunnel
    public native   void RemoveInterfaceSocketFD(final int fd);

    // InfoSetClientVersion
    // -----------------------------------------------------------------------------------
    public native   void InfoSetClientVersion(final String strVersion);

    // InfoSetOSString
    // -----------------------------------------------------------------------------------
    public native   void InfoSetOSString(final String strOS);

    // TunnelSetMode
    // -----------------------------------------------------------------------------------
    public native   void TunnelSetMode(int mode);

    // TunnelSetEncryption
    // -----------------------------------------------------------------------------------
    public native   void TunnelSetEncryption(int encryptionMeth, int hash);

    // TunnelSetLogin
    // -----------------------------------------------------------------------------------
    public native   void TunnelSetLogin(final String username);

    // TunnelSetPassword
    // -----------------------------------------------------------------------------------
    public native   void TunnelSetPassword(final String password);

    // TunnelSetOneTimePassword
    // -----------------------------------------------------------------------------------
    public native   void TunnelSetOneTimePassword(final String password);

    // DoTerminate
    // -----------------------------------------------------------------------------------
    // After successful initialization, this procedure initiates termination of the tunnel.
    public native   void DoTerminate(final String strMessage);

    // DoReset
    // -----------------------------------------------------------------------------------
    // Abort or reset the connection
    public native   void DoReset();

    // DoConnect
    // -----------------------------------------------------------------------------------
    public native  String DoConnect();

    public native   void StopTunnelLoop();

    // TunnelSetClientID
    // -----------------------------------------------------------------------------------
    public native   void TunnelSetClientID(final String clientID);

    // ClearSessionTrafficCounter
    // -----------------------------------------------------------------------------------
    public native   void ClearSessionTrafficCounter();

    // ClearTotalTrafficCounter
    // -----------------------------------------------------------------------------------
    public native   void ClearTotalTrafficCounter();

    // SetTunnelPasswordIsOneTime
    // -----------------------------------------------------------------------------------
    public native   void SetTunnelPasswordIsOneTime(int isOneTime);

    // ConnectSetTarget
    // -----------------------------------------------------------------------------------
    public native   void ConnectSetTarget(final String host, int port);

    // SetDynSSA
    // -----------------------------------------------------------------------------------
    public native   void SetDynSSA(int value);

    // ResetNextTokenChallenge
    // -----------------------------------------------------------------------------------
    public native   void ResetNextTokenChallenge();
}
