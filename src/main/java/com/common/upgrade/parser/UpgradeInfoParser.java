/*
 * Turns one JSON upgrade response into an UpgradeInfo. Plain fields are copied, and when present
 * the version name and the description are split into lists of region/value pairs. optString gives
 * an empty string for a missing key and optBoolean gives false for a missing isJumpGp, so only
 * malformed list data makes parsing throw JSONException.
 */
package com.common.upgrade.parser;

import android.text.TextUtils;

import com.common.upgrade.bean.LanguageDescriptionInfo;
import com.common.upgrade.bean.LanguageVersionInfo;
import com.common.upgrade.bean.UpgradeInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级版本信息解析
 */
public class UpgradeInfoParser extends BaseJsonParser {

	@Override
    protected UpgradeInfo parse(JSONObject jsonObject) throws JSONException {
        return parseUpgradeInfo(jsonObject);
    }

    protected UpgradeInfo parseUpgradeInfo(JSONObject jsonObject) throws JSONException {
        UpgradeInfo upgradeInfo = new UpgradeInfo();

        String url = jsonObject.optString("url");
        String version = jsonObject.optString("version");
        String result = jsonObject.optString("result");
        String versionName = jsonObject.optString("versionName");
            String mustUpdate = jsonObject.optString("mustUpdate");
            String md5 = jsonObject.optString("md5");
            String key = jsonObject.optString("key");
        String gpKey = jsonObject.optString("gpKey");
        boolean isJumpGp = jsonObject.optBoolean("isJumpGp");

        // The same versionName key is read again: it is kept whole as versionName below and is
        // also parsed per language when it holds a JSON array.
        String version_language = jsonObject.optString("versionName");
        JSONArray languageVersionArray = null;
        // A plain version name, such as 1.2.0, carries no list of names per language.
        if (!TextUtils.isEmpty(version_language) && version_language.trim().startsWith("[")) {
            // For example, [{"region":"en","value":"1.2.0"}] gives one LanguageVersionInfo; text
            // that starts with [ but is not a valid array throws JSONException out of parse.
            languageVersionArray = new JSONArray(version_language);
        }
        if (languageVersionArray != null && languageVersionArray.length() != 0) {
            List<LanguageVersionInfo> languagesVersionInfos = new ArrayList<LanguageVersionInfo>();
            for (int i = 0; i < languageVersionArray.length(); i++) {
                LanguageVersionInfo languageVersionInfo = new LanguageVersionInfo();
                // getJSONObject throws if an element is not an object, so one bad element fails
                // the whole parse.
                JSONObject languageVersionObject = languageVersionArray.getJSONObject(i);
                languageVersionInfo.setRegion(languageVersionObject.optString("region"));
                languageVersionInfo.setValue(languageVersionObject.optString("value"));
                languagesVersionInfos.add(languageVersionInfo);
            }
            upgradeInfo.setLanguagesVersionInfos(languagesVersionInfos);
        }

            String version_descrpition = jsonObject.optString("description");
            // Unlike versionName, any non-empty description is parsed as an array with no [ check,
            // so plain text here throws JSONException.
            JSONArray languageDescriptionArray = TextUtils.isEmpty(version_descrpition)
                    ? new JSONArray() : new JSONArray(version_descrpition);
            if (languageDescriptionArray.length() != 0) {
                List<LanguageDescriptionInfo> languageDescriptionInfos = new ArrayList<LanguageDescriptionInfo>();
                for (int i = 0; i < languageDescriptionArray.length(); i++) {
                    LanguageDescriptionInfo languageVersionInfo = new LanguageDescriptionInfo();
                    JSONObject languageVersionObject = languageDescriptionArray.getJSONObject(i);
                    languageVersionInfo.setRegion(languageVersionObject.optString("region"));
                    languageVersionInfo.setValue(languageVersionObject.optString("value"));
                    languageDescriptionInfos.add(languageVersionInfo);
                }
                // Set only when at least one entry exists; otherwise the list stays as UpgradeInfo
                // initialised it.
                upgradeInfo.setLanguagesDescriptionInfos(languageDescriptionInfos);
            }

        // Plain fields are set only after both list parses have succeeded, so a throw leaves no
        // partly filled result to the caller.
        upgradeInfo.setUrl(url);
        upgradeInfo.setVersion(version);
        upgradeInfo.setResult(result);
        upgradeInfo.setVersionName(versionName);
        upgradeInfo.setMustUpdate(mustUpdate);
        upgradeInfo.setMd5(md5);
        upgradeInfo.setKey(key);
        upgradeInfo.setGpKey(gpKey);
        upgradeInfo.setJumpGp(isJumpGp);
        return upgradeInfo;
    }
}
