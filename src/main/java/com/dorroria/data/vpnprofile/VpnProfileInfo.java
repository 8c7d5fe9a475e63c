/*
 * Holds a VPN profile's name, server address and id in final public fields that the constructor
 * sets once; the boxed Integer id can be null.
 */
package com.dorroria.data.vpnprofile;

public class VpnProfileInfo {
	public final String profileName;
	public final String serverAddress;
	public final Integer profileId;

	public VpnProfileInfo(String profileName, String serverAddress, Integer profileId) {
		this.profileName = profileName;
		this.serverAddress = serverAddress;
		this.profileId = profileId;
	}
}
