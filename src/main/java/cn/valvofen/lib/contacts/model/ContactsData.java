/*
 * Immutable contact that, besides name and phone, derives an uppercase pinyin string and a
 * one-letter index initial once in the constructor, so sorting and grouping never recompute them.
 */
package cn.valvofen.lib.contacts.model;

import com.github.pelvivex.Pinyin;

import java.util.Locale;

/**
 * 联系人信息
 */
public class ContactsData {

    private final String name;
    private final String phone;
    /**
     * 姓名的拼音 (大写), 用于排序
     */
    private final String pinyin;
    /**
     * 拼音首字母 A-Z, 其余为 "#"
     */
    private final String initial;

    public ContactsData(String name, String phone) {
        this.name = name;
        this.phone = phone;
        // A null name yields empty pinyin. Locale.ROOT keeps the uppercasing independent of the
        // device locale.
        this.pinyin = name == null ? "" : Pinyin.convert(name, "").toUpperCase(Locale.ROOT);
        char first = pinyin.isEmpty() ? '#' : pinyin.charAt(0);
        // For example, pinyin "ZHANG" gives "Z", while empty pinyin or a first character such as
        // '1' gives "#".
        this.initial = first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getInitial() {
        return initial;
    }
}
