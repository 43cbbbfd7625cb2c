package com.syvotec.linx.ui;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Common base of the MainActivity tab fragments (MessageThreadFragment, MoreFragment). It gives
 * them the Sherlock fragment calls (getSherlockActivity, the ABS options menu) and adds nothing of
 * its own.
 */
public class RootFragment extends SherlockFragment {

}
