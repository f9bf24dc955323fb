/*
 * Downloads an update APK into the app cache, checks that it is a newer build of this same app,
 * and hands it to the system package installer. downloadAndInstall rejects non-HTTPS URLs, then
 * runs the download and validation on a background thread, posting "apkDownloadProgress" events to
 * JavaScript as bytes arrive. Install requests always go back to the main thread. On Android O and
 * later without install permission, it opens the settings screen and resumes in
 * unknownSourcesResult, which reads the APK from pendingApk. The call resolves when the installer
 * screen is launched, not when installation finishes.
 */
package com.braveren.client;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Set only after validation passes, so the settings-screen callback can find the APK it should
     * install.
     */
    private File pendingApk;

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        final String url = call.getString("url", "");
        // The default of 0 means no minimum is enforced beyond the newer-than-installed check.
        final int requiredVersionCode = call.getInt("requiredVersionCode", 0);

        if (!url.startsWith("https://")) {
            call.reject("APK 下载地址必须使用 HTTPS");
            return;
        }

        // Network and file I/O run off the main thread, and every resolve or reject is posted back
        // to the main thread.
        execute(() -> {
            try {
                File apk = downloadApk(url);
                validateApk(apk, requiredVersionCode);
                pendingApk = apk;
                getBridge().executeOnMainThread(() -> requestInstall(call, apk));
            } catch (Exception e) {
                getBridge().executeOnMainThread(() -> call.reject(e.getMessage(), e));
            }
        });
    }

    private File downloadApk(String urlString) throws Exception {
        File directory = new File(getContext().getCacheDir(), "apk_updates");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("无法创建 APK 下载目录");
        }

        File apk = new File(directory, "app-update.apk");
        // The download goes into a ".part" file and is renamed only after it completes. A failed
        // or interrupted download therefore never replaces the last good "app-update.apk".
        File part = new File(directory, "app-update.apk.part");
        if (part.exists() && !part.delete()) {
            throw new IllegalStateException("无法清理旧的 APK 临时文件");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.connect();

        int statusCode = connection.getResponseCode();
        if (statusCode < 200 || statusCode >= 300) {
            connection.disconnect();
            throw new IllegalStateException("APK 下载失败，HTTP " + statusCode);
        }

        // This is -1 when the server sends no length. Percent then stays 0 until the final event.
        long totalBytes = connection.getContentLengthLong();
        long downloadedBytes = 0L;
        int lastPercent = -1;

        try (
            InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(part)
        ) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                downloadedBytes += read;

                // Integer math truncates the value, so 16384 of 1,000,000 bytes gives 1. Events
                // fire only when the percent changes, which caps a known-length download at about
                // 101 events.
                int percent = totalBytes > 0
                    ? (int) Math.min(100, downloadedBytes * 100 / totalBytes)
                    : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    emitProgress(downloadedBytes, totalBytes, percent);
                }
            }
            // Flushes the bytes to storage before the rename, so the renamed file is complete on
            // disk.
            output.getFD().sync();
        } finally {
            connection.disconnect();
        }

        if (downloadedBytes <= 0) {
            throw new IllegalStateException("下载的 APK 文件为空");
        }
        if (apk.exists() && !apk.delete()) {
            throw new IllegalStateException("无法替换旧的 APK 文件");
        }
        if (!part.renameTo(apk)) {
            throw new IllegalStateException("无法保存 APK 文件");
        }

        // The final event always reports 100. When the length was unknown, it reports the byte
        // count actually received as the total.
        emitProgress(downloadedBytes, totalBytes > 0 ? totalBytes : downloadedBytes, 100);
        return apk;
    }

    private void emitProgress(long downloadedBytes, long totalBytes, int percent) {
        JSObject data = new JSObject();
        data.put("downloadedBytes", downloadedBytes);
        data.put("totalBytes", totalBytes);
        data.put("percent", percent);
        getBridge().executeOnMainThread(() -> notifyListeners("apkDownloadProgress", data));
    }

    private void validateApk(File apk, int requiredVersionCode) throws Exception {
        PackageManager packageManager = getContext().getPackageManager();
        // Parses the archive's manifest without installing it. Null means the file is not a
        // readable APK.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (packageInfo == null || !getContext().getPackageName().equals(packageInfo.packageName)) {
            throw new IllegalStateException("下载的 APK 不是当前应用安装包");
        }

        long apkVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
        PackageInfo installedPackage = packageManager.getPackageInfo(getContext().getPackageName(), 0);
        long installedVersionCode = PackageInfoCompat.getLongVersionCode(installedPackage);
        // Two checks run in order. For example, with a required code of 12, an APK at 11 fails
        // here. An APK at 12 with 12 already installed fails the next check.
        if (apkVersionCode < requiredVersionCode) {
            throw new IllegalStateException("服务器 APK 版本低于强更要求，请联系管理员更新安装包");
        }
        if (apkVersionCode <= installedVersionCode) {
            throw new IllegalStateException("服务器 APK 不是更新版本，请联系管理员更新安装包");
        }
    }

    private void requestInstall(PluginCall call, File apk) {
        // Before Android O there is no per-app "unknown sources" permission, so the installer
        // opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent settingsIntent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())
            );
            // The string must match the name of the @ActivityCallback method below.
            startActivityForResult(call, settingsIntent, "unknownSourcesResult");
            return;
        }

        openInstaller(call, apk);
    }

    @ActivityCallback
    private void unknownSourcesResult(PluginCall call, ActivityResult result) {
        // Nothing can be answered when no call is handed back.
        if (call == null) {
            return;
        }
        // Rechecks the permission, since the user may return from settings without granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            call.reject("请允许安装未知应用后重试");
            return;
        }
        if (pendingApk == null || !pendingApk.exists()) {
            call.reject("APK 文件已失效，请重新下载");
            return;
        }
        openInstaller(call, pendingApk);
    }

    private void openInstaller(PluginCall call, File apk) {
        // The authority must match the FileProvider declared in the manifest.
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read this content URI.
        Uri apkUri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            apk
        );
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, APK_MIME_TYPE);
        installIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
        );

        JSObject data = new JSObject();
        data.put("installerOpened", true);
        // Resolves before the installer starts, so JavaScript learns only that the installer was
        // opened.
        call.resolve(data);

        getContext().startActivity(installIntent);
    }
}
