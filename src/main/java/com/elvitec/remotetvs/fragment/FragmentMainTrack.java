/*
 * Turns the TRACK_BAR area into a touchpad for a TV pointer. For premium users, a press locks the
 * parent's view pager and starts a self-rescheduling loop in move(), which runs every 50 ms while
 * the finger is down and sends the drag offsets to ServiceApp as "cmd_muse_move" commands. A
 * release without movement sends "cmd_muse_click" instead. The touch listener and the loop share
 * the anchor, offset and flag fields, all on the main thread, while non-premium users see a
 * blurred overlay leading to the purchase screen.
 */
package com.elvitec.remotetvs.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.service.ServiceApp;
import com.elvitec.remotetvs.utils.Utils;

public class FragmentMainTrack extends Fragment {
    /**
     * Anchor point from which the current offset is measured; it is reset to the finger position
     * after each send.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Offset of the latest move event from the anchor; it is zeroed after each send.
     */
    private float mMoveX;
    private float mMoveY;
    /**
     * Latest finger position; it becomes the new anchor once an offset has been sent.
     */
    private float mNDownX;
    private float mNDownY;
    /**
     * True from down until up or cancel. The move loop stops rescheduling itself once this is
     * false.
     */
    private boolean isPress;
    /**
     * Set once any move was sent during the current press, so releasing does not also count as a
     * click.
     */
    private boolean isMove;
    /**
     * The pending loop callback, kept so it can be removed before a new one is posted.
     */
    private Runnable runnableMove;

    private final Handler handler = new Handler();

    public static FragmentMainTrack newInstance() {
        Bundle args = new Bundle();
        FragmentMainTrack fragment = new FragmentMainTrack();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_tv_track, container, false);
        isPress = false;
        isMove = false;

        final RelativeLayout layer = view.findViewById(R.id.MAIN_TV_APP_RECYCLER_BLUR);
        final RelativeLayout app_pro = view.findViewById(R.id.MAIN_TV_APP_PREMIUM);
        final ImageView app_image = view.findViewById(R.id.MAIN_TV_APP_PREMIUM_IMAGE);
        final TextView app_buy = view.findViewById(R.id.MAIN_TV_APP_PREMIUM_BUY);
        // Read once per view creation, so a purchase made later only applies after this view is
        // created again.
        final boolean is_pro = ((AppTv) getActivity().getApplication()).getPreferences().getPremium();
        final FrameLayout touch = view.findViewById(R.id.TRACK_BAR);
        // Returns true for every event, so the fragment receives the whole gesture and nothing
        // reaches the views behind.
        touch.setOnTouchListener((v, event) -> {
            if ( ! is_pro ) {
                // For non-premium users, every touch event shows the overlay and screenshots the
                // layer again, blurring it with radius 20.
                app_pro.setVisibility(View.VISIBLE);
                Bitmap bmp = Utils.takeScreenShot(layer);
                Bitmap blurredBitmap = Utils.fastblur(bmp, 20);
                app_image.setImageBitmap(blurredBitmap);
            } else {
                switch ( event.getActionMasked() ) {

                    //---------------
                    // ACTION_DOWN
                    //---------------
                    case MotionEvent.ACTION_DOWN:
                        // Locks the parent pager so horizontal drags move the pointer instead of
                        // swiping pages. This assumes the parent fragment is a FragmentMain.
                        isPress = true;
                        ((FragmentMain) getParentFragment()).setViewpagerLock(true);
                        mDownX = event.getX();
                        mDownY = event.getY();
                        // The last drag's offset is not this press's.
                        mMoveX = 0;
                        mMoveY = 0;
                        // Starts the loop. Because the offsets were just zeroed, the first call
                        // sends nothing; it only schedules the next tick.
                        move();
                        break;

                    //---------------
                    // ACTION_MOVE
                    //---------------
                    case MotionEvent.ACTION_MOVE:
                        // Offset relative to the anchor: with the anchor at x 100 and the finger
                        // at 130, mMoveX is 30.
                        mMoveX = (event.getX() - mDownX);
                        mMoveY = (event.getY() - mDownY);
                        mNDownX = event.getX();
                        mNDownY = event.getY();
                        break;

                    //---------------
                    // ACTION_UP
                    //---------------
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isPress = false;
                        ((FragmentMain) getParentFragment()).setViewpagerLock(false);

                        // Counts as a tap only when nothing was sent and the last offset is under
                        // 10 px on both axes; for example, a 6 px wobble still clicks.
                        if ( !isMove && Math.abs(mMoveX) < 10 && Math.abs(mMoveY) < 10 ) {
                            if ( getActivity() != null && !getActivity().isFinishing() ) {
                                Intent service = new Intent(getActivity(), ServiceApp.class);
                                        service.putExtra("cmd", "cmd_muse_click");
                                ContextCompat.startForegroundService(getActivity(), service);
                            }
                        }

                        // Cleared so that the next press starts as a possible tap.
                        isMove = false;
                        break;

                    default:
                        break;
                }
            }

            return true;
        });

        //---------------
        // APP_PRO
        //---------------
        app_buy.setOnClickListener(v -> {
            // Gives haptic feedback, then opens the purchase screen with a back-stack entry.
            if ( getActivity() != null && !getActivity().isFinishing() ) {
                ((ActivityMain) getActivity()).haptic();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.MAIN_FRAME, FragmentMainSettingsPremium.newInstance(), "f_main_settings_premium")
                        .addToBackStack("f_main_settings_premium")
                        .commitAllowingStateLoss();
            }
        });

        // swallow clicks on the premium overlay
        app_pro.setOnClickListener(v -> { });

        return view;
    }

    //-------------
    // move
    //-------------
    private void move() {
        // If the activity is gone, nothing is reposted, so the loop ends.
        if ( getActivity() != null && !getActivity().isFinishing() ) {
            // After a release, the pending tick lands here and stops the loop.
            if ( ! isPress ) {
                return;
            }

            // Sends only when an offset exceeds 10 px on either axis. Offsets are scaled by 1.3
            // and truncated toward zero: 30 becomes 39, and -12 (-15.6) becomes -15.
            if ( Math.abs(mMoveX) > 10 || Math.abs(mMoveY) > 10 ) {
                Intent service = new Intent(getActivity(), ServiceApp.class);
                        service.putExtra("cmd", "cmd_muse_move");
                        service.putExtra("p_x", (int) (mMoveX * 1.3f));
                        service.putExtra("p_y", (int) (mMoveY * 1.3f));
                ContextCompat.startForegroundService(getActivity(), service);

                // Re-anchor at the last reported position so the next delta counts from there,
                // and a finger held still sends nothing more.
                mDownX = mNDownX;
                mDownY = mNDownY;
                mMoveX = 0;
                mMoveY = 0;

                isMove = true;
            }

            // Removes any pending tick, so a new press that calls move() while an old tick is
            // queued still leaves just one loop running.
            if ( runnableMove != null ) {
                handler.removeCallbacks(runnableMove);
            }

            runnableMove = this::move;
            // Ticks every 50 ms, which allows at most 20 move commands per second.
            handler.postDelayed(runnableMove, 50);
        }
    }
}
