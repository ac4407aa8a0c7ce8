/*
 * Turns the fragment into the main TV remote screen. Each button sends a key code to ServiceApp as
 * a "cmd_key" intent with the code in "p_key", and the volume up and down buttons repeat every 500
 * ms while they are held. On creation it reads the current volume and mute state from the app's
 * preferences. After that, a CommandReceiver registered for "action_tv" broadcasts, from
 * onCreateView until onDestroyView, keeps the volume background and mute icons in step. A
 * global-layout listener scales paddings and button sizes down in proportion when the content area
 * is no taller than 465 dp, and two dialogs send the colour keys and numeric keys the same way.
 */
package com.elvitec.remotetvs.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.connectsdk.samsung.old.Command;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.service.ServiceApp;

/**
 * Needs ActivityMain as its host, because every key handler casts getActivity() to call haptic().
 * Needs AppTv as the application, for the preference and utility lookups. The volume touch
 * handlers also need FragmentMain as the parent fragment; any other parent makes those casts throw
 * ClassCastException.
 */
public class FragmentMainRemote extends Fragment {

    /**
     * Tags only the volume repeat logs; the layout-scaling log uses "DEBUG" instead.
     */
    private final String TAG = "FragmentMainRemote";

    /**
     * Kept as a field because updateVolumeUI swaps its background image to show the level, and the
     * layout listener resizes it. The two mute views below are fields so that CommandReceiver can
     * swap their images after onCreateView returns.
     */
    private RelativeLayout llVolume;
    private ImageView ivVolumeMute;
    private ImageView ivVolumeMuteIcon;

    /**
     * Last known volume level. updateVolumeUI compares it against thresholds from 0.02 up to 0.97,
     * so any value at or above 0.97 shows the full image and anything below 0.02 shows the empty
     * one.
     */
    private float vol;
    /**
     * Last known mute state, from preferences at creation and from "tv_mute" broadcasts later. It
     * picks the icon images, but updateVolumeUI ignores it and reads the mute flag from
     * preferences.
     */
    private boolean mute;
    /**
     * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL on either volume button. Both buttons
     * share it, so releasing either one stops whichever repeat chain is running, at its next tick.
     */
    private boolean press;

    private CommandReceiver commandReceiver;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the repeat runnables posted below run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The single pending repeat, shared by volume up and down. Replacing it always cancels the
     * previous one first, so at most one repeat chain is queued at a time.
     */
    private Runnable runnablePress;


    /**
     * Supplies an empty arguments bundle; the fragment takes no parameters and reads all its state
     * from AppTv preferences and broadcasts.
     */
    public static FragmentMainRemote newInstance() {
        Bundle args = new Bundle();
        FragmentMainRemote f = new FragmentMainRemote();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_main_tv_remote, container, false);

        final LinearLayout llContent = view.findViewById(R.id.MAIN_TV_REMOTE_CONTENT);

        final ImageView ivNumpad = view.findViewById(R.id.MAIN_TV_REMOTE_NUMPAD);
        final ImageView ivDot = view.findViewById(R.id.MAIN_TV_REMOTE_DOT);

        llVolume = view.findViewById(R.id.MAIN_TV_VOLUME_BACKGROUND);
        final ImageView ivVolumeUp = view.findViewById(R.id.MAIN_TV_VOLUME_UP);
        final ImageView ivVolumeDown = view.findViewById(R.id.MAIN_TV_VOLUME_DOWN);
        ivVolumeMute = view.findViewById(R.id.MAIN_TV_VOLUME_MUTE);
        ivVolumeMuteIcon = view.findViewById(R.id.MAIN_TV_VOLUME_MUTE_ICON);

        final FrameLayout ivNavigationCenter = view.findViewById(R.id.MAIN_TV_NAVIGATION_CENTER);
        final FrameLayout ivNavigationTop = view.findViewById(R.id.MAIN_TV_NAVIGATION_TOP);
        final FrameLayout ivNavigationBottom = view.findViewById(R.id.MAIN_TV_NAVIGATION_BOTTOM);
        final FrameLayout ivNavigationLeft = view.findViewById(R.id.MAIN_TV_NAVIGATION_LEFT);
        final FrameLayout ivNavigationRight = view.findViewById(R.id.MAIN_TV_NAVIGATION_RIGHT);

        final ImageView ivChUp = view.findViewById(R.id.MAIN_TV_CH_UP);
        final ImageView ivChDown = view.findViewById(R.id.MAIN_TV_CH_DOWN);

        final ImageView ivBack = view.findViewById(R.id.MAIN_TV_BACK);
        final ImageView ivHome = view.findViewById(R.id.MAIN_TV_HOME);

        final TextView tvExit = view.findViewById(R.id.MAIN_TV_EXIT);
        final TextView tvInfo = view.findViewById(R.id.MAIN_TV_INFO);


        // Listeners

        ivNumpad.setOnClickListener(v -> showDialogNumpad());

        ivDot.setOnClickListener(v -> showDialogDot());

        // A touch listener rather than a click listener is needed to see the press and the release
        // separately, for hold-to-repeat. press is set before downPlus runs because downPlus does
        // nothing while press is false. The parent ViewPager is locked for the length of the
        // press, so a finger that drifts sideways does not flip the page, and it is unlocked on up
        // or cancel.
        ivVolumeUp.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                press = true;
                ((FragmentMain) getParentFragment()).setViewpagerLock(true);
                downPlus();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ((FragmentMain) getParentFragment()).setViewpagerLock(false);
                press = false;
            }
            // Returning true consumes ACTION_DOWN, which is what lets this view receive the
            // matching ACTION_UP or ACTION_CANCEL that clears press.
            return true;
        });

        // Mirrors the volume-up handler but starts downMinus. It shares press with volume up, so
        // the two buttons cannot repeat independently of each other.
        ivVolumeDown.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                press = true;
                ((FragmentMain) getParentFragment()).setViewpagerLock(true);
                downMinus();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                ((FragmentMain) getParentFragment()).setViewpagerLock(false);
                press = false;
            }
            return true;
        });

        // Sends KEY_MUTE without changing any image itself. The icons only switch when a "tv_mute"
        // broadcast reaches CommandReceiver. The larger mute button and the small speaker icon
        // below do exactly the same thing.
        ivVolumeMute.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_MUTE);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });
        ivVolumeMuteIcon.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_MUTE);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });

        // Each navigation, channel, back, home, exit and info handler sends one key per click.
        // Each checks that the activity is attached and not finishing first, because getActivity()
        // returns null after the fragment detaches and the intent needs a context.
        ivNavigationCenter.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_ENTER);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });
        ivNavigationTop.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_UP);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });
        ivNavigationBottom.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_DOWN);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });
        ivNavigationLeft.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_LEFT);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });
        ivNavigationRight.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_RIGHT);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });

        ivChUp.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_CHUP);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });
        ivChDown.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_CHDOWN);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });

        ivBack.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_RETURN);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });
        ivHome.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_HOME);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });

        tvExit.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_EXIT);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });
        tvInfo.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent intent = new Intent(getActivity(), ServiceApp.class);
                intent.putExtra("cmd", "cmd_key");
                intent.putExtra("p_key", Command.KEY_INFO);
                ContextCompat.startForegroundService(getActivity(), intent);
                ((ActivityMain)getActivity()).haptic();
            }
        });


        // Init

        vol = ((AppTv) getActivity().getApplication()).getPreferences().getCurVolume();
        // Draws the initial level from the volume stored in preferences. Because updateVolumeUI
        // reads the mute flag from preferences too, a muted TV starts with the empty background
        // whatever the stored volume is.
        updateVolumeUI(vol);

        mute = ((AppTv) getActivity().getApplication()).getPreferences().getCurMute();
        // Unmuted shows the plain speaker icon and the normal mute button; muted shows the muted
        // speaker and the "on" mute button. The "tv_mute" case in CommandReceiver repeats this
        // mapping, and the two must stay in step.
        if (!mute) {
            ivVolumeMuteIcon.setImageResource(R.drawable.ic_main_tv_volume);
            ivVolumeMute.setImageResource(R.drawable.ic_main_tv_mute);
        } else {
            ivVolumeMuteIcon.setImageResource(R.mipmap.ic_main_tv_volume_mute);
            ivVolumeMute.setImageResource(R.drawable.ic_main_tv_mute_on);
        }


        // Cut layout
        llContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs on every layout pass until the listener removes itself. Layout callbacks can
            // arrive after the fragment has detached, hence the activity check first.
            public void onGlobalLayout() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        // 465 dp converted to pixels is the full design height. If the measured
                        // content is taller, nothing is scaled and the method returns without
                        // removing the listener, so later layout passes check again.
                        int maxHeight = (int) ((AppTv)getActivity().getApplication()).getUtils().dipToPixels(465);
                        int height = llContent.getMeasuredHeight();
                        if(height > maxHeight) {
                            return;
                        }

                        // The ratio of height to maxHeight is computed as a percentage, then
                        // turned back into a fraction and reduced by 0.05. Example at density 2:
                        // maxHeight is 930 px, so a height of 744 px gives 100/930*744 = 80, then
                        // 0.80 - 0.05 = 0.75.
                        float percent = (((float) 100 / maxHeight) * height);
                        percent = (percent / 100 - (float) 0.05);
                        Log.i("DEBUG", "!! cut !!! percent: " + percent);

                        // Scaling happens only when percent > 0.40, that is when the content is
                        // taller than 45% of maxHeight. Shorter content changes nothing and keeps
                        // the listener attached. Removing the listener as the first step makes the
                        // scaling run once rather than on every later layout pass.
                        if (percent > 0.40f) {
                                llContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                // paddingH (12 dp) and paddingV (32 dp) are base units; most sizes
                                // below are multiples of them times percent. Example at density 2
                                // with percent 0.75: paddingH is 24 px, so the square buttons
                                // become 24*4*0.75 = 72 px.
                                int paddingH = (int)((AppTv)getActivity().getApplication()).getUtils().dipToPixels(12);
                                int paddingV = (int)((AppTv)getActivity().getApplication()).getUtils().dipToPixels(32);

                                LinearLayout llRemoteTop = view.findViewById(R.id.MAIN_TV_REMOTE_TOP);
                                LinearLayout llRemoteBottom = view.findViewById(R.id.MAIN_TV_REMOTE_CONTENT_BOTTOM);
                                LinearLayout llRemoteBottom2 = view.findViewById(R.id.MAIN_TV_REMOTE_CONTENT_BOTTOM2);
                                // Spacing between the top row, the middle and the two bottom rows
                                // is one paddingH, scaled.
                                llRemoteTop.setPadding(0, 0, 0, (int) (paddingH * percent));
                                llRemoteBottom.setPadding(0, (int) (paddingH * percent), 0, 0);
                                llRemoteBottom2.setPadding(0, 0, 0, (int) (paddingH * percent));

                                // The numpad, dot, mute, back and home buttons are squares of 4 ×
                                // paddingH, 48 dp before scaling.
                                ivNumpad.getLayoutParams().width = (int) (paddingH * 4 * percent);
                                ivNumpad.getLayoutParams().height = (int) (paddingH * 4 * percent);
                                ivDot.getLayoutParams().width = (int) (paddingH * 4 * percent);
                                ivDot.getLayoutParams().height = (int) (paddingH * 4 * percent);
                                ivVolumeMute.getLayoutParams().width = (int) (paddingH * 4 * percent);
                                ivVolumeMute.getLayoutParams().height = (int) (paddingH * 4 * percent);
                                ivBack.getLayoutParams().width = (int) (paddingH * 4 * percent);
                                ivBack.getLayoutParams().height = (int) (paddingH * 4 * percent);
                                ivHome.getLayoutParams().width = (int) (paddingH * 4 * percent);
                                ivHome.getLayoutParams().height = (int) (paddingH * 4 * percent);

                                // Exit, Info and the empty footer cell share one size, 96 dp wide
                                // (8 × paddingH) and 32 dp tall before scaling, so the footer row
                                // keeps equal cells.
                                tvExit.getLayoutParams().width = (int) (paddingH * 8 * percent);
                                tvExit.getLayoutParams().height = (int) (paddingV * percent);
                                tvInfo.getLayoutParams().width = (int) (paddingH * 8 * percent);
                                tvInfo.getLayoutParams().height = (int) (paddingV * percent);

                                TextView tvEmpty = view.findViewById(R.id.MAIN_TV_FOOTER_EMPTY);
                                tvEmpty.getLayoutParams().width = (int) (paddingH * 8 * percent);
                                tvEmpty.getLayoutParams().height = (int) (paddingV * percent);

                                int padding;

                                // The volume and channel columns get the same scaled size, 62 dp
                                // wide by 313 dp tall, so the two sides of the remote match.
                                padding = (int) ((AppTv)getActivity().getApplication()).getUtils().dipToPixels(62);
                                int heightCh = (int) ((AppTv)getActivity().getApplication()).getUtils().dipToPixels(313);
                                llVolume.getLayoutParams().width = (int) (padding * percent);
                                llVolume.getLayoutParams().height = (int) (heightCh * percent);
                                RelativeLayout rlCh = view.findViewById(R.id.MAIN_TV_CH_LAYOUT);
                                rlCh.getLayoutParams().width = (int) (padding * percent);
                                rlCh.getLayoutParams().height = (int) (heightCh * percent);

                                // The navigation pad is a 194 dp square. The three offset frames
                                // in the top and bottom rows are given the same scaled width as
                                // the pad.
                                padding = (int) ((AppTv)getActivity().getApplication()).getUtils().dipToPixels(194);
                                RelativeLayout rlNavigation = view.findViewById(R.id.MAIN_TV_NAVIGATION);
                                rlNavigation.getLayoutParams().width = (int) (padding * percent);
                                rlNavigation.getLayoutParams().height = (int) (padding * percent);
                                FrameLayout flOffsetTop = view.findViewById(R.id.MAIN_TV_REMOTE_TOP_OFFSET);
                                FrameLayout flOffsetBottom = view.findViewById(R.id.MAIN_TV_REMOTE_BOTTOM_OFFSET);
                                FrameLayout flOffsetBottom2 = view.findViewById(R.id.MAIN_TV_REMOTE_BOTTOM_OFFSET2);
                                flOffsetTop.getLayoutParams().width = (int) (padding * percent);
                                flOffsetBottom.getLayoutParams().width = (int) (padding * percent);
                                flOffsetBottom2.getLayoutParams().width = (int) (padding * percent);

                                // The up and down arrows are 96 dp wide by 64 dp tall, the left
                                // and right arrows swap those dimensions, and the centre button is
                                // a 68 dp square, all scaled.
                                padding = (int) ((AppTv)getActivity().getApplication()).getUtils().dipToPixels(64);
                                int padding2 = (int) ((AppTv)getActivity().getApplication()).getUtils().dipToPixels(68);
                                ivNavigationTop.getLayoutParams().width = (int) (paddingH * 8 * percent);
                                ivNavigationTop.getLayoutParams().height = (int) (padding * percent);
                                ivNavigationBottom.getLayoutParams().width = (int) (paddingH * 8 * percent);
                                ivNavigationBottom.getLayoutParams().height = (int) (padding * percent);
                                ivNavigationLeft.getLayoutParams().width = (int) (padding * percent);
                                ivNavigationLeft.getLayoutParams().height = (int) (paddingH * 8 * percent);
                                ivNavigationRight.getLayoutParams().width = (int) (padding * percent);
                                ivNavigationRight.getLayoutParams().height = (int) (paddingH * 8 * percent);
                                ivNavigationCenter.getLayoutParams().width = (int) (padding2 * percent);
                                ivNavigationCenter.getLayoutParams().height = (int) (padding2 * percent);

                                // 7 dp gives two insets: paddingSmall, 7 dp scaled, for icon-style
                                // views, and paddingArrow, 21 dp scaled, for the channel arrows.
                                // The volume arrows below compute the same 21 dp value inline.
                                padding = (int) ((AppTv)getActivity().getApplication()).getUtils().dipToPixels(7);
                                int paddingSmall = (int) (padding * percent);
                                int paddingArrow = (int) (padding * 3 * percent);
                                // The volume arrows become squares whose side is the column width
                                // already assigned to llVolume above. This block must therefore
                                // stay after the column sizing, or it would copy the unscaled
                                // width.
                                ivVolumeUp.getLayoutParams().width = llVolume.getLayoutParams().width;
                                ivVolumeUp.getLayoutParams().height = llVolume.getLayoutParams().width;
                                ((RelativeLayout.LayoutParams)ivVolumeUp.getLayoutParams()).topMargin = (int) (paddingH * percent);
                                ivVolumeUp.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ivVolumeUp.setPadding((int) (padding * 3 * percent),(int) (padding * 3 * percent),(int) (padding * 3 * percent),(int) (padding * 3 * percent));
                                ivVolumeDown.getLayoutParams().width = llVolume.getLayoutParams().width;
                                ivVolumeDown.getLayoutParams().height = llVolume.getLayoutParams().width;
                                ((RelativeLayout.LayoutParams)ivVolumeDown.getLayoutParams()).bottomMargin = (int) (paddingH * percent);
                                ivVolumeDown.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ivVolumeDown.setPadding((int) (padding * 3 * percent),(int) (padding * 3 * percent),(int) (padding * 3 * percent),(int) (padding * 3 * percent));

                                // 38 dp is the base width shared by the mute icon and the channel
                                // label further down; the padding variable is not reassigned until
                                // the numpad block.
                                padding = (int) ((AppTv)getActivity().getApplication()).getUtils().dipToPixels(38);
                                ivVolumeMuteIcon.getLayoutParams().width = (int) (padding * percent);
                                ivVolumeMuteIcon.getLayoutParams().height = (int) (paddingH * 4 * percent);
                                ivVolumeMuteIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ivVolumeMuteIcon.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);

                                // The channel arrows are sized like the volume arrows, from the
                                // scaled column width, but are inset by paddingArrow.
                                ivChUp.getLayoutParams().width = llVolume.getLayoutParams().width;
                                ivChUp.getLayoutParams().height = llVolume.getLayoutParams().width;
                                ((RelativeLayout.LayoutParams)ivChUp.getLayoutParams()).topMargin = (int) (paddingH * percent);
                                ivChUp.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ivChUp.setPadding(paddingArrow, paddingArrow, paddingArrow, paddingArrow);
                                ivChDown.getLayoutParams().width = llVolume.getLayoutParams().width;
                                ivChDown.getLayoutParams().height = llVolume.getLayoutParams().width;
                                ((RelativeLayout.LayoutParams)ivChDown.getLayoutParams()).bottomMargin = (int) (paddingH * percent);
                                ivChDown.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ivChDown.setPadding(paddingArrow, paddingArrow, paddingArrow, paddingArrow);

                                // The channel label reuses the 38 dp width still held in padding,
                                // with the same height as the square buttons.
                                ImageView ivCh = view.findViewById(R.id.MAIN_TV_CH);
                                ivCh.getLayoutParams().width = (int) (padding * percent);
                                ivCh.getLayoutParams().height = (int) (paddingH * 4 * percent);
                                ivCh.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ivCh.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);

                                // The numpad icon gets 16 dp of scaled horizontal padding only;
                                // both it and the dot button get paddingSmall as start and end
                                // margins.
                                padding = (int) ((AppTv)getActivity().getApplication()).getUtils().dipToPixels(16);
                                ivNumpad.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ivNumpad.setPadding((int) (padding * percent),0,(int) (padding * percent),0);
                                ((ViewGroup.MarginLayoutParams)ivNumpad.getLayoutParams()).setMarginStart(paddingSmall);
                                ((ViewGroup.MarginLayoutParams)ivNumpad.getLayoutParams()).setMarginEnd(paddingSmall);

                                ivDot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                ivDot.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);
                                ((ViewGroup.MarginLayoutParams)ivDot.getLayoutParams()).setMarginStart(paddingSmall);
                                ((ViewGroup.MarginLayoutParams)ivDot.getLayoutParams()).setMarginEnd(paddingSmall);

                        }
                    } catch (Exception e) {
                        // Any exception, such as a missing view or a mismatched params type, is
                        // printed and the rest of the scaling is skipped. If it is thrown after
                        // the listener was removed, the scaling is not retried.
                        e.printStackTrace();
                    }
                }
            }
        });


        commandReceiver = new CommandReceiver();
        // Registered against the activity for "action_tv" as not exported, so other apps cannot
        // deliver to it. A new receiver is registered on every onCreateView, and onDestroyView
        // unregisters it, which keeps the two calls paired.
        ContextCompat.registerReceiver(getActivity(), commandReceiver, new IntentFilter("action_tv"), ContextCompat.RECEIVER_NOT_EXPORTED);

        return view;
    }

    /**
     * Unregisters against the same activity it was registered with, before super.onDestroyView.
     */
    @Override
    public void onDestroyView() {
        try {
            if(getActivity() != null) {
                // Any exception here, for example from a receiver that is not registered, is
                // swallowed so view teardown continues.
                getActivity().unregisterReceiver(commandReceiver);
            }
        } catch (Exception e) {}
        super.onDestroyView();
    }


    /**
     * Sends one KEY_VOLDOWN, then reposts itself for 500 ms later, for as long as press stays true
     * and the activity is alive. Example: holding for 1.2 s sends steps at 0, 500 and 1000 ms; the
     * run queued for 1500 ms finds press false and ends the chain without sending.
     */
    private void downMinus() {
        if(getActivity() != null && !getActivity().isFinishing() && press) {
            Log.i(TAG, "minus");
            Intent intent = new Intent(getActivity(), ServiceApp.class);
            intent.putExtra("cmd", "cmd_key");
            intent.putExtra("p_key", Command.KEY_VOLDOWN);
            ContextCompat.startForegroundService(getActivity(), intent);
            ((ActivityMain)getActivity()).haptic();

            // Cancelling the pending run before posting a new one stops two chains from stacking,
            // for instance after a quick release and re-press inside the 500 ms window.
            if (runnablePress != null) {
                handler.removeCallbacks(runnablePress);
            }
            runnablePress = () -> downMinus();
            handler.postDelayed(runnablePress, 500);
        }
    }

    /**
     * Same repeat mechanism as downMinus, sending KEY_VOLUP. It shares runnablePress, so starting
     * one direction cancels a pending tick of the other.
     */
    private void downPlus() {
        if(getActivity() != null && !getActivity().isFinishing() && press) {
            Log.i(TAG, "plus");
            Intent intent = new Intent(getActivity(), ServiceApp.class);
            intent.putExtra("cmd", "cmd_key");
            intent.putExtra("p_key", Command.KEY_VOLUP);
            ContextCompat.startForegroundService(getActivity(), intent);
            ((ActivityMain)getActivity()).haptic();

            if (runnablePress != null) {
                handler.removeCallbacks(runnablePress);
            }
            runnablePress = () -> downPlus();
            handler.postDelayed(runnablePress, 500);
        }
    }

    /**
     * Maps the volume onto 21 background images in 0.05 steps, 00 to 100. Each threshold sits 0.02
     * above a multiple of 0.05, so a value shows the nearest step. Example: 0.30 is below 0.32 and
     * gives background_30, while 0.33 fails 0.32, passes 0.37 and gives background_35.
     */
    private void updateVolumeUI(float volume) {
            if(getActivity() != null && !getActivity().isFinishing()) {

                // Reads the mute flag from preferences rather than the mute field, and shows the
                // empty background whenever that flag is set.
                if (!((AppTv) getActivity().getApplication()).getPreferences().getCurMute()) {
                    if (volume < 0.02) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_00);
                    } else if (volume < 0.07) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_05);
                    } else if (volume < 0.12) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_10);
                    } else if (volume < 0.17) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_15);
                    } else if (volume < 0.22) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_20);
                    } else if (volume < 0.27) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_25);
                    } else if (volume < 0.32) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_30);
                    } else if (volume < 0.37) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_35);
                    } else if (volume < 0.42) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_40);
                    } else if (volume < 0.47) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_45);
                    } else if (volume < 0.52) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_50);
                    } else if (volume < 0.57) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_55);
                    } else if (volume < 0.62) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_60);
                    } else if (volume < 0.67) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_65);
                    } else if (volume < 0.72) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_70);
                    } else if (volume < 0.77) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_75);
                    } else if (volume < 0.82) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_80);
                    } else if (volume < 0.87) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_85);
                    } else if (volume < 0.92) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_90);
                    } else if (volume < 0.97) {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_95);
                    } else {
                        llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_100);
                    }
                } else {
                    llVolume.setBackgroundResource(R.mipmap.ic_main_tv_volume_background_00);
                }
        }
    }

    /**
     * Shows the colour-key dialog. Each colour sends its key and closes the dialog; tapping
     * outside the inner panel or pressing back also closes it.
     */
    private void showDialogDot() {
        if(getActivity() != null && !getActivity().isFinishing()) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.dialog_main_dot, null);

            // Built with AppTheme and made cancelable, so the back button dismisses it.
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme).setCancelable(true).setView(view);

            final RelativeLayout rlDialogContent = view.findViewById(R.id.DIALOG_CONTENT);
            final LinearLayout llDialogContent = view.findViewById(R.id.DIALOG_LAYOUT);

            final ImageView ivBlue = view.findViewById(R.id.DIALOG_BLUE);
            final ImageView ivYellow = view.findViewById(R.id.DIALOG_YELLOW);
            final ImageView ivGreen = view.findViewById(R.id.DIALOG_GREEN);
            final ImageView ivRed = view.findViewById(R.id.DIALOG_RED);

            final AlertDialog dialog = dialogBuilder.create();
            // The title feature is requested before show(), because window features must be
            // requested before the content is installed.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background means only the inflated layout is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();

            // Listeners
            llDialogContent.setOnClickListener(v -> {
            });

            // The inner panel's empty click listener above consumes taps on the panel, so only
            // taps on the surrounding DIALOG_CONTENT area reach this dismiss.
            rlDialogContent.setOnClickListener(v -> dialog.dismiss());

            ivBlue.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_BLUE);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                    // Each colour press sends a single key and then closes the dialog.
                    dialog.dismiss();
                }
            });

            ivYellow.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_YELLOW);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                    dialog.dismiss();
                }
            });

            ivGreen.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_GREEN);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                    dialog.dismiss();
                }
            });

            ivRed.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_RED);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Shows the numeric keypad dialog. Unlike the colour keys, these keys do not dismiss it, so
     * several digits can be entered in a row. It closes through the close icon, a tap outside the
     * inner panel, or back.
     */
    private void showDialogNumpad() {
        if(getActivity() != null && !getActivity().isFinishing()) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.dialog_main_numpad, null);

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme).setCancelable(true).setView(view);

            final RelativeLayout rlDialogContent = view.findViewById(R.id.DIALOG_CONTENT);
            final LinearLayout llDialogContent = view.findViewById(R.id.DIALOG_LAYOUT);
            final ImageView ivClose = view.findViewById(R.id.DIALOG_CLOSE);

            final LinearLayout ll1 = view.findViewById(R.id.DIALOG_1);
            final LinearLayout ll2 = view.findViewById(R.id.DIALOG_2);
            final LinearLayout ll3 = view.findViewById(R.id.DIALOG_3);
            final LinearLayout ll4 = view.findViewById(R.id.DIALOG_4);
            final LinearLayout ll5 = view.findViewById(R.id.DIALOG_5);
            final LinearLayout ll6 = view.findViewById(R.id.DIALOG_6);
            final LinearLayout ll7 = view.findViewById(R.id.DIALOG_7);
            final LinearLayout ll8 = view.findViewById(R.id.DIALOG_8);
            final LinearLayout ll9 = view.findViewById(R.id.DIALOG_9);
            final LinearLayout llMinus = view.findViewById(R.id.DIALOG_MINUS);
            final LinearLayout ll0 = view.findViewById(R.id.DIALOG_0);
            final LinearLayout llPre = view.findViewById(R.id.DIALOG_PRE);

            final AlertDialog dialog = dialogBuilder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.show();

            // Listeners
            llDialogContent.setOnClickListener(v -> {
            });

            rlDialogContent.setOnClickListener(v -> dialog.dismiss());

            // Digits 1 to 9, minus and 0 each send their own key code and leave the dialog open.
            ll1.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_1);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            ll2.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_2);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            ll3.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_3);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            ll4.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_4);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            ll5.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_5);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            ll6.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_6);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            ll7.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_7);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            ll8.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_8);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            ll9.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_9);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            llMinus.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_MINUS);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            ll0.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_0);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });
            // Sends KEY_PRECH, following the same pattern as the digits.
            llPre.setOnClickListener(v -> {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), ServiceApp.class);
                    intent.putExtra("cmd", "cmd_key");
                    intent.putExtra("p_key", Command.KEY_PRECH);
                    ContextCompat.startForegroundService(getActivity(), intent);
                    ((ActivityMain) getActivity()).haptic();
                }
            });

            // Only this close icon, a tap outside the inner panel, or back ends the keypad dialog.
            ivClose.setOnClickListener(v -> dialog.dismiss());
        }
    }



    /**
     * A non-static inner class, so it writes the fragment's vol and mute fields and views
     * directly. A receiver registered without a scheduler handler gets onReceive on the main
     * thread, which makes touching the views here allowed.
     */
    public class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception, such as getActivity() returning null after detach, is swallowed so a
            // late broadcast never crashes the app.
            try {
                String command = intent.getStringExtra("command");
                // Broadcasts without a "command" extra are ignored, and unknown commands match no
                // case and change nothing.
                if(command == null) {
                    return;
                }

                switch (command) {
                    case "tv_vol": {
                        // A missing "p_vol" extra defaults to 0, which shows the empty background.
                        vol = intent.getFloatExtra("p_vol", 0f);
                        updateVolumeUI(vol);
                    }
                    break;

                    case "tv_mute": {
                        // A missing "p_mute" extra counts as unmuted and restores the normal
                        // icons.
                        mute = intent.getBooleanExtra("p_mute", false);
                        if (!mute) {
                            ivVolumeMuteIcon.setImageResource(R.drawable.ic_main_tv_volume);
                            ivVolumeMute.setImageResource(R.drawable.ic_main_tv_mute);
                        } else {
                            ivVolumeMuteIcon.setImageResource(R.mipmap.ic_main_tv_volume_mute);
                            ivVolumeMute.setImageResource(R.drawable.ic_main_tv_mute_on);
                        }
                        // Redraws the level from the volume stored in preferences rather than from
                        // the vol field. updateVolumeUI then applies the mute flag stored in
                        // preferences, not the p_mute value just received.
                        updateVolumeUI(((AppTv) getActivity().getApplication()).getPreferences().getCurVolume());
                    }
                    break;
                }
            } catch (Exception e) {}
        }
    }
}
