/*
 * Reads entries from the contacts provider's phone table and returns name and number pairs ordered
 * by sort_key. One method returns every entry except those named like the app. The other two
 * filter with a SQL LIKE on the name or on the number. Each method opens a cursor, copies rows
 * into a new list with spaces removed from numbers, closes the cursor in finally, and logs the
 * elapsed milliseconds and the count. Any exception is printed, and the rows read so far are
 * returned.
 */
package cn.valvofen.lib.contacts.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.contacts.R;
import cn.valvofen.lib.contacts.model.ContactsData;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人信息查询
 */

public class ContactsReader {

    /**
     * Only name and number are fetched. The phone table has one row per number, so a contact with
     * two numbers yields two entries.
     */
    private static final String[] projection = new String[]
            {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };


    /**
     * 从通讯录获取联系人全部列表信息
     *
     * @return List<ContactsData>
     */
    public static List<ContactsData> queryAllContacts(Context context) {
        List<ContactsData> contactList = new ArrayList<>();
        Cursor cursor = null;
        long beginTime = System.currentTimeMillis();
        String appName = DevicesUtils.getAppName(context);
        // Falls back to the library's app_name string when the device lookup returns an empty
        // name, so the self-named contact filter below has a name to compare against.
        if (StringUtils.isEmpty(appName)) {
            appName = context.getString(R.string.app_name);
        }
        ContentResolver cr = context.getContentResolver();
        try {

            // 按照sort_key升序查詢
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // Uri
                    projection, // Which columns to return
                    null, // WHERE clause; which rows to return(all rows)
                    null, // WHERE clause selection arguments(none)
                    "sort_key"); // sort order
            if (cursor != null) {

                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(phoneIndex);
                    String name = cursor.getString(nameIndex);
                    // Rows with an empty name or number are skipped. The second check, after
                    // spaces are removed, also drops a number made only of spaces, since "  "
                    // becomes "".
                    if (StringUtils.isNotEmpty(phoneNumber) && StringUtils.isNotEmpty(name)) {
                        phoneNumber = phoneNumber.replace(" ", "");
                        if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(phoneNumber)) {
                            // 排除与应用同名的联系人
                            if (!name.equals(appName)) {
                                contactList.add(new ContactsData(name, phoneNumber));
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // A failed query or read is not rethrown; the caller gets whatever was added before
            // the failure, possibly an empty list.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            //获取所有联系人耗时
            Logger.info(LogModule.CONTACTS, "获取所有联系人耗时: [%s], 共计: [%s]", System.currentTimeMillis() - beginTime, contactList.size());
        }

        return contactList;
    }

    /**
     * 根据联系人名称,检索联系人
     *
     * @param name 联系人名称关键字
     * @return List<ContactsData>
     */
    public static List<ContactsData> queryContactsByName(Context context, String name) {
        List<ContactsData> contactList = new ArrayList<>();
        Cursor cursor = null;
        long beginTime = System.currentTimeMillis();
        ContentResolver cr = context.getContentResolver();
        try {
            // 按照sort_key升序查詢
            String[] args = new String[]{"%" + name + "%"};

            // The keyword is bound as an argument and wrapped in % for a contains match. A % or _
            // inside it still acts as a LIKE wildcard, and a null keyword becomes the pattern
            // %null% through string concatenation.
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // Uri
                    projection, // Which columns to return
                    "display_name like ? ", // WHERE clause; rows whose name contains the keyword
                    args, // WHERE clause selection arguments
                    "sort_key"); // sort order
            if (cursor != null) {

                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(phoneIndex);
                    String nameStr = cursor.getString(nameIndex);
                    // Entries without a number are skipped, but a null or empty name is kept, and
                    // no app-name filter applies here.
                    if (phoneNumber == null) {
                        continue;
                    }
                    contactList.add(new ContactsData(nameStr, phoneNumber.replace(" ", "")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            //根据名称查询获取联系人耗时
            Logger.info(LogModule.CONTACTS,
                    "通过姓名获取联系人耗时: [%s], 共计: [%s]",
                    System.currentTimeMillis() - beginTime, contactList.size());
        }

        return contactList;
    }

    /**
     * 根据手机号,检索联系人
     *
     * @param phone 联系人手机号关键字
     * @return List<ContactsData>
     */
    public static List<ContactsData> queryContactsByPhone(Context context, String phone) {
        List<ContactsData> contactList = new ArrayList<>();
        Cursor cursor = null;
        long beginTime = System.currentTimeMillis();
        ContentResolver cr = context.getContentResolver();
        try {
            // 按照sort_key升序查詢
            String[] args = new String[]{"%" + phone + "%"};

            // data1 is the column behind Phone.NUMBER and is matched against the number as stored.
            // Spaces are removed only after reading, so the keyword 0013 matches a stored "138
            // 0013 8000" but 380013 does not.
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // Uri
                    projection, // Which columns to return
                    "data1 like ? ", // WHERE clause; rows whose number contains the keyword
                    args, // WHERE clause selection arguments
                    "sort_key"); // sort order
            if (cursor != null) {

                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (cursor.moveToNext()) {
                    String phoneStr = cursor.getString(phoneIndex);
                    String name = cursor.getString(nameIndex);
                    // The returned number is free of spaces; "138 0013 8000" becomes
                    // "13800138000".
                    contactList.add(new ContactsData(name, phoneStr.replace(" ", "")));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            //根据手机号查询获取联系人耗时
            Logger.info(LogModule.CONTACTS,
                    "通过手机号获取联系人耗时: [%s], 共计: [%s]",
                    System.currentTimeMillis() - beginTime, contactList.size());
        }

        return contactList;
    }


}
