/*
 * Runs a three-page first-start guide in a ViewPager. The first two pages only inflate layouts;
 * the last one starts the permission grant, turns Bluetooth on and then opens headset discovery
 * for a result. Page fragments come from a static cache in GuideFragment, which the adapter fills
 * and the page listener reads, so both see the same instances until release() clears the cache on
 * stop and destroy. Each page change highlights one of three indicator images and tells every
 * cached fragment whether it is now selected, which starts or stops the permission page's audio.
 * The discovery result either opens the main UI and finishes, or re-enables the permission page's
 * click area.
 */
package com.syrerel.syrerel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrerel.FlowHandler;
import com.syrerel.MyApplication;
import com.syrerel.activity.HeadsetDiscoveryActivity;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.grant.PermissionApplyHelper;
import com.syrerel.ui.view.MediaPlayerButton;
import com.syrerel.util.EnhanStatsEventUtils;

public class GuideActivity extends FragmentActivity {
    private static final String TAG = "GuideActivity";
    MyAdapter mAdapter;
    ViewPager mPager;
    Context mContext;

    /**
     * One indicator image per page; onPageSelected dims all three, then highlights the one for the
     * new position.
     */
    ImageView mFirstPagerIndicator,mSecondPagerIndicator,mThirdPagerIndicator;


    /**
     * Page count shared by the adapter, the fragment cache size and the selection loop;
     * getInstance has cases only for 0 to 2, so raising this alone makes the extra positions
     * throw.
     */
    static final int NUM_ITEMS = 3;
    /**
     * The permission fragment starts discovery through this activity, so the result arrives in
     * onActivityResult here rather than in the fragment.
     */
    private static final int REQUEST_BT_DISCOVERY = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        mContext = this;

        mFirstPagerIndicator = (ImageView)findViewById(R.id.goto_first);
        mSecondPagerIndicator = (ImageView)findViewById(R.id.goto_second);
        mThirdPagerIndicator = (ImageView)findViewById(R.id.goto_third);

        mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        MyOnPageChangeListener listener = new MyOnPageChangeListener();
        // The listener is an inner class that reads the indicator fields, so they are assigned
        // before it is attached.
        mPager.setOnPageChangeListener(listener);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AILog.i(TAG, "onActivityResult(), requestCode=" + requestCode + ", resultCode=" + resultCode);

        // On success the guide starts the activity named by the action_main_ui string with
        // extra_audio_tip_enabled set, then finishes so Back does not return to the guide.
        if(REQUEST_BT_DISCOVERY == requestCode && resultCode == Activity.RESULT_OK)
        {
            Intent intent = new Intent(getString(R.string.action_main_ui));
            intent.putExtra("extra_audio_tip_enabled", true);
            startActivity(intent);
            finish();
        }
        else if(REQUEST_BT_DISCOVERY == requestCode)
        {
            // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>".
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mPager.getId() + ":2");
            // Any other result for this request, such as a cancel, lets the user retry: resetGrant
            // clears the one-shot guard and re-enables the click area. The instanceof test is also
            // false when no fragment has that tag.
            if(fragment instanceof PermissionGuideFragment)
                ((PermissionGuideFragment)fragment).resetGrant();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the permission page's audio and empties the static fragment cache whenever the
        // guide leaves the screen; the repeat in onDestroy finds only null slots.
        GuideFragment.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GuideFragment.release();
    }

    static class MessageGuideFragment extends GuideFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Without a container there is no parent to inflate against, so no view is created.
            return (container == null ? null : inflater.inflate(R.layout.guide_msg, container, false));
        }
    }
    static class CallGuideFragment extends GuideFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return (container == null ? null : inflater.inflate(R.layout.guide_call, container, false));
        }
    }

    static class PermissionGuideFragment extends GuideFragment implements View.OnClickListener
    {
        private View mClickableView;
        private FragmentActivity mFragmentActivity;
        private MediaPlayerButton mMediaPlayerView;
        /**
         * Set by the first onFinish, so later onFinish calls start nothing more until resetGrant
         * clears it.
         */
        private boolean mIsFinish=false;
        /**
         * Makes the audio tip play only the first time this page is selected during this
         * fragment's life.
         */
        private boolean mHasSoundPlayed = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = null;
            // Views and the host activity are captured only when a container exists; otherwise the
            // fields stay null, which is why onPageSelectedChange and resetGrant check them.
            if(container != null)
            {
                view = inflater.inflate(R.layout.guide_permission, container, false);
                mClickableView = view.findViewById(R.id.clickableView);
                mClickableView.setOnClickListener(this);

                mMediaPlayerView = (MediaPlayerButton)view.findViewById(R.id.mediaPlayerView);

                mFragmentActivity = (FragmentActivity)getActivity();
            }

            return view;
        }

        @Override
        public void onClick(View v) {
            // The audio is stopped and the click area disabled before the grant flow starts, so
            // repeated taps cannot start it again while it runs.
            mMediaPlayerView.stopAudioEffect();
            mClickableView.setEnabled(false);

            // getDefaultAdapter returns null on devices without Bluetooth; the permission grant
            // still runs in that case.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter != null){
                bluetoothAdapter.enable();
            }
            PermissionApplyHelper.getInstance(MyApplication.getContext()).permissionGrant(MyApplication.getContext(), MyApplication.getApplication(),
                            new PermissionApplyHelper.GrantListener() {
                                @Override
                                public void onFinish(){
                                    AILog.i(TAG, "GrantListener.onFinish() ");
                                    if(!mIsFinish){
                                        mIsFinish = true;
                                        // Records that the grant step is done before moving on,
                                        // then logs a stats event for the grant action.
                                        PrefHelper.setIsFirstStartedPermissionGrantActivity(MyApplication.getContext(), false);
                                        goToBTDiscovery();
                                        EnhanStatsEventUtils.pageBehavor(MyApplication.getContext(), "auth_page", "grant", null);
                                    }
                                }
                            });
        }

        /**
         * SINGLE_TOP avoids stacking a second discovery screen if one is already on top; the
         * result comes back to GuideActivity under REQUEST_BT_DISCOVERY.
         */
        private void goToBTDiscovery(){
            Intent intent = new Intent(MyApplication.getContext(), HeadsetDiscoveryActivity.class);
            intent.putExtra("headset_guide_step", true);
            intent.putExtra("extra_audio_tip_enabled", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mFragmentActivity.startActivityForResult(intent, REQUEST_BT_DISCOVERY);
        }

        private void resetGrant(){
            mIsFinish = false;
            if(mClickableView != null)
                mClickableView.setEnabled(true);
        }

        private void startFSM(){
            Message msg = Message.obtain(MyApplication.getApplication().getFlowHandler(), FlowHandler.MSG_APP_STARTUP, Integer.valueOf(1));
            msg.sendToTarget();
        }

        /**
         * Called for every page on each selection and by release(). Being selected while the sound
         * has not yet played starts it; any other call stops it. Later selections therefore only
         * stop the sound, so it plays once.
         */
        @Override
        public void onPageSelectedChange(boolean hasSelected) {
            if(mMediaPlayerView != null){
                if(hasSelected && !mHasSoundPlayed){
                    mMediaPlayerView.playAudioEffect();
                    mHasSoundPlayed  = true;
                }
                else
                {
                    mMediaPlayerView.stopAudioEffect();
                }
            }
        }
    }

    public static class GuideFragment extends Fragment implements OnPageSelectedChangeListener
    {
        /**
         * Static cache with one slot per page, shared by every GuideActivity instance until
         * release() empties it.
         */
        private static GuideFragment[] mGuideFragments = new GuideFragment[NUM_ITEMS];
        /**
         * Creates the fragment for a position on first use and returns the cached one afterwards:
         * 0 is the call page, 1 the message page and 2 the permission page. Any other position
         * throws. After release(), the next call builds a fresh instance.
         */
        public static GuideFragment getInstance(int position)
        {
            switch (position){
                case 0:
                    if(mGuideFragments[0] == null)
                        mGuideFragments[0] = new CallGuideFragment();
                    break;
                case 1:
                    if(mGuideFragments[1] == null)
                        mGuideFragments[1] = new MessageGuideFragment();
                    break;
                case 2:
                    if(mGuideFragments[2] == null)
                        mGuideFragments[2] = new PermissionGuideFragment();
                    break;
                default:
                    throw new RuntimeException("Invalid Position: " + position);
            }
            return mGuideFragments[position];
        }

        @Override
        public void onPageSelectedChange(boolean hasSelected) {
        }

        /**
         * First tells each cached fragment it is deselected, which stops the permission page's
         * audio, then empties every slot.
         */
        public static void release(){
            for(int i = 0; i < NUM_ITEMS; i++)
            {
                if(mGuideFragments[i] != null){
                    mGuideFragments[i].onPageSelectedChange(false);
                }
                mGuideFragments[i] = null;
            }
        }
    }

    public static class MyAdapter extends FragmentPagerAdapter
    {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for an item only when its manager has no fragment for that
            // position; the instance handed over comes from the shared cache.
            AILog.i(TAG, "getItem("+position+")");
            return GuideFragment.getInstance(position);
        }
    }

    /**
     * Non-static, so it can reach the activity's indicator images.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int postion)
        {
            mFirstPagerIndicator.setImageResource(R.drawable.pager_indicator);
            mSecondPagerIndicator.setImageResource(R.drawable.pager_indicator);
            mThirdPagerIndicator.setImageResource(R.drawable.pager_indicator);

            // A position outside 0 to 2 leaves all three indicators dimmed.
            switch (postion)
            {
                case 0:
                    mFirstPagerIndicator.setImageResource(R.drawable.pager_indicator_highlight);
                    break;
                case 1:
                    mSecondPagerIndicator.setImageResource(R.drawable.pager_indicator_highlight);
                    break;
                case 2:
                    mThirdPagerIndicator.setImageResource(R.drawable.pager_indicator_highlight);
                    break;
            }

            // Every page is notified, not only the new one, so the page being left gets false and
            // stops its audio. For example, moving from page 2 to page 1 sends true to page 1 and
            // false to pages 0 and 2.
            for(int i = 0; i < NUM_ITEMS; i++)
            {
                GuideFragment.getInstance(i).onPageSelectedChange(i == postion);
            }

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * Implemented by GuideFragment and driven by the page listener and release().
     */
    public interface OnPageSelectedChangeListener
    {
        public void onPageSelectedChange(boolean hasSelected);
    }

}
