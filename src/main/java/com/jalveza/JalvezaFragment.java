/*
 * Base fragment that asks each subclass to inflate its header buttons into the activity's shared
 * actionBoutonContainer. It does this once when the activity is created and again each time the
 * fragment is shown after being hidden. It also swaps in a no-op transition animation while a
 * static flag is set, and gives empty drawer callbacks.
 */
package com.jalveza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.jalveza.utils.FragmentDrawerListener;
import com.jalveza.utils.FragmentUtils;

public abstract class JalvezaFragment extends Fragment implements FragmentDrawerListener {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// findViewById returns null when the activity layout has no such view, so subclasses can
		// receive a null container.
		ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.actionBoutonContainer);
		onCreateHeaderMenu(inflater, container);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only re-showing rebuilds the header; hiding leaves the container as it is.
		if(!hidden){
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.actionBoutonContainer);
			onCreateHeaderMenu(inflater, container);
		}
	}

	protected abstract void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container);
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if (FragmentUtils.sDisableFragmentAnimations) {
			// A zero-duration empty Animation makes the transition finish at once while
			// FragmentUtils.sDisableFragmentAnimations is set; otherwise the default is used.
			Animation noOpAnim = new Animation() {};
			noOpAnim.setDuration(0);
                    return noOpAnim;
			}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	/**
	 * Empty defaults let subclasses override only the drawer events they need, as Resorts does for
	 * onDrawerOpen.
	 */
	@Override 
	public void onDrawerOpen(){}
	
	@Override 
	public void onDrawerClose(){}
}
