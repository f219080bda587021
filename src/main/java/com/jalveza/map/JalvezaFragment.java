/*
 * Base fragment that supplies empty drawer callbacks and requires subclasses to implement
 * onCreateHeaderMenu. It also lets the shared FragmentUtils flag switch off transition animations.
 */
package com.jalveza.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;

public abstract class JalvezaFragment extends Fragment implements FragmentDrawerListener {

    protected abstract void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // fragment re-displayed
            LayoutInflater.from(getActivity());
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // When the flag is set, an empty Animation with zero duration is returned, so the fragment
        // appears or leaves at once; otherwise the support library's default animation is used.
        if (FragmentUtils.sDisableFragmentAnimations) {
            Animation noOpAnim = new Animation() {};
            noOpAnim.setDuration(0);
            return noOpAnim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onDrawerOpen() { }

    @Override
    public void onDrawerClose() { }
}
