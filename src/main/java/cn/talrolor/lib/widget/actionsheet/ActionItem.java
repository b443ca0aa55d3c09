/*
 * Immutable menu entry: the title is the shown text, and the id is the value ActionSheet passes to
 * onItemClick when the entry is tapped.
 */
package cn.talrolor.lib.widget.actionsheet;

/**
 * 底部菜单的一项, 点击时回传id
 */
public class ActionItem {
    private final int id;
    private final String title;

    public ActionItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
