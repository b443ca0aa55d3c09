/*
 * Loads or searches the device's phone contacts for a host activity and reports the list through a
 * ContactsCallback. Each public entry point first asks PermissionRequester for contacts access. On
 * grant it starts a task that queries ContactsReader with the application context; on denial it
 * calls the callback directly with an empty list. The load task can sort results by initial and
 * pinyin before delivery. Both tasks hold the callback only weakly, so a callback that nothing
 * else still references receives nothing.
 */
package cn.valvofen.lib.contacts;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import cn.talrolor.lib.permission.PermissionCallbackAdapter;
import cn.talrolor.lib.permission.PermissionRequester;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.task.BaseAsyncTask;
import cn.valvofen.lib.contacts.callback.ContactsCallback;
import cn.valvofen.lib.contacts.model.ContactsData;
import cn.valvofen.lib.contacts.reader.ContactsReader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 联系人加载
 */

public class ContactsLoader {


    /**
     * 加载所有联系人
     *
     * @param needSort  是否需要排序
     * @param unusedFlag 未使用
     * @param callback  回调
     */
    public static void loadContacts(final FragmentActivity activity,
                                    final boolean needSort,
                                    final boolean unusedFlag,
                                    final ContactsCallback callback) {

        // The answer arrives from the permission result, so callers must not expect a synchronous
        // reply. A denied request still calls onContactsLoaded, with a new empty, mutable list.
        PermissionRequester.requestContacts(activity, new PermissionCallbackAdapter() {
            @Override
            public void onResult(boolean result) {
                super.onResult(result);
                if (result) {
                    // The application context is passed instead of the activity so the running
                    // task does not keep the activity reachable after it finishes.
                    new LoadContactsTask(
                            activity.getApplicationContext(),
                            needSort,
                            unusedFlag,
                            callback).execute();
                } else {
                    callback.onContactsLoaded(new ArrayList<ContactsData>());
                }
            }
        });
    }


    /**
     * 按条件搜索出相关联系人
     *
     * @param keyword  姓名关键字
     * @param callback 回调
     */
    public static void searchContacts(final FragmentActivity activity,
                                      final String keyword,
                                      final ContactsCallback callback) {


        // Same permission gate as loadContacts, but a grant starts a name search, and a denial
        // answers through onContactsSearched with an empty list.
        PermissionRequester.requestContacts(activity, new PermissionCallbackAdapter() {
            @Override
            public void onResult(boolean result) {
                super.onResult(result);
                if (result) {
                    new SearchContactsTask(
                            activity.getApplicationContext(),
                            keyword,
                            callback).execute();
                } else {
                    callback.onContactsSearched(new ArrayList<ContactsData>());
                }
            }
        });
    }


    /**
     * 异步加载查询所有联系人
     */
    private static class LoadContactsTask extends BaseAsyncTask<Void, Void, List<ContactsData>> {
        private final Context context;
        private boolean sortResult;
        private boolean unusedFlag;
        /**
         * Held weakly: if the caller drops its callback before the query finishes, onPostExecute
         * finds null and only logs a warning.
         */
        private final WeakReference<ContactsCallback> callbackRef;

        public LoadContactsTask(Context context,
                                boolean sortResult,
                                boolean unusedFlag,
                                ContactsCallback callback) {
            this.context = context;
            this.sortResult = sortResult;
            this.unusedFlag = unusedFlag;
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        protected List<ContactsData> doInBackground(Void... params) {
            List<ContactsData> contactList = ContactsReader.queryAllContacts(context);
            // Order by initial: "@" first, "#" last, and all other contacts compared by pinyin
            // alone. Example: initials A (pinyin "an"), "#", "@", B (pinyin "bo") end as "@", A,
            // B, "#". Two "@" entries compare equal, so they keep their sort_key order from the
            // query, because Collections.sort is stable.
            if (this.sortResult) {
                // "@" 排在最前, "#" 排在最后, 其余按拼音排序
                Collections.sort(contactList, new Comparator<ContactsData>() {
                    @Override
                    public int compare(ContactsData o1, ContactsData o2) {
                        if (o1.getInitial().equals(o2.getInitial())
                                && (o1.getInitial().equals("@") || o1.getInitial().equals("#"))) {
                            return 0;
                        } else if (o1.getInitial().equals("@")
                                || o2.getInitial().equals("#")) {
                            return -1;
                        } else if (o1.getInitial().equals("#")
                                || o2.getInitial().equals("@")) {
                            return 1;
                        } else {
                            // Reached only when neither side's initial is "@" or "#". The initial
                            // letters play no part here, so two contacts with equal pinyin compare
                            // as 0 and keep their query order.
                            return o1.getPinyin().compareTo(o2.getPinyin());
                        }
                    }
                });
            }
            return contactList;
        }

        @Override
        protected void onPostExecute(List<ContactsData> datas) {
            super.onPostExecute(datas);
            ContactsCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onContactsLoaded(datas);
            } else {
                Logger.warn(LogModule.CONTACTS, "callback is null");
            }
        }
    }

    /**
     * 异步搜索联系人
     */
    private static class SearchContactsTask extends BaseAsyncTask<Void, Void, List<ContactsData>> {
        private final Context context;
        private final WeakReference<ContactsCallback> callbackRef;
        private final String keyword;

        public SearchContactsTask(Context context,
                                  String keyword,
                                  ContactsCallback callback) {
            this.context = context;
            this.keyword = keyword;
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        protected List<ContactsData> doInBackground(Void... params) {
            return ContactsReader.queryContactsByName(context, keyword);

        }

        @Override
        protected void onPostExecute(List<ContactsData> datas) {
            super.onPostExecute(datas);
            // Unlike the load task, a collected callback here is dropped without any log entry.
            ContactsCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onContactsSearched(datas);
            }
        }
    }


}
