package cn.valvofen.lib.contacts.callback;

import cn.valvofen.lib.contacts.model.ContactsData;

import java.util.List;

/**
 * 通讯录联系人查询回调
 */
public interface ContactsCallback {

    /**
     * 查询所有联系人后回调
     *
     * @param contacts 联系人信息
     */
    void onContactsLoaded(List<ContactsData> contacts);


    /**
     * 搜索联系人后回调
     *
     * @param contacts 联系人信息
     */
    void onContactsSearched(List<ContactsData> contacts);
}
