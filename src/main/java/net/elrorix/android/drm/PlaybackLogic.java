/*
 * Contract for deciding whether a ContentLocker can be played or downloaded and for reporting
 * device streaming and download compatibility, with a getter and setter for each of the two
 * blacklist flags.
 */
package net.elrorix.android.drm;

import net.elrorix.android.model.flixmodel.ContentLocker;

public interface PlaybackLogic {

    public boolean isAssetPlayable(ContentLocker right);

    public boolean isAssetDownloadable(ContentLocker right);

    public boolean isNativeWv();

    public boolean isDeviceNonWifiStreamBlacklisted();

    public void setDeviceNonWifiStreamBlacklisted(boolean isBlacklisted);

    public boolean isDeviceStreamBlacklisted();

    public void setDeviceStreamBlacklisted(boolean isBlacklisted);

	public boolean isDeviceStreamingCompatible();

    public boolean isDeviceDownloadCompatible();
}
