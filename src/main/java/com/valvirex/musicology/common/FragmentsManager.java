/*
 * Keeps one shared instance that swaps fragments into three containers of an activity layout
 * (content, menu, chat) and remembers the fragment last placed in each. Only the content container
 * uses animations and the back stack. goBack and clearBackStack pop that stack, and goBack
 * re-reads the content container so the remembered content fragment follows the pop.
 */
package com.valvirex.musicology.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.valvirex.musicology.R;
import com.valvirex.musicology.fragments.ChatFragment;
import com.valvirex.musicology.fragments.MenuFragment;

public class FragmentsManager {
	
	public static final int FT_NO_ANIMATION = -1;
	public static final int FT_CROSSFADE = 0;
	public static final int FT_SLIDE = 1;
	
	private static FragmentsManager instance;
	private Fragment contentFragment;
	private MenuFragment menuFragment;
	private ChatFragment chatFragment;

	/**
	 * Created on the first call and reused afterwards, so the remembered fragments outlive any
	 * single activity that passes through.
	 */
	public static FragmentsManager getInstance() {
		if(FragmentsManager.instance == null) {
			FragmentsManager.instance = new FragmentsManager();
		}
		return FragmentsManager.instance;
	}
	
	private FragmentsManager() {
	}
	
	public Fragment getContentFragment() {
		return this.contentFragment;
	}
	
	/**
	 * Shorthand for the four-argument version with the back stack on and the crossfade transition.
	 */
	public void setContentFragment(Activity activity, Fragment fragment) {
		this.setContentFragment(activity, fragment, true, FragmentsManager.FT_CROSSFADE);
	}
	
	/**
	 * Same crossfade and container as setContentFragment, but commitAllowingStateLoss does not
	 * throw when the activity has already saved its state; the change can then be lost when that
	 * state is restored.
	 */
	public void setContentFragmentAllowingStateLoss(Activity activity, Fragment fragment, boolean addToBackstack) {
		this.contentFragment = fragment;
		FragmentManager fragmentManager = activity.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.animator.fragment_fade_in, R.animator.fragment_fade_out, R.animator.fragment_fade_in, R.animator.fragment_fade_out);
		if(addToBackstack) ft.addToBackStack(null);
		ft.replace(R.id.content_frame, fragment);
		ft.commitAllowingStateLoss();	
	}
	
	public void setContentFragment(Activity activity, Fragment fragment, boolean addToBackstack, int transition) {
		this.contentFragment = fragment;
		FragmentManager fragmentManager = activity.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Values other than the three constants reach the default case and also get no animation.
		if(transition != FT_NO_ANIMATION) {
			switch (transition) {
				case FT_CROSSFADE:
					ft.setCustomAnimations(R.animator.fragment_fade_in, R.animator.fragment_fade_out, R.animator.fragment_fade_in, R.animator.fragment_fade_out);
					break;
					
				case FT_SLIDE:
					ft.setCustomAnimations(R.animator.fragment_slide_right_in, R.animator.fragment_slide_left_out, R.animator.fragment_slide_left_in, R.animator.fragment_slide_right_out);
					break;
	
				default:
					break;
			}
		}
		if(addToBackstack) ft.addToBackStack(null);
		ft.replace(R.id.content_frame, fragment);
		ft.commit();	
	}
	
	public MenuFragment getMenuFragment() {
		return this.menuFragment;
	}
	
	public void setMenuFragment(Activity activity, MenuFragment fragment) {
		this.menuFragment = fragment;
		FragmentManager fragmentManager = activity.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Menu and chat swaps replace their own container, skip the back stack and commit allowing
		// state loss, so popping the back stack never undoes them.
		ft.replace(R.id.menu_frame, fragment);
		ft.commitAllowingStateLoss();
	}
	
	public ChatFragment getChatFragment() {
		return this.chatFragment;
	}
	
	public void setChatFragment(Activity activity, ChatFragment fragment) {
		this.chatFragment = fragment;
		FragmentManager fragmentManager = activity.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.chat_frame, fragment);
		ft.commitAllowingStateLoss();
	}
	
	public int getBackStackEntryCount(Activity activity) {
		FragmentManager fragmentManager = activity.getFragmentManager();
		return fragmentManager.getBackStackEntryCount();
	}
	
	public void clearBackStack(Activity activity) {
		FragmentManager fragmentManager = activity.getFragmentManager();
		// Keeps only the bottom entry: popping inclusively from the entry at index 1 removes it
		// and everything above, so 4 entries become 1; with 0 or 1 entry nothing happens.
		if(fragmentManager.getBackStackEntryCount() > 1) {
			FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(1);
			fragmentManager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	public void goBack(Activity activity) {
		FragmentManager fragmentManager = activity.getFragmentManager();
		// The immediate pop finishes before the lookup, so findFragmentById sees the restored
		// fragment, or null if the container is left empty.
		fragmentManager.popBackStackImmediate();
		this.contentFragment = fragmentManager.findFragmentById(R.id.content_frame);
	}
}
