/*
 * Describes one app install, uninstall or self-update request as a queue item. The type says what
 * is asked, and the status tracks progress through download and install. silentInstallStatus holds
 * one of three SILENT_INSTALL_STATUS constants. AppReceiver changes the status as package
 * broadcasts arrive and saves the record through AppInfoManager. toString serializes the record to
 * JSON with Gson, which skips the transient queueId.
 */
package com.lannomex.android.bormdm.app.management.app;

import com.lannomex.android.bormdm.app.queue.QueueItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Comparator;

public class AppInfo implements QueueItem {
	public static final int STATUS_SUCCESSFUL = 0;
	public static final int STATUS_UNSUCCESSFUL = 1;
	public static final int STATUS_ALREADY_DONE = 2;
	public static final int STATUS_NEED_DOWNLOAD = 3;
	public static final int STATUS_DOWNLOADING = 4;
	public static final int STATUS_INVALID_VERSION = 5;

	public static final int TYPE_INSTALL = 0;
	public static final int TYPE_UNINSTALL = 1;
	public static final int TYPE_SELF_UPDATE = 2;

	public static final int TYPE_SUCCESSFUL_INSTALL = 20;
	public static final int TYPE_SUCCESSFUL_UNINSTALL = 30;
	public static final int SILENT_INSTALL_STATUS_NONE = 44;
	public static final int SILENT_INSTALL_STATUS_NOT_INSTALLED = 45;
	public static final int SILENT_INSTALL_STATUS_INSTALLED_BEFORE = 46;
	/**
	 * Sorts newest first by comparing date strings in reverse lexical order. For example, "9"
	 * sorts ahead of "10", so this matches time order only when dates share a fixed-width format
	 * with the most significant part first.
	 */
	public static Comparator<AppInfo> COMPARE_BY_DATE = new Comparator<AppInfo>(){
		@Override
		public int compare(AppInfo o1, AppInfo o2) {
			return o2.getDate().compareTo(o1.getDate());
		}};
	private static final long serialVersionUID = 3L;
	/**
	 * Transient, so both Java serialization and the Gson output of toString leave it out.
	 */
	private transient Long queueId;
	private Integer processId;
	private String url;
	/**
	 * Stays -1 until setDownloadId is called.
	 */
	private long downloadId = -1;
	private String path;
	private int status;
	private final String packageName;
	private int type;
	private final String messageId;
	private String date;
	private String appName;
	private long downloadTime;
	private String imageUrl;
	private int downloadCount = 0;
	private boolean isNew;
    private Integer versionCode;
    private boolean isMdmApp;
	private boolean removeAppOnMDMRemoval;
    /**
     * Starts as NONE; setSilentInstallStatus keeps it at one of the three SILENT_INSTALL_STATUS
     * values.
     */
    private int silentInstallStatus = SILENT_INSTALL_STATUS_NONE;

	/**
	 * Sets everything a request carries up front. appName, imageUrl, processId, downloadTime and
	 * queueId stay unset, and downloadId starts at -1.
	 */
	public AppInfo(String packageName, String url, int status, int type,
	               String messageId, String date, boolean isNew, String path,
    Integer versionCode, boolean isMdmApp, boolean removeAppOnMDMRemoval) {
		this.packageName = packageName;
		this.url = url;
		this.status = status;
		this.type = type;
		this.messageId = messageId;
		this.date = date;
		this.isNew = isNew;
		this.path = path;
        this.versionCode = versionCode;
        this.isMdmApp = isMdmApp;
		this.removeAppOnMDMRemoval = removeAppOnMDMRemoval;
	}

	/**
	 * A null version code matches only another null. For example, null against 5 is false, and 5
	 * against 5 is true.
	 */
	private boolean versionEquals(AppInfo other) {
	    if (versionCode == null) {
	        return other.getVersionCode() == null;
        } else {
	        return versionCode.equals(other.getVersionCode());
        }
    }

	/**
	 * Two records count as the same request when their package names match and their version codes
	 * match under the null rule above; status, type and messageId are ignored.
	 */
	public boolean equals(AppInfo appInfo) {
		return packageName.equals(appInfo.getPackageName()) && versionEquals(appInfo);
    }

	/**
	 * Only INSTALLED_BEFORE and NOT_INSTALLED are stored; any other value, such as 7 or 0, resets
	 * the status to NONE.
	 */
	public void setSilentInstallStatus(int installStatus) {
		if (installStatus == SILENT_INSTALL_STATUS_INSTALLED_BEFORE ||
                installStatus == SILENT_INSTALL_STATUS_NOT_INSTALLED) {
            silentInstallStatus = installStatus;
            return;
        }
        silentInstallStatus = SILENT_INSTALL_STATUS_NONE;
    }

    /**
     * Same rule as equals(AppInfo), applied to a bare package name and version; a null packageName
     * argument gives false.
     */
    public boolean equals(String packageName, Integer versionCode) {
        return this.packageName.equals(packageName) && versionEquals(versionCode);
    }

    private boolean versionEquals(Integer otherVersionCode) {
        if (versionCode == null) {
            return otherVersionCode == null;
        } else {
            return versionCode.equals(otherVersionCode);
        }
    }

	/**
	 * Leaves url, path, date and versionCode null and both boolean flags false, so version
	 * matching succeeds only against a null version code.
	 */
	public AppInfo(String packageName, int status, int type, String messageId) {
		this.packageName = packageName;
		this.status = status;
		this.type = type;
		this.messageId = messageId;
	}

	public String getAppName() {
		return appName;
	}

	public String getDate() {
		return date;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPath() {
		return path;
	}

	@Override
	public Integer getProcessId() {
		return processId;
	}

	@Override
	public Long getQueueId() {
		return queueId;
	}

	public int getSilentInstallStatus() {
		return silentInstallStatus;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

    public void increaseDownloadCount() {
		downloadCount++;
	}

    public boolean isMdmApp() {
        return isMdmApp;
    }

	public boolean isNew() {
		return isNew;
	}

	public boolean isRemoveAppOnMDMRemoval() {
		return removeAppOnMDMRemoval;
	}

    public void setAppName(String appName) {
		this.appName = appName;
	}

    public void setDate(String date) {
		this.date = date;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void setProcessId(Integer processId) {
		this.processId = processId;
	}

	@Override
	public void setQueueId(Long queueId) {
		this.queueId = queueId;
	}

	public void setRemoveAppOnMDMRemoval(boolean removeAppOnMDMRemoval) {
		this.removeAppOnMDMRemoval = removeAppOnMDMRemoval;
	}

    public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}

	@Override
	public String toString() {
		// Gson omits null fields by default, so unset values such as url do not appear in the
		// string.
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
}
