/*
 * Gets a new APK onto the device for one UpgradeInfo. Each run first reads the state saved through
 * DeviceUtils. It returns at once if a download for the same version is still going, installs at
 * once if the matching file already exists, and otherwise enqueues a new system download.
 * Installing tries a separate silent-install service when asked for and present, and falls back to
 * the system package installer. After enqueuing, the saved id, info and status are replaced, and
 * an inner content observer, registered only when a progress callback exists, forwards percent and
 * status until the download ends or its row disappears.
 */
package com.common.upgrade.download;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import androidx.core.content.FileProvider;

import com.common.upgrade.bean.UpgradeInfo;
import com.common.upgrade.callback.DownloadProgressCallback;
import com.common.upgrade.core.UpgradeManager;
import com.common.upgrade.util.DeviceUtils;
import com.common.upgrade.util.Logger;
import com.common.upgrade.util.StatusCodes;
import com.common.upgrade.threadpool.TaskPool;

import java.io.File;

/**
 * 下载安装任务实际类
 */
@SuppressLint("NewApi")
public class DownloadInstallJob implements TaskPool.Job {
    private Context context;
    private DownloadProgressCallback progressCallback;
    private UpgradeInfo upgradeInfo;
    /**
     * Set only when startDownload registers an observer; the inner observer reads this same field
     * to unregister itself.
     */
    private DownloadProgressObserver observer;
    /**
     * Starts false and is set to true only in startDownload; when true, the request may also use
     * mobile data and not just Wi-Fi.
     */
    private boolean mobileSizeExceeded = false;
    private boolean showNotification;
    /**
     * When true and the file already exists, the silent-install service is tried before the system
     * installer.
     */
    private boolean silentInstall;

    public DownloadInstallJob(Context context, UpgradeInfo upgradeInfo, boolean showNotification, DownloadProgressCallback progressCallback, boolean silentInstall) {
        this.context = context;
        this.upgradeInfo = upgradeInfo;
        this.showNotification = showNotification;
        this.progressCallback = progressCallback;
        this.silentInstall = silentInstall;
    }

    /**
     * 系统方式进行安装
     */
    private void startSystemInstall() {
        Logger.getInstance().debug("DownloadNewVersionJob", "[system install]");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The saved value is a URI string; its path is turned into a File for FileProvider below.
        Uri uri = Uri.parse(DeviceUtils.getDownloadedApkUri(context));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(uri.getPath()));
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } catch (Exception e) {
                // getUriForFile throws when the file lies outside the provider's configured paths;
                // the raw URI is then used without the read-grant flag, as on older versions.
                e.printStackTrace();
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
        } else {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A missing installer activity is only logged, and the job still ends normally.
            e.printStackTrace();
        }
    }

    /**
     * 查看静默安装应用是否存在
     */
    private boolean isSilentInstallerInstalled(Context context) {
        PackageManager pm = context.getPackageManager();

        try {
            // The lookup is by package name only, and GET_UNINSTALLED_PACKAGES also matches a
            // package removed with its data kept; only NameNotFoundException counts as absent.
            pm.getApplicationInfo("com.bravimex.silentinstall",
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * 校验apk是否已经下载
     */
    private boolean isApkDownloaded() {
        String version = DeviceUtils.getSavedUpgradeInfo(context).getVersion();
        String path = DeviceUtils.getDownloadedApkUri(context);
        // The saved info must name exactly the requested version; an empty or different saved
        // version means any stored file belongs to another upgrade.
        if (version == null || version.trim().length() == 0 || !version.equals(upgradeInfo.getVersion())) {
            return false;
        }

        if (path == null || path.trim().length() == 0) {
            return false;
        }

        String filePath = Uri.parse(path).getPath();
        if (filePath != null && filePath.endsWith(".apk")) {
            File file = new File(filePath);
            return file.exists();
        }

        return false;
    }

    /**
     * 校验当前是否有下载任务
     */
    private boolean isDownloadInProgress() {
        String version = DeviceUtils.getSavedUpgradeInfo(context).getVersion();
        int status = DeviceUtils.getDownloadStatus(context);

        if (version == null || version.trim().length() == 0 || !version.equals(upgradeInfo.getVersion())) {
            return false;
        }

        long downloadId = DeviceUtils.getDownloadId(context);
        // The code treats -1 as no saved download.
        if (downloadId == -1) {
            return false;
        }

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return false;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor mCursor = dm.query(query);
        if (mCursor != null && mCursor.moveToFirst()) {
            int stateIndex = mCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int state = mCursor.getInt(stateIndex);
            mCursor.close();

            if (state == DownloadManager.STATUS_FAILED) {
                return false;
            }

            // A failed row always allows a new download. Otherwise a RUNNING row counts as in
            // progress, and so does any other row while the saved status is DOWNLOADING; for
            // example, PAUSED with a saved DOWNLOADING gives true, so the run returns without
            // enqueuing.
            return state == DownloadManager.STATUS_RUNNING || status == StatusCodes.DOWNLOADING;
        }

        // No row means the system no longer knows this id, so nothing is in progress.
        if (mCursor != null) {
            mCursor.close();
        }
        return false;
    }

    /**
     * 下载开始
     */
    public Void startDownload(TaskPool.JobContext jc) {
        try {
            String appPackage;

            Logger.getInstance().debug("DownloadNewVersionJob", "DownloadNewVersionJob download is running");
            // A matching download still under way ends the run with nothing else done, not even a
            // status callback.
            if (isDownloadInProgress()) {
                return null;
            }

            if (isApkDownloaded()) {
                Logger.getInstance().debug("DownloadNewVersionJob", "[silent install apk exist]");
                if (silentInstall) {
                    Logger.getInstance().debug("DownloadNewVersionJob", "[need silent install]");
                    if (isSilentInstallerInstalled(context)) {
                        Logger.getInstance().debug("DownloadNewVersionJob", "[silent install app exist]");

                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.setAction("com.bravimex.silentinstall.SILENT_INSTALL");
                        intent.setPackage("com.bravimex.silentinstall");
                        // The encoded path is passed, so characters such as spaces stay
                        // percent-encoded in the extra.
                        String path = Uri.parse(DeviceUtils.getDownloadedApkUri(context)).getEncodedPath();
                        Logger.getInstance().debug("DownloadNewVersionJob", "[silent install path = ]" + path);
                        intent.putExtra("path", path);

                        try {
                            context.startService(intent);
                            // A started service ends the run; if startService throws, control
                            // falls through to the system installer.
                            return null;
                        } catch (Exception e) {
                            Logger.getInstance().error("DownloadNewVersionJob", "[silent install exception : ]" + e.getMessage());
                            e.printStackTrace();
                        }

                    } else {
                        Logger.getInstance().debug("DownloadNewVersionJob", "[silent install app not exist]");
                    }
                }
                // Reached when silent install is off, the silent-install package is missing, or
                // starting its service failed.
                startSystemInstall();
                return null;
            }


            appPackage = context.getPackageName();
            // The package name plus the current milliseconds, for example com.example.app + 123456
            // + .apk, gives each attempt a new file name ending in .apk, as isApkDownloaded
            // requires.
            String fileName = appPackage + System.currentTimeMillis() + ".apk";

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            Long recommendedMaxBytes = DownloadManager.getRecommendedMaxBytesOverMobile(context);
            // A null recommendation, or one above 3 MB minus 3 bytes (3,145,725), sets the flag
            // that lets the request use mobile networks as well as Wi-Fi.
            if (recommendedMaxBytes == null || recommendedMaxBytes > 3 * 1024 * 1024 - 3) {
                mobileSizeExceeded = true;
            }
            Uri resource = Uri.parse(upgradeInfo.getUrl());
            DownloadManager.Request request = new DownloadManager.Request(resource);

            if (!showNotification) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            }

            if (mobileSizeExceeded) {
                //MOBILE,number 1; WIFI,number 2; so this value is 3.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            } else {
                //WIFI,number 2
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setTitle(UpgradeManager.mAppName);

            request.setMimeType("application/vnd.android.package-archive");

            // enqueue this request
            if (dm != null) {
                long downloadId = dm.enqueue(request);
                // This is read before clearDownloadInfo wipes it, so the earlier download can
                // still be removed from the system queue after the new one is enqueued.
                long preDownloadId = DeviceUtils.getDownloadId(context);
                if (preDownloadId != -1) {
                    dm.remove(preDownloadId);
                }
                DeviceUtils.clearDownloadInfo(context);
                DeviceUtils.saveDownloadId(context, downloadId);
                DeviceUtils.saveUpgradeInfo(context, upgradeInfo);
                DeviceUtils.saveDownloadStatus(context, StatusCodes.DOWNLOADING);

                if (progressCallback != null) {
                    // Without a callback no observer is registered, because it would have no one
                    // to report to.
                    observer = new DownloadProgressObserver(null, downloadId);
                    context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/"), true, observer);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a URL scheme the Request rejects, is reported as one
            // STATUS_FAILED status.
            e.printStackTrace();
            if (progressCallback != null) {
                progressCallback.onStatusCallback(DownloadManager.STATUS_FAILED);
            }
        }
        return null;
    }

    @Override
    public Object run(TaskPool.JobContext jc) {
        // Always returns null; the job's work is done through the side effects of startDownload.
        return startDownload(jc);
    }

    /**
     * Re-reads one download's row each time the downloads provider signals a change, and pushes
     * percent and raw status to the job's callback.
     */
    public class DownloadProgressObserver extends ContentObserver {
        private DownloadManager downloadManager;
        private DownloadManager.Query query;
        /**
         * Cleared on a final or missing row, so notifications that still arrive afterwards do
         * nothing.
         */
        boolean active = true;

        private int progress;

        public DownloadProgressObserver(Handler handler, long id) {
            super(handler);
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            query = new DownloadManager.Query().setFilterById(id);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (active) {
                Cursor c = null;
                try {
                    c = downloadManager.query(query);
                    // A removed or cancelled download has no row left, so it is no longer watched.
                    if (!c.moveToFirst()) {
                        active = false;
                        DownloadInstallJob.this.context.getContentResolver().unregisterContentObserver(observer);
                        return;
                    }
                    int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int totalIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    // The total is -1 until it is known; sizes over 21 MB overflow an int product.
                    long total = c.getLong(totalIndex);
                    // For example, 5,000,000 of 20,000,000 bytes gives 25.
                    progress = total > 0 ? (int) (c.getLong(sizeIndex) * 100 / total) : 0;

                    if (progressCallback != null) {
                        progressCallback.onProgressCallback(progress);
                    }

                    int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(statusIndex);
                    if (progressCallback != null) {
                        // A status is sent on every change, including pending, running and paused
                        // values, not only at the end.
                        progressCallback.onStatusCallback(status);
                    }
                    // Only success or failure stops watching; a paused download keeps the observer
                    // registered.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        active = false;
                        DownloadInstallJob.this.context.getContentResolver().unregisterContentObserver(observer);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

}
