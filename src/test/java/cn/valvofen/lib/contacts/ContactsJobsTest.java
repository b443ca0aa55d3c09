/*
 * Tests the "contacts" bridge of an H5 page against a contacts provider registered under the
 * ContactsContract authority. openPage fills that SQLite-backed provider with seven phone rows,
 * opens the page and takes the bridge from its WebView. Tests call queryAll or search, and
 * answer() polls the last evaluated script for the named callback and flattens its JSON list into
 * "initial name phone" entries. The READ_CONTACTS permission decides the path: when granted the
 * provider is read, and when denied the permission library's BridgeActivity is driven by hand and
 * the search answers empty.
 */
package cn.valvofen.lib.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.R;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.valvofen.lib.contacts.jsinterface.ContactJSInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts after the app's start (ContactsNode registered the "contacts" bridge and its script plugin): the page asks
 * through the bridge, the answer comes back as a script. The phone's contacts provider is a small SQLite one here.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DefaultWebViewActivity page;
    private ShadowWebView web;
    private ContactJSInterface contacts;

    /** The phone rows of the contacts provider (_id, display_name, data1 = number, sort_key). */
    public static class PhoneBook extends ContentProvider {
        /**
         * One in-memory database per provider instance; each test's setupContentProvider builds a
         * new one, so rows never carry over.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // One table keyed by _id, with data1 holding the number, as Phone.NUMBER maps to it.
            db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, sort_key TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri and grouping are ignored: any query through the authority reads the single
            // phone table with the caller's projection, selection and order.
            return db.query("phone", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // sort_key is only a copy of the display name, so pinyin initials and order in the
            // answers come from the bridge, not from the provider.
            values.put("sort_key", values.getAsString(Phone.DISPLAY_NAME));
            // Returns the given uri with the new row id appended, as a provider insert should.
            return ContentUris.withAppendedId(uri, db.insert("phone", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Goes through the app's ContentResolver with Phone.CONTENT_URI, which reaches PhoneBook
     * because of the authority registered in openPage.
     */
    private void put(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    @Before
    public void openPage() {
        // Registered under ContactsContract.AUTHORITY, so every Phone.CONTENT_URI call made by the
        // app lands in PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // The rows cover the cases the first test asserts: a number with spaces, a Latin name, a
        // name starting with digits, and an entry named like the app.
        for (String[] contact : new String[][]{{"张三", "138 0000 0001"}, {"李四", "13800000002"}, {"Zoe", "13800000003"},
                {"阿明", "13800000004"}, {"123客服", "95500"}, {"王五", "13800000005"},
                {app.getString(cn.valvofen.lib.contacts.R.string.app_name), "4000000000"}}) {
            put(contact[0], contact[1]);
        }
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/contacts/select"));
        // The launcher only records the start; the activity is built from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        page = Robolectric.buildActivity(DefaultWebViewActivity.class, intent).setup().get();
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(R.id.lib_webview_component_activity_fragment_container);
        android.webkit.WebView webView = (android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
        web = shadowOf(webView);
        contacts = (ContactJSInterface) web.getJavascriptInterface("contacts");
    }

    /** The script the page gets back: the callback's name and its contacts. */
    private String answer(String callback) throws Exception {
        // The prefix ends with "('", so the JSON starts right after it, and the last three
        // characters "');" are cut off. For "lib.contacts.onSearchCallback('[...]');" this leaves
        // "[...]".
        String prefix = "lib.contacts." + callback + "('";
        // Up to 1500 rounds of 10 ms, each running the main looper so posted callbacks reach the
        // WebView.
        for (int i = 0; i < 1500; i++, Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            String script = web.getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                JSONArray list = JSON.parseArray(script.substring(prefix.length(), script.length() - 3));
                List<String> rows = new ArrayList<>();
                for (int j = 0; j < list.size(); j++) {
                    rows.add(list.getJSONObject(j).getString("initial") + " " + list.getJSONObject(j).getString("name")
                            + " " + list.getJSONObject(j).getString("phone"));
                }
                // An empty list joins to "", which is what the denied search expects.
                return String.join(", ", rows);
            }
        }
        throw new AssertionError("no answer, last script: " + web.getLastEvaluatedJavascript());
    }

    @Test
    public void theBridgeReturnsTheProvidersContactsSortedByPinyinAndSearchedByName() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The bridge answers asynchronously; answer() does the waiting.
        contacts.queryAll();
        // numbers without spaces, the entry named like the app left out, "#" last
        assertEquals("A 阿明 13800000004, L 李四 13800000002, W 王五 13800000005, Z 张三 13800000001, Z Zoe 13800000003, "
                + "# 123客服 95500", answer("onQueryAllCallback"));

        contacts.search("张");
        // Only the name containing the character matches, and its number comes back without
        // spaces.
        assertEquals("Z 张三 13800000001", answer("onSearchCallback"));
    }

    @Test
    public void aDeniedSearchAnswersTheSearchCallbackEmpty() throws Exception {
        // With the permission denied, the bridge goes through the permission library instead of
        // reading the provider.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        contacts.search("张");
        Intent ask = null;
        // Waits for the page to start the permission library's BridgeActivity; Robolectric only
        // records that start.
        for (int i = 0; i < 1500 && ask == null; i++, Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            ask = shadowOf(page).getNextStartedActivity();
        }
        // The test builds the recorded BridgeActivity itself and answers its last permission
        // request as denied, as the system dialog would.
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("", answer("onSearchCallback"));
    }
}
