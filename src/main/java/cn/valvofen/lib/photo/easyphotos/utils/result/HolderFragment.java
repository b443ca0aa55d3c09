package cn.valvofen.lib.photo.easyphotos.utils.result;

import android.support.v4.app.Fragment;

/**
 * 无界面的 Fragment, 由 HolderFragmentHelper 以固定 tag 加入 Activity, 每个 FragmentManager 一个.
 */
public class HolderFragment extends Fragment {
}
