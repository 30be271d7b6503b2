package com.jalroto.hx.ui.base;

import android.support.v4.app.Fragment;

/**
 * 基类Fragment -- 无UI视图
 */
public class BaseFrag extends Fragment {
}
