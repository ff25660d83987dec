/*
 * The main-process end of the :vpn anchor: the VPN process binds here, so the main process is kept
 * alive and the VPN notices when it dies. Same plain binder as VpnProcessAnchorService.
 */
package com.jalrenix.app.services;

public class KeepAliveAnchorService extends VpnProcessAnchorService {
}
