/*
 * Declares the events and queries a VPN client raises toward its owner: tunnel state changes,
 * reconnect progress, token or PIN prompts, password requests and token-state checks.
 */
package com.cyroza.unimobclient.cudavpn;

/** Callback class
 */

public interface IVPN2ClientCallback {
    void    CBTunnelReady();
    void    CBTerminated(final String msg);
    void    CBFailed(final String msg);
    void    CBReconnecting(final int waitTime);
    void    CBReconnected(final String msg, final int error);
    void    CBNextToken(final int nextToken, final String pinToAccept, final String message);
    String  CBNeedPassword(final String errorString);
    int     CheckNextToken();
    void    ClearToken();
}
