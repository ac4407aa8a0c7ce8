/*
 * Shows a TV remote's volume and playback buttons and reflects the TV's current volume and mute
 * state. Each button sends an Intent to ServiceApp with "cmd" set to "cmd_key" and a "p_key" taken
 * from Command, starts it as a foreground service, then calls haptic() on the host ActivityMain.
 * Holding plus or minus repeats the key every 500 ms through the handler and locks the parent
 * FragmentMain's pager for the length of the touch. A receiver for "action_tv" broadcasts keeps
 * the volume text and mute icon current; it is registered in onCreateView and unregistered in
 * onDestroyView. After the first layout pass, the controls are scaled down when the content area
 * is shorter than 417dp.
 */
package com.elvitec.remotetvs.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.connectsdk.samsung.old.Command;
import com.elvitec.remotetvs.AppTv;
import com.elvitec.remotetvs.R;
import com.elvitec.remotetvs.activity.ActivityMain;
import com.elvitec.remotetvs.service.ServiceApp;

public class FragmentMainControl extends Fragment {

	private final String TAG = "FragmentMainControl";

	/**
	 * Created and registered with the activity in onCreateView; onDestroyView must unregister it
	 * from that same activity.
	 */
	private CommandReceiver  commandReceiver;
	private LinearLayout     llContent;
	private TextView         tvVolume;
	private ImageView        ivMute;
	private ImageView        ivPlus;
	private ImageView        ivMinus;
	private ImageView        ivMuteVolume;
	private ImageView        ivPrev;
	private ImageView        ivPlay;
	private ImageView        ivPause;
	private ImageView        ivStop;
	private ImageView        ivNext;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * the volume repeat runnables run on that thread.
	 */
	private Handler handler;

	/**
	 * Shared by plus and minus: true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. downPlus
	 * and downMinus check it before sending and rescheduling, so clearing it ends the repeat chain
	 * at the next tick.
	 */
	private boolean press;
	/**
	 * Last known mute state, first read from preferences and then updated by CommandReceiver; it
	 * only selects the mute icon.
	 */
	private boolean mute;

	/**
	 * The single pending repeat task, shared by plus and minus. Each tick cancels the previous
	 * task before posting a new one, so at most one repeat is queued.
	 */
	private Runnable runnablePress;

	public FragmentMainControl() {
		handler = new Handler();
	}

	/**
	 * Arguments are an empty Bundle; the fragment reads nothing from them.
	 */
	public static FragmentMainControl newInstance() {

		Bundle args = new Bundle();

		FragmentMainControl fragment = new FragmentMainControl();
		fragment.setArguments(args);
		return fragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The container supplies only layout parameters; with attachToRoot false, the fragment
		// framework attaches the view itself.
		View view = inflater.inflate(R.layout.fragment_main_tv_control, container, false);
		llContent = view.findViewById(R.id.MAIN_TV_CONTROL_CONTENT);

		tvVolume = view.findViewById(R.id.MAIN_TV_CONTROL_VOLUME);
		ivMute = view.findViewById(R.id.MAIN_TV_CONTROL_MUTE);
		ivPlus = view.findViewById(R.id.MAIN_TV_CONTROL_VOLUME_PLUS);
		ivMinus = view.findViewById(R.id.MAIN_TV_CONTROL_VOLUME_MINUS);
		ivMuteVolume = view.findViewById(R.id.MAIN_TV_CONTROL_VOLUME_MUTE);

		ivPrev = view.findViewById(R.id.MAIN_TV_CONTROL_PREVIOUS);
		ivPlay = view.findViewById(R.id.MAIN_TV_CONTROL_PLAY);
		ivPause = view.findViewById(R.id.MAIN_TV_CONTROL_PAUSE);
		ivStop = view.findViewById(R.id.MAIN_TV_CONTROL_STOP);
		ivNext = view.findViewById(R.id.MAIN_TV_CONTROL_NEXT);

		// The mute icon and the mute button below both send KEY_MUTE. The icon does not change on
		// click, only when the receiver reports "tv_mute".
		ivMute.setOnClickListener((v) -> {
			// The activity is null once the fragment is detached, and a finishing activity should
			// not start the service.
			if (getActivity() != null && !getActivity().isFinishing()) {
				Intent intent = new Intent(getActivity(), ServiceApp.class);
				intent.putExtra("cmd", "cmd_key");
				intent.putExtra("p_key", Command.KEY_MUTE);
				ContextCompat.startForegroundService(getActivity(), intent);
				((ActivityMain) FragmentMainControl.this.getActivity()).haptic();
			}
		});

		ivMuteVolume.setOnClickListener((v) -> {
			if (FragmentMainControl.this.getActivity() != null && !FragmentMainControl.this.getActivity().isFinishing()) {
				Intent intent = new Intent(FragmentMainControl.this.getActivity(), ServiceApp.class);
				intent.putExtra("cmd", "cmd_key");
				intent.putExtra("p_key", Command.KEY_MUTE);
				ContextCompat.startForegroundService(FragmentMainControl.this.getActivity(), intent);
				((ActivityMain) FragmentMainControl.this.getActivity()).haptic();
			}
		});

		// Returning true consumes every event in the gesture, so this listener also receives the
		// later ACTION_UP or ACTION_CANCEL. Example: DOWN at 0 ms sends VOLUP at 0, 500 and 1000
		// ms; UP at 1200 ms clears press, so the tick at 1500 ms sends nothing and posts nothing
		// further.
		ivPlus.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Set before downPlus so its press check passes on the first call. The pager lock
				// is released on ACTION_UP, or ACTION_CANCEL when the system takes the gesture.
				press = true;
				((FragmentMain) getParentFragment()).setViewpagerLock(true);
				downPlus();
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				press = false;
				((FragmentMain) getParentFragment()).setViewpagerLock(false);
			}
			return true;
		});

		// Mirrors plus with KEY_VOLDOWN. The lock and the press flag are cleared in the opposite
		// order, but both happen within the same event.
		ivMinus.setOnTouchListener((v, event) -> {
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

		// Previous and next send KEY_REWIND and KEY_FF rather than track-skip keys.
		ivPrev.setOnClickListener((v) -> {
			if (getActivity() != null && !getActivity().isFinishing()) {
				Intent intent = new Intent(getActivity(), ServiceApp.class);
				intent.putExtra("cmd", "cmd_key");
				intent.putExtra("p_key", Command.KEY_REWIND);
				ContextCompat.startForegroundService(getActivity(), intent);
				((ActivityMain) FragmentMainControl.this.getActivity()).haptic();
			}
		});

		ivPlay.setOnClickListener((v) -> {
			if (getActivity() != null && !getActivity().isFinishing()) {
				Intent intent = new Intent(getActivity(), ServiceApp.class);
				intent.putExtra("cmd", "cmd_key");
				intent.putExtra("p_key", Command.KEY_PLAY);
				ContextCompat.startForegroundService(getActivity(), intent);
				((ActivityMain) FragmentMainControl.this.getActivity()).haptic();
			}
		});

		ivPause.setOnClickListener((v) -> {
			if (getActivity() != null && !getActivity().isFinishing()) {
				Intent intent = new Intent(getActivity(), ServiceApp.class);
				intent.putExtra("cmd", "cmd_key");
				intent.putExtra("p_key", Command.KEY_PAUSE);
				ContextCompat.startForegroundService(getActivity(), intent);
				((ActivityMain) FragmentMainControl.this.getActivity()).haptic();
			}
		});

		ivStop.setOnClickListener((v) -> {
			if (getActivity() != null && !getActivity().isFinishing()) {
				Intent intent = new Intent(getActivity(), ServiceApp.class);
				intent.putExtra("cmd", "cmd_key");
				intent.putExtra("p_key", Command.KEY_STOP);
				ContextCompat.startForegroundService(getActivity(), intent);
				((ActivityMain) FragmentMainControl.this.getActivity()).haptic();
			}
		});

		ivNext.setOnClickListener((v) -> {
			if (getActivity() != null && !getActivity().isFinishing()) {
				Intent intent = new Intent(getActivity(), ServiceApp.class);
				intent.putExtra("cmd", "cmd_key");
				intent.putExtra("p_key", Command.KEY_FF);
				ContextCompat.startForegroundService(getActivity(), intent);
				((ActivityMain) FragmentMainControl.this.getActivity()).haptic();
			}
		});

		// Volume is stored as a fraction and shown as a truncated percent, so 0.37 shows "37".
		// Exactly 0.0 shows empty text here, while the receiver path shows "0".
		float vol = ((AppTv)getActivity().getApplication()).getPreferences().getCurVolume();
		tvVolume.setText((vol == 0.0f ? "" : String.valueOf((int)(vol * 100f))));

		mute = ((AppTv)getActivity().getApplication()).getPreferences().getCurMute();
		if (!mute) {
			ivMute.setImageResource(R.drawable.ic_main_tv_control_mute);
		} else {
			ivMute.setImageResource(R.drawable.ic_main_tv_mute_on);
		}

		commandReceiver = new CommandReceiver();
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
		ContextCompat.registerReceiver(getActivity(), commandReceiver, new IntentFilter("action_tv"), ContextCompat.RECEIVER_NOT_EXPORTED);

		// Shrink the controls proportionally when the content is shorter than the designed 417dp
		llContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (FragmentMainControl.this.getActivity() != null && !FragmentMainControl.this.getActivity().isFinishing()) {
					try {

						// Removed on its first call so the scaling runs once per view and is not
						// repeated by the layout changes it makes.
						llContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						int height = llContent.getMeasuredHeight();
						int originHeight = (int) ((AppTv) FragmentMainControl.this.getActivity().getApplication()).getUtils().dipToPixels(417);
						// Content at or above the designed height keeps the sizes from the XML
						// layout.
						if (height > originHeight) {
							return;
						}
						// percent is height / originHeight, less 0.05 of margin. Example at 3x
						// density: originHeight 1251 px and height 1000 px give 0.799, less 0.05
						// is 0.749, so the 102x313dp volume view (306x939 px) becomes 229x703 px.
						float percent = (100.0f / (float) originHeight * (float) height) / 100.0f;
						percent = percent - 0.05f;
						Log.i("DEBUG", "!! cut !!! percent: " + percent);

						int width = (int) ((AppTv) FragmentMainControl.this.getActivity().getApplication()).getUtils().dipToPixels(102);
						int _height = (int) ((AppTv) FragmentMainControl.this.getActivity().getApplication()).getUtils().dipToPixels(313);
						RelativeLayout relativeLayout = view.findViewById(R.id.MAIN_TV_CONTROL_VOLUME_VIEW);
						// This builds new LinearLayout.LayoutParams, which replace any margins or
						// weight the XML gave this view.
						relativeLayout.setLayoutParams(new LinearLayout.LayoutParams((int) ((float) width * percent), (int) ((float) _height * percent)));

						// The footer's top and bottom padding and its top margin all scale from a
						// 16dp base.
						int paddingV = (int) ((AppTv) FragmentMainControl.this.getActivity().getApplication()).getUtils().dipToPixels(16);
						LinearLayout linearLayout = view.findViewById(R.id.MAIN_TV_CONTROL_FOOTER);
						linearLayout.setPadding(0, (int) ((float) paddingV * percent), 0, (int) ((float) paddingV * percent));
						((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).topMargin = (int) ((float) paddingV * percent);

						// Transport buttons are 56dp squares. Their inset padding is 15dp for prev
						// and next, 10dp for play and pause, and 18dp for stop. CENTER_INSIDE
						// keeps each icon within the reduced box.
						int originWidth = (int) ((AppTv) FragmentMainControl.this.getActivity().getApplication()).getUtils().dipToPixels(56);
						int prevPadding = (int) ((AppTv) FragmentMainControl.this.getActivity().getApplication()).getUtils().dipToPixels(15);
						int playPadding = (int) ((AppTv) FragmentMainControl.this.getActivity().getApplication()).getUtils().dipToPixels(10);
						int stopPadding = (int) ((AppTv) FragmentMainControl.this.getActivity().getApplication()).getUtils().dipToPixels(18);

						ivPrev.getLayoutParams().width = (int) ((float) originWidth * percent);
						ivPrev.getLayoutParams().height = (int) ((float) originWidth * percent);
						ivPrev.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						ivPrev.setPadding((int) ((float) prevPadding * percent), (int) ((float) prevPadding * percent), (int) ((float) prevPadding * percent), (int) ((float) prevPadding * percent));
						ivPlay.getLayoutParams().width = (int) ((float) originWidth * percent);
						ivPlay.getLayoutParams().height = (int) ((float) originWidth * percent);
						ivPlay.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						ivPlay.setPadding((int) ((float) playPadding * percent), (int) ((float) playPadding * percent), (int) ((float) playPadding * percent), (int) ((float) playPadding * percent));
						ivPause.getLayoutParams().width = (int) ((float) originWidth * percent);
						ivPause.getLayoutParams().height = (int) ((float) originWidth * percent);
						ivPause.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						ivPause.setPadding((int) ((float) playPadding * percent), (int) ((float) playPadding * percent), (int) ((float) playPadding * percent), (int) ((float) playPadding * percent));
						ivNext.getLayoutParams().width = (int) ((float) originWidth * percent);
						ivNext.getLayoutParams().height = (int) ((float) originWidth * percent);
						ivNext.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						ivNext.setPadding((int) ((float) prevPadding * percent), (int) ((float) prevPadding * percent), (int) ((float) prevPadding * percent), (int) ((float) prevPadding * percent));
						ivStop.getLayoutParams().width = (int) ((float) originWidth * percent);
						ivStop.getLayoutParams().height = (int) ((float) originWidth * percent);
						ivStop.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						ivStop.setPadding((int) ((float) stopPadding * percent), (int) ((float) stopPadding * percent), (int) ((float) stopPadding * percent), (int) ((float) stopPadding * percent));

						// Plus, minus and mute-volume become squares sized from the volume
						// column's 102dp width.
						ivPlus.getLayoutParams().width = (int) ((float) width * percent);
						ivPlus.getLayoutParams().height = (int) ((float) width * percent);

						ivMinus.getLayoutParams().width = (int) ((float) width * percent);
						ivMinus.getLayoutParams().height = (int) ((float) width * percent);

						ivMuteVolume.getLayoutParams().width = (int) ((float) width * percent);
						ivMuteVolume.getLayoutParams().height = (int) ((float) width * percent);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		// Unregistering a receiver that is not registered throws, so the exception is swallowed to
		// let the view be destroyed anyway.
		try {
			if (getActivity() != null) {
				getActivity().unregisterReceiver(commandReceiver);
			}
		} catch (Exception e) {}

		super.onDestroyView();
	}

	/**
	 * Sends one VOLDOWN, then posts itself again after 500 ms. It stops once press is false or the
	 * activity is gone, because neither branch then reschedules.
	 */
	private void downMinus() {
		if (getActivity() != null && ! getActivity().isFinishing()) {
			if (press) {
				Log.i(TAG, "minus");
				Intent intent = new Intent(getActivity(), ServiceApp.class);
				intent.putExtra("cmd", "cmd_key");
				intent.putExtra("p_key", Command.KEY_VOLDOWN);
				ContextCompat.startForegroundService(getActivity(), intent);

				((ActivityMain)FragmentMainControl.this.getActivity()).haptic();

				// Repeat while the button stays pressed
				if (runnablePress != null) handler.removeCallbacks(runnablePress);
				runnablePress = () -> downMinus();
				handler.postDelayed(runnablePress, 500L);
			}
		}
	}

	/**
	 * Same repeat loop as downMinus, sending KEY_VOLUP.
	 */
	private void downPlus() {
		if (getActivity() != null && ! getActivity().isFinishing()) {
			if (press) {
				Log.i(TAG, "plus");
				Intent intent = new Intent(getActivity(), ServiceApp.class);
				intent.putExtra("cmd", "cmd_key");
				intent.putExtra("p_key", Command.KEY_VOLUP);
				ContextCompat.startForegroundService(getActivity(), intent);

				((ActivityMain)FragmentMainControl.this.getActivity()).haptic();

				// Repeat while the button stays pressed
				if (runnablePress != null) handler.removeCallbacks(runnablePress);
				runnablePress = () -> downPlus();
				handler.postDelayed(runnablePress, 500L);
			}
		}
	}

	/**
	 * Inner class, so it writes this fragment's views and mute field directly. The broadcast type
	 * is read from the "command" extra, and unknown values are ignored.
	 */
	public class CommandReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				String command = intent.getStringExtra("command");
				if (command == null) {
					return;
				}
				switch (command) {
					case "tv_vol":
						// A missing "p_vol" extra reads as 0 and shows "0".
						float vol = intent.getFloatExtra("p_vol", 0f);
						if (tvVolume != null) tvVolume.setText(String.valueOf((int)(vol * 100f)));
						break;
					case "tv_mute":
						// Stores the reported state before picking the icon, so the field stays in
						// step with what is displayed.
						mute = intent.getBooleanExtra("p_mute", false);
						if (!mute) {
							ivMute.setImageResource(R.drawable.ic_main_tv_control_mute);
						} else {
							ivMute.setImageResource(R.drawable.ic_main_tv_mute_on);
						}
						break;
				}
			} catch (Exception e) {}

		}
	}

}
