/*
 * Queues query, download and install reports in a local ReportDatabase and uploads them together
 * as one JSON document. The add methods write single rows. uploadReportData first turns a matching
 * stored install record into an install row, then starts a thread that runs reportData when the
 * network and the last upload time allow. reportData reads every row, groups the rows by type,
 * adds device fields and hands the result to ReportUploader with this object as the callback.
 * onResponse records the upload time and deletes all stored rows, while onError only clears the
 * uploading flag, so the rows stay for a later attempt.
 */
package com.common.upgrade.report2;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.common.upgrade.bean.InstallInfo;
import com.common.upgrade.report.prefs.UploadPrefs;
import com.common.upgrade.util.ByteEncoder;
import com.common.upgrade.util.DeviceUtils;
import com.common.upgrade.util.Logger;
import com.common.upgrade.util.StringUtils;
import com.common.upgrade.util.VersionUtils;
import com.common.upgrade.report.ReportColumns;
import com.common.upgrade.report.ReportDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//数据追报管理类
public class ReportDataManager extends ReportCallback<JSONObject> {
    private static final String LOG_TAG = "ReportDataManager";
    private static final String UPGRADE_APK_URL = "https://update-server.example/";
    private static final String UPLOAD_REPORT_TIMER_TASK_URL = "uploadapk/jwt/apkstatistics";
    /**
     * 3 × 86,400,000 ms, that is three days; ONE_DAY_MILLIS below is 24 × 60 × 60 × 1000.
     */
    private static final long THREE_DAYS_MILLIS = 259200000L;
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * The database is opened once here, and every add, read and delete below goes through this
     * single instance.
     */
    public ReportDataManager(final Context context) {
        this.context = context;
        this.database = new ReportDatabase(context);
    }

    private Context context;
    private ReportDatabase database;
    /**
     * True from just before a batch is handed to the uploader until onResponse or onError runs;
     * reportData sends nothing while it is set.
     */
    private boolean uploading;

    /**
     * Reads columns 1 to 6 by position, so the column order of the report table must match these
     * indexes. Column 0 is skipped, and column 7, the type, is read by reportData instead. A
     * JSONException is only printed, and the partly filled object is still returned.
     */
    private JSONObject cursorToJson(Cursor cursor){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ReportColumns.KEY, cursor.getString(1));
            jsonObject.put(ReportColumns.ORIGIN_VERSION, cursor.getString(2));
            jsonObject.put(ReportColumns.VERSION, cursor.getString(3));
            jsonObject.put(ReportColumns.STATE, cursor.getString(4));
            String searchKey = cursor.getString(5);
            // A non-empty search key is byte-encoded from its default-charset bytes; an empty one
            // is put unchanged.
            jsonObject.put("searchKey", !StringUtils.isEmpty(searchKey) ?
                    ByteEncoder.encode(searchKey.getBytes()) : searchKey);
            jsonObject.put(ReportColumns.TIMESTAMP, cursor.getString(6));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Groups every stored row by the type in column 7: "1" is query, "2" download and "3" install.
     * Rows with any other type are left out of the upload. With no rows, or while an upload is in
     * flight, the cursor is closed and nothing is sent. Calls run one at a time, so two uploads
     * cannot both find the flag clear.
     */
    private synchronized void reportData() {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0 && !uploading) {

            Logger.getInstance().debug(LOG_TAG, "ReportDataManager uploadingReportData cursor count==" + cursor.getCount());

            JSONObject collection = new JSONObject();
            JSONArray query = new JSONArray();
            JSONArray download = new JSONArray();
            JSONArray install = new JSONArray();
            while (cursor.moveToNext()){

                String type =cursor.getString(7);

                if(type.equals("1")){
                    query.put(cursorToJson(cursor));
                }else if(type.equals("2")){
                    download.put(cursorToJson(cursor));
                } else if (type.equals("3")) {
                    install.put(cursorToJson(cursor));
                }
            }
            // Here the cursor is closed after the loop has consumed it; the else branch below
            // closes it when nothing is sent.
            if(cursor != null){
                cursor.close();
            }

            try {
                String uuidOrg = DeviceUtils.getUuid(context);
                String uuid = URLEncoder.encode(uuidOrg, "UTF-8");

                collection.put("os_version", Build.VERSION.RELEASE);
                collection.put("brand", Build.BRAND);
                collection.put("product", Build.PRODUCT);
                collection.put("uuid", uuid);
                collection.put("source", "1");
                collection.put("query",query);
                collection.put("download",download);
                collection.put("install",install);

                // The flag is set before the call because ReportUploader.upload runs on this
                // thread and, on each path it handles, calls onResponse or onError before
                // returning, which clears the flag again.
                uploading = true;

                String data = collection.toString();
                // The sent body carries the URL-encoded uuid, while the signed string swaps every
                // occurrence back to the raw uuid, so the signature covers the unencoded value.
                String signatureParams = data.replace(uuid, uuidOrg);

                ReportUploader.upload(context, data, signatureParams, this,
                        UPGRADE_APK_URL + UPLOAD_REPORT_TIMER_TASK_URL);

            } catch (JSONException e) {
                Logger.getInstance().error(LOG_TAG, "ReportDataManager reportingData JSONException ==" + e.toString());
                e.printStackTrace();
            } catch  (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every stored report row through the database and returns the result of
     * deleteAllReportData, or -1 without a database; onResponse calls it after a successful
     * upload.
     */
    public int getPendingCount() {
        int count1 = -1;
        if (database != null){
            count1 = database.deleteAllReportData();
        }
        return count1;
    }

    /**
     * Each add method passes its arguments straight to the database and returns its long result,
     * or -1 when there is no database.
     */
    public long addQueryReport(String uuid,String old_appversion,String new_appversion){

        if (database != null) {
            Logger.getInstance().debug(LOG_TAG, "ReportDataManager add one QueryReportData");
            return database.addQueryReportData(uuid,old_appversion,new_appversion);
        }
         return -1;
    }

    /**
     * uploadReportData passes 1 as time for an install it detects.
     */
    public long addInstallReport(String uuid,String old_appversion,String new_appversion,int time){

        if (database != null) {
            Logger.getInstance().debug(LOG_TAG, "ReportDataManager add install ReportData");
            return database.addInstallReportData(uuid,old_appversion,new_appversion,time);
        }

        return -1;
    }

    public long addDownloadReport(boolean flag,String uuid,String old_appversion,String new_appversion){

        if (database != null) {
            Logger.getInstance().debug(LOG_TAG, "ReportDataManager add download ReportData");
           return database.addDownloadReportData(flag,uuid,old_appversion,new_appversion);
        }

        return -1;
    }

    /**
     * The last upload time is left unchanged, so the time check in uploadReportData still passes
     * on the next call and the same rows are sent again.
     */
    @Override
    public void onError(Exception e) {
        uploading = false;
        Logger.getInstance().error(LOG_TAG, "ReportDataManager ReportCallback onError exception ==" + e.toString());
    }

    /**
     * uuid is only compared with the stored install key; it is not passed on to the upload.
     */
    public void uploadReportData(String uuid){
        Logger.getInstance().debug(LOG_TAG, "uploadingReportData");

        InstallInfo installInfo = DeviceUtils.getInstallInfo(context);

        // An install row is added only when all three stored fields are set, the key matches uuid
        // and the stored target version equals the version name the app now reports.
        if(!StringUtils.isEmpty(installInfo.getKey()) && !StringUtils.isEmpty(installInfo.getOriginVersion()) && !StringUtils.isEmpty(installInfo.getVersion()) && installInfo.getKey().equals(uuid) && installInfo.getVersion().equals(VersionUtils.getVersionName(context))){
            addInstallReport(installInfo.getKey(), installInfo.getOriginVersion(), installInfo.getVersion(), 1);
            // Overwriting the stored install info with empty strings makes the check above fail on
            // later calls, so one install is reported once.
            DeviceUtils.saveInstallInfo(context, "", "", "");
        }

        boolean netAavailable = UploadPrefs.isNetworkAvailable(context);
        boolean wifiAvailable = UploadPrefs.isWifiAvailable(context);
        long lastUploadTime = UploadPrefs.getLastUploadTime(context);
        long currentTime = System.currentTimeMillis();

        Logger.getInstance().debug(LOG_TAG, "ReportDataManager uploadingReportData lastUploadTime ==" + lastUploadTime);
        Logger.getInstance().debug(LOG_TAG, "ReportDataManager uploadingReportData currentTime ==" + currentTime);
        Logger.getInstance().debug(LOG_TAG, "netAavailable == " + netAavailable);
        Logger.getInstance().debug(LOG_TAG, "wifiAvailable == " + wifiAvailable);

        // && binds tighter than ||, so an upload starts in three cases: never uploaded and on
        // Wi-Fi; three days or more passed on any network; or one day or more passed on Wi-Fi.
        // With lastUploadTime 0 the gap equals the whole current time, far above three days, so
        // any network suffices. Math.abs also counts a stored time later than now as a gap.
        // Example: a last upload 30 hours ago starts nothing on mobile data only, but does on
        // Wi-Fi.
        if (lastUploadTime == 0 && wifiAvailable || Math.abs(currentTime - lastUploadTime) >= THREE_DAYS_MILLIS && netAavailable || Math.abs(currentTime -lastUploadTime)>= ONE_DAY_MILLIS && wifiAvailable){

            // The database read and the network request run off the caller's thread; because
            // reportData is synchronized, overlapping threads run it one after another.
            new Thread(){
                @Override
                public void run() {
                    Logger.getInstance().debug(LOG_TAG, "ReportDataManager uploadingReportData reportingData ");
                    reportData();
            }
            }.start();

        }
    }

    /**
     * Any response that parsed as JSON counts as success; its content is not checked before the
     * time is recorded and all stored rows are deleted.
     */
    @Override
    public void onResponse(JSONObject response) {

        Logger.getInstance().debug(LOG_TAG, "ReportDataManager ReportCallback onResponse is: " + response.toString());

        uploading = false;

        UploadPrefs.setLastUploadTime(context,System.currentTimeMillis());

        getPendingCount();
    }

    /**
     * The caller owns the returned cursor and must close it; the result is null when there is no
     * database.
     */
    public Cursor getCursor() {
        Cursor cursor = null;

        if (database != null){
            cursor = database.getAllReportData();
        }
        return cursor;
    }
}
