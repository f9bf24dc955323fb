/*
 * Runs MainActivity under Robolectric and drives the ApkInstaller plugin by posting bridge
 * messages, with downloads served by a local HTTPS server. serveApks runs once per class and sets
 * its TLS context as the default for HttpsURLConnection. Before each test, a fresh activity is
 * built. send posts a call, runUntil pumps the main looper while recording every script the bridge
 * evaluates, and answer parses the last downloadAndInstall reply. The tests cover plugin
 * registration, progress events, the unknown-app-sources settings round trip and each refusal
 * message.
 */
package com.braveren.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import com.getcapacitor.*;
import com.sun.net.httpserver.*;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.function.*;
import javax.net.ssl.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.*;

/** Starts the app and calls ApkInstaller as native-bridge.js does, over the JDK's TLS. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
    /**
     * URL prefix with the server's chosen port and a trailing slash, so tests append a file name
     * from target/apks.
     */
    private static String base;
    /**
     * Scripts evaluated in the WebView since the last send, in order; answer and the progress
     * check read from its end.
     */
    private final List<String> scripts = new ArrayList<>();
    private MainActivity activity;
    private ShadowWebView webView;

    @BeforeClass
    public static void serveApks() throws Exception {
        // The same PKCS12 store supplies both the server's key and the client's trust, so the
        // self-served certificate is accepted.
        KeyStore store = KeyStore.getInstance(new File("target/apks/keys.p12"), "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Port 0 lets the system pick a free port, which base reads back after start.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (File apk : new File("target/apks").listFiles()) {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            // Each file is read once and served under its own name with an exact Content-Length;
            // any other path gets the server's 404.
            server.createContext("/" + apk.getName(), exchange -> {
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // FileProvider's roots and Robolectric's parsed APKs outlive a test; a device reads them anew.
    private static <K> void forget(Class<?> owner, String field, Predicate<K> which) throws Exception {
        // The field is static, so get(null) reads it; removeIf on keySet drops the matching
        // entries from the map itself.
        Field cache = owner.getDeclaredField(field);
        cache.setAccessible(true);
        ((Map<K, ?>) cache.get(null)).keySet().removeIf(which);
    }

    @Before
    public void startApp() throws Exception {
        // Clears every cached FileProvider root so the new activity resolves its paths afresh.
        forget(FileProvider.class, "sCache", root -> true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    private void send(String method, String options) throws Exception {
        // Clearing here keeps replies from an earlier call from being read as this call's answer.
        scripts.clear();
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
            + method + "\",\"pluginId\":\"ApkInstaller\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    private void download(String url, int requiredVersionCode) throws Exception {
        // Every download writes to the same app-update.apk path, so its cached parse is dropped to
        // make the next inspection read the new file.
        forget(ApkAssetsCache.class, "cachedApkAssetsPtrs", (ApkAssetsCache.Key key) -> key.path().endsWith("app-update.apk"));
        send("downloadAndInstall", "{\"url\":\"" + url + "\",\"requiredVersionCode\":" + requiredVersionCode + "}");
    }

    // Runs the main looper task by task, keeping each script that the bridge sends into the WebView.
    private void runUntil(BooleanSupplier done) throws Exception {
        // The shadow keeps returning the same string until a new script is evaluated, so a
        // reference change marks each new script.
        String last = webView.getLastEvaluatedJavascript();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Up to 3000 steps; idle steps sleep 10 ms so background download work can post back to
        // the main looper.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
            if (webView.getLastEvaluatedJavascript() != last) {
                scripts.add(last = webView.getLastEvaluatedJavascript());
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private JSObject answer() throws Exception {
        // Waits until the newest script carries the downloadAndInstall callbackId; progress events
        // use the addListener callbackId and do not match.
        runUntil(() -> !scripts.isEmpty() && scripts.get(scripts.size() - 1).contains("\"callbackId\":\"downloadAndInstall\""));
        String script = scripts.get(scripts.size() - 1);
        // Takes the text after the first parenthesis and drops the final character, leaving the
        // JSON argument of the reply call.
        return new JSObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    private String refusal(String url, int requiredVersionCode) throws Exception {
        download(url, requiredVersionCode);
        return answer().getJSObject("error").getString("message");
    }

    private void assertInstallerOpened() throws Exception {
        assertTrue(answer().getJSObject("data").getBool("installerOpened"));
        // The installer must be a VIEW intent on the FileProvider content URI with the APK MIME
        // type and a read grant.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " content://com.braveren.client.fileprovider/apk_updates/app-update.apk "
            + "application/vnd.android.package-archive", install.getAction() + " " + install.getData() + " " + install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void startsWithApkInstallerRegistered() {
        assertNotNull(activity.getBridge().getPlugin("ApkInstaller"));
    }

    @Test
    public void downloadsWithProgressAndOpensInstaller() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        send("addListener", "{\"eventName\":\"apkDownloadProgress\"}");
        download(base + "com.braveren.client-2", 2);
        assertInstallerOpened();
        // Keeps only listener event scripts; the last progress event must report 100 percent.
        scripts.removeIf(script -> !script.contains("\"addListener\""));
        assertTrue(scripts.get(scripts.size() - 1).contains("\"percent\":100"));
    }

    @Test
    public void asksForUnknownAppSourcesFirst() throws Exception {
        // The first pass is denied and must fail with an error; the second is granted and must go
        // on to open the installer.
        for (boolean granted : new boolean[] {false, true}) {
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
            download(base + "com.braveren.client-2", 2);
            runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:com.braveren.client", settings.getDataString());
            // The permission is changed before the result is delivered, so the check made after
            // returning from settings sees the new value.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(granted);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            if (!granted) {
                assertEquals("请允许安装未知应用后重试", answer().getJSObject("error").getString("message"));
            }
        }
        assertInstallerOpened();
    }

    @Test
    public void refusesWhatIsNotAnUpdateOfThisApp() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The cases are a plain-HTTP URL, a missing file, another package, a version below
        // requiredVersionCode (2 against 3), and an APK that is not a newer version.
        assertEquals("APK 下载地址必须使用 HTTPS", refusal(base.replace("https:", "http:") + "com.braveren.client-2", 2));
        assertEquals("APK 下载失败，HTTP 404", refusal(base + "missing", 2));
        assertEquals("下载的 APK 不是当前应用安装包", refusal(base + "com.other-2", 2));
        assertEquals("服务器 APK 版本低于强更要求，请联系管理员更新安装包", refusal(base + "com.braveren.client-2", 3));
        assertEquals("服务器 APK 不是更新版本，请联系管理员更新安装包", refusal(base + "com.braveren.client-1", 1));
    }
}
