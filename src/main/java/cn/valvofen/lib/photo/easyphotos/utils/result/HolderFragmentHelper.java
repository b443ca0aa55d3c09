/*
 * Finds or creates one invisible HolderFragment per FragmentManager, for an activity or for a
 * fragment's children. Both public entry points go through getOrCreate, which looks the holder up
 * by a fixed tag and adds a new one only when the lookup fails. Repeated calls on the same host
 * get back the same instance.
 */
package cn.valvofen.lib.photo.easyphotos.utils.result;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class HolderFragmentHelper {
    /**
     * The single tag used both to add and to find the holder, so each FragmentManager holds at
     * most one instance added here.
     */
    private static final String FRAGMENT_TAG = "cn.valvofen.lib.photo.easyphotos";

    private HolderFragmentHelper() {
    }

    public static HolderFragment getFromActivity(FragmentActivity activity) {
        return new HolderFragmentHelper().getOrCreate(activity.getSupportFragmentManager());
    }

    public static HolderFragment getFromFragment(Fragment fragment) {
        return new HolderFragmentHelper().getOrCreate(fragment.getChildFragmentManager());
    }

    private HolderFragment getOrCreate(FragmentManager manager) {
        HolderFragment holder = findHolder(manager);
        if (holder == null) {
            holder = new HolderFragment();
            // commitAllowingStateLoss lets the add go through even after the host has saved its
            // state, when a plain commit would throw.
            manager.beginTransaction().add(holder, FRAGMENT_TAG).commitAllowingStateLoss();
            // Runs the add at once, so the next findFragmentByTag on this manager sees the holder
            // instead of adding a second one.
            manager.executePendingTransactions();
        }
        return holder;
    }

    private HolderFragment findHolder(FragmentManager manager) {
        return (HolderFragment) manager.findFragmentByTag(FRAGMENT_TAG);
    }
}
