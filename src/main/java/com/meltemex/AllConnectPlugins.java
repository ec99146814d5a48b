/*
 * Keeps one cast device connected for an activity: it finds devices with the discovery library,
 * lets the user pick one, and handles pairing, disconnection and reconnection. It saves the recent
 * device id, the last pairing code and a pairing attempt count through getValue/setValue, so they
 * outlast the instance. The device's own listener turns connection events into dialogs, cleanup
 * and callbacks to registered listeners, which are looked up by method name. Static fields
 * (currentTV, clients, stopped) are shared by every instance, so a new activity reuses the
 * connected TV. Only the instance that started discovery tears it down.
 */
package com.meltemex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.meltemex.cast.player.R;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AllConnectPlugins extends activityPlugins {
	PairingAttempt PA = new PairingAttempt(); // 配对尝试
	AlertDialog dialog, pairingAlertDialog, pairingCodeDialog, disconnectDialog; // Prompt
	private static final String lpc = "LPC";
	private static final String rdi = "rDI";

	/**
	 * Counts automatic resends of the saved pairing code. The count is persisted, so it outlasts
	 * the instance.
	 */
	class PairingAttempt { // 允许的尝试次数
		int value = 0, threshold = 3;

		/**
		 * An empty stored value counts as zero attempts. Anything else must parse as an int.
		 */
		private int load() {
			String value = getValue(pairingAttempt);
			this.value = TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
			return this.value;
		}

		/**
		 * Returns true once attempts exceed threshold, and then stores -1, so the next inc()
		 * starts again at 0. Example: stored "3", inc() calls save(4), 4 > 3, so it stores "-1"
		 * and returns true.
		 */
		private boolean save(int attempts) {
			this.value = attempts;
			boolean result = false;
			if (this.value > threshold) {
				result = true;
				this.value = -1;
			}
			setValue(pairingAttempt, "" + this.value);
			return result;
		}

		/**
		 * Read, add one, write back. Starting empty, the results are false, false, false, then
		 * true on the fourth call.
		 */
		boolean inc() {
			return save(load() + 1);
		}
	}

	private static final String pairingAttempt = "PT";
	/**
	 * Kept in step with the persisted rdi value. Discovery reconnects automatically to a device
	 * whose id matches it.
	 */
	private String mRecentDeviceId; // 最近设备ID
	private static LaunchSession launchSession;
	private MediaPlayer mediaPlayer; // videoPlayer
	private static MediaControl mediaControl; // 视频Control
	private VolumeControl volumeControl; // 音量Control
	private ConnectableDevice mTV; // Connectable Device
	/**
	 * Static, so it outlives the instance. getConnectedTV lets a new instance pick up the same
	 * device in onCreate.
	 */
	private static ConnectableDevice currentTV;
	baseActivity self; // 设备Activity
	/**
	 * Each listener is also registered with TMPlayer, so TMPlayer must already be assigned by
	 * onCreate before add or remove is called.
	 */
	private List<device_connect_callback> listeners = new ArrayList<device_connect_callback>();
	/**
	 * Set through Disable. While true, hConnectToggle and auto-reconnect on discovery do nothing.
	 */
	private boolean stopFunction = false;
	DevicePicker dp; // 设备Picker
	public TVMediaPlayer TMPlayer; // 操作对象TVMedia

	public boolean isConnected() {
		return mTV != null && mTV.isConnected();
	}

	public AllConnectPlugins(baseActivity base, Bundle b) {
		super(base, b); // 获取当前Activity
	}

	public void addListener(device_connect_callback call) {
		// Null and duplicate registrations are ignored, so each callback is notified once per
		// event.
		if (call != null && !listeners.contains(call)) {
			listeners.add(call);
			TMPlayer.addListener(call);
		}
	}

	public void removeListener(device_connect_callback call) {
		if (listeners.contains(call)) {
			listeners.remove(call);
			TMPlayer.removeListener(call);
		}
	}

	/**
	 * Only a public method taking a single Object parameter matches. Each handler runs
	 * synchronously on the calling thread. A missing or failing handler is printed and skipped,
	 * and the loop goes on to the next listener.
	 */
	private void notifyListeners(String methodName, final Object obj) { // 通过反射调用监听者的 "on" + methodName
		for (final device_connect_callback a : listeners) {
			if (a != null)
				try {
					final Method handler = a.getClass().getMethod(
							"on" + methodName, Object.class);
					(new Runnable() {
						@Override
						public void run() {
							try {
								handler.invoke(a, obj);
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					}).run();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
		}
	}

	public static ConnectableDevice getConnectedTV() {
		return currentTV;
	}

	public ConnectableDevice getTv() {
		return mTV;
	}

	public void Disable(boolean disable) {
		stopFunction = disable;
	}

	/**
	 * Switching to a different device first cleans up the old one, which also clears the stored
	 * recent id. For a non-null device the id is then saved again, the shared listener is
	 * attached, and a connection is started if needed.
	 */
	private void setTv(final ConnectableDevice tv) {
		if (mTV != tv)
			cleanUP();
		mTV = tv;
		if (null != mTV) {
			mRecentDeviceId = mTV.getId(); // 记住id
			setValue(rdi, mRecentDeviceId);
			// 监听，功能层
			if (deviceListener == null) {
				// Created once and reused for every device this instance handles, so
				// removeListener can detach the same object later.
				deviceListener = new ConnectableDeviceListener() {
					@Override
					public void onPairingRequired(final ConnectableDevice device, DeviceService service,
						DeviceService.PairingType pairingType) {
						Log.d("2ndScreenAPP", "Connected to " + mTV.getIpAddress());
						// While a pairing dialog is already up, repeated requests are ignored
						// rather than stacking dialogs.
						if (pairingAlertDialog.isShowing()
								|| pairingCodeDialog.isShowing())
							return; // 确认该信息没有弹出
						// 1、检查
						if (!TextUtils.isEmpty(lastPairingCode())) {
							// A saved code is resent silently until inc() reports that the
							// threshold was passed. Then the code is dropped and the user is asked
							// again.
							if (!PA.inc()) {
								mTV.sendPairingKey(lastPairingCode());
								return;
							} else {
								Log.d("Failed",
										"Pairing failed with existing code:"
												+ lastPairingCode());
								lastPairingCode("");
							}
						}

						switch (pairingType) {
						case FIRST_SCREEN:
							Log.d("2ndScreenAPP", "First Screen");
							pairingAlertDialog.show();
							break;
						case PIN_CODE:
						case MIXED:
							Log.d("2ndScreenAPP", "Pin Code");
							pairingCodeDialog.show();
							break;
						case NONE:
						default:
							break;
						}
					}

					@Override
					public void onConnectionFailed(ConnectableDevice device,
							ServiceCommandError error) {
						Log.d("2ndScreenAPP", "onConnectFailed");
						// These use the current mTV, not the device argument, so listeners receive
						// the device this instance is tracking.
						notifyListeners("Fail", mTV);
						connectFailed(mTV);
					}

					@Override
					public void onDeviceReady(ConnectableDevice device) {
						// 确保TV连接
						Log.d("2ndScreenAPP", "onPairingSuccess");
						if (pairingAlertDialog.isShowing())
							pairingAlertDialog.dismiss();
						if (pairingCodeDialog.isShowing())
							pairingCodeDialog.dismiss();
						registerSuccess(mTV);
						PA.save(0); // a code that paired starts its count again
						TMPlayer.setTV(mTV); // the ready TV goes to the player
						notifyListeners("Success", mTV);
					}

					@Override
					public void onDeviceDisconnected(ConnectableDevice device) {
						Log.d("2ndScreenAPP", "Device Disconnected");
						// Cleanup runs before listeners hear of the disconnect, so by then mTV is
						// already null here.
						connectEnded(mTV);
						notifyListeners("Disconnect", device);
					}

					@Override
					public void onCapabilityUpdated(
							ConnectableDevice device, List<String> added,
							List<String> removed) {
					}
				};
			}

			mTV.addListener(deviceListener);
			if (deviceServiceListener != null)
				for (DeviceService service : mTV.getServices())
					if (service != null && !service.isConnected()
							&& service.isConnectable())
						service.setListener(deviceServiceListener);
			// The pairing type is reset before connecting, so the device decides which kind of
			// pairing to request, and onPairingRequired picks the dialog from it.
			mTV.setPairingType(null);
			if (!mTV.isConnected())
				mTV.connect();
			currentTV = mTV;
			TMPlayer.setTV(currentTV);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// stopped is static, so only the first onCreate after a stop initializes discovery. Later
		// instances share it until stop runs, and set up only their own player, TV and picker.
		shared = !stopped;
		stopped = false;
		// 需要Activity initialize
		super.onCreate(savedInstanceState);
		try {
			// TMPlayer must be set before setTv, which passes the device to it.
			TMPlayer = TVMediaPlayer.getInstance();
			self = ctx; // Context
			addClient(self); // 添加Client
			mRecentDeviceId = getValue(rdi, "");
			// Reattaches to a device left connected by an earlier instance. If there is none,
			// setTv(null) does nothing.
			setTv(getConnectedTV()); // 获得连接电视
			// 初始化Device manager
			DiscoveryManager.init(self);
			// 编辑Picker
			setupPicker();
			// Later instances stop here, so filters, listener and start are applied only once per
			// discovery start.
			if (shared)
				return;
			// 过滤type
			CapabilityFilter filter = new CapabilityFilter(
					"MediaPlayer.Play.Video", "MediaControl.Any");
			DiscoveryManager.getInstance().setCapabilityFilters(filter);
			// 添加监听
			DiscoveryManager.getInstance().addListener(
					new DiscoveryManagerListener() {
						@Override
						public void onDeviceRemoved(
								DiscoveryManager manager, ConnectableDevice device) {
						}

						@Override
						public void onDeviceAdded(
								DiscoveryManager manager, ConnectableDevice device) {
							if (stopFunction)
								return;
							notifyListeners("Device", device);
							// Auto-reconnect only happens when no device is held and the
							// discovered id matches the saved one, ignoring case.
							if (mRecentDeviceId != null && mTV == null
									&& device.getId().equalsIgnoreCase(
											mRecentDeviceId)) {
								setTv(device);
							}
						}

						@Override
						public void onDiscoveryFailed(
								DiscoveryManager manager, ServiceCommandError error) {
						}

						@Override
						public void onDeviceUpdated(
								DiscoveryManager manager, ConnectableDevice device) {
						}
					});
			DiscoveryManager.getInstance().registerDefaultDeviceTypes();
			DiscoveryManager.getInstance().setPairingLevel(
					DiscoveryManager.PairingLevel.ON);
			// 开始搜索
			DiscoveryManager.getInstance().start();
		} catch (Exception e) {
			Log.e("AllConnectPlugins", "Fatal ERROR", e);
		}
	}

	/**
	 * Builds a new list on each call, keeping only compatible devices that can play video.
	 */
	public List<ConnectableDevice> getAvailableDevices() {
		List<ConnectableDevice> availableDevices = new ArrayList<ConnectableDevice>();
		for (ConnectableDevice connDev : DiscoveryManager.getInstance()
				.getCompatibleDevices().values()) {
			if (connDev.hasCapability("MediaPlayer.Play.Video"))
				availableDevices.add(connDev);
		}
		return availableDevices;
	}

	private ConnectableDeviceListener deviceListener;
	private DeviceService.DeviceServiceListener deviceServiceListener;

	/**
	 * Static list of the contexts using the connection. The shared TV is disconnected when the
	 * last one leaves.
	 */
	private static ArrayList<Context> clients = new ArrayList<Context>();

	public static void addClient(Context con_) {
		if (!clients.contains(con_))
			clients.add(con_);
	}

	public static void removeClient(Context con_) {
		if (clients.contains(con_))
			clients.remove(con_);
		if (clients.size() == 0 && currentTV != null)
			currentTV.disconnect();
	}

	/**
	 * Starts true, so the first instance created owns discovery.
	 */
	private static Boolean stopped = true;
	private boolean shared; // discovery belongs to an earlier instance

	/**
	 * Can run twice, because onStop also calls it through onDestroy. Removing the client and the
	 * stopped check make the second call harmless.
	 */
	public void stop() {
		if (dialog != null)
			dialog.dismiss();
		if (mTV != null) {
			mTV.removeListener(deviceListener);
		}
		removeClient(self);
		// DiscoveryManager is destroyed once per start, by the instance that started it. Resetting
		// stopped lets a later onCreate start it again.
		if (!stopped && !shared) {
			DiscoveryManager.destroy();
			stopped = true;
		}
	}

	@Override
	public void onDestroy() {
		stop();
	}

	public void hConnectToggle() {
		hConnectToggle(false);
	}

	/**
	 * With no device held, this opens the picker. With a device held, it disconnects, either
	 * directly or after confirmation.
	 */
	public void hConnectToggle(boolean force) {
		if (stopFunction)
			return;
		if(self.isFinishing()) return;
		if (mTV != null) {
			// Forced path: listeners are told first, then the device is disconnected and forgotten,
			// so neither a later start nor discovery connects it again.
			if (force) {
				notifyListeners("Disconnect", mTV);
				// Disconnect	
				if (mTV.isConnected())
					mTV.disconnect();
				mTV.removeListener(deviceListener);
				cleanUP();
				// currentTV is cleared here, since cleanUP leaves it alone. Without this, the next
				// onCreate would reattach to the device.
				currentTV = null;
				TMPlayer.setTV(null);
				mTV = null;
				// mTV already equals the argument, so no second cleanup runs and nothing is
				// reconnected.
				setTv(mTV); // 设置电视
				return; // 完成
			}
			// When a video was cast, the play state is checked first. If something is playing, the
			// user confirms with its title. An idle state, a failed query or no media control
			// disconnects directly.
			JSONObject obj = TMPlayer.getLastVideo();
			if (obj != null) {
				final String title = TVMediaPlayer.getValue(obj, "title");
				if (TMPlayer.getMediaControl() != null)
					TMPlayer.getMediaControl().getPlayState(
							new MediaControl.PlayStateListener() {
								// 获取播放状态
								@Override
								public void onSuccess(
										MediaControl.PlayStateStatus playStateStatus) {
									// 判断播放状态
									if (playStateStatus != MediaControl.PlayStateStatus.Idle) {
										// The confirm button of disconnectDialog calls
										// hConnectToggle(true), which finishes the disconnect.
										disconnectDialog.setMessage(title);
										disconnectDialog.show(); // 展现该信息
									} else
										hConnectToggle(true);
								}

								@Override
								public void onError(
										ServiceCommandError error) {
									hConnectToggle(true);
								}
							});
				else
					hConnectToggle(true);
				return;
			} // 否则断开播放
			hConnectToggle(true);
		} else
			dialog.show();
	}

	private static String videoSource = "vsource";

	public void setMediaSource(String id) {
		setValue(videoSource, id);
	}

	public String getMediaSource() {
		return getValue(videoSource);
	}

	private void setupPicker() {
		dp = new DevicePicker(self);
		dialog = dp.getPickerDialog(self.getString(R.string.touch_to_cast),
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View item,
							int position, long rowid) {
						// Selecting a row connects to it through setTv. The picker is then told
						// which device is now chosen.
						setTv((ConnectableDevice) l
								.getItemAtPosition(position));
						dp.pickDevice(mTV);
					}
				});
		disconnectDialog = new AlertDialog.Builder(self)
				.setTitle(self.getString(R.string.currentPlaying))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						hConnectToggle(true);
					}
				}).create();

		pairingAlertDialog = new AlertDialog.Builder(self)
				.setTitle("Pairing with TV")
				.setMessage("Please confirm the connection on your TV")
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dp.cancelPicker(); // 取消picker
								// Cancelling pairing goes through the non-forced toggle, so a
								// device that is playing asks for confirmation before it is
								// dropped.
								hConnectToggle();
							}
						}).create();
		final EditText lastPasscode = new EditText(self);
		lastPasscode.setInputType(InputType.TYPE_CLASS_TEXT);

		final InputMethodManager imm = (InputMethodManager) self.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		pairingCodeDialog = new AlertDialog.Builder(self)
				.setTitle("Enter Pairing Code on TV").setView(lastPasscode)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mTV != null) {
							// The trimmed code is saved before it is sent, so onPairingRequired
							// can resend it on the next request without asking.
							String value = lastPasscode.getText().toString().trim();
							lastPairingCode(value);
							mTV.sendPairingKey(value);
							imm.hideSoftInputFromWindow(
									lastPasscode.getWindowToken(), 0);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dp.cancelPicker(); // 取消picker
						hConnectToggle();
						imm.hideSoftInputFromWindow(
								lastPasscode.getWindowToken(), 0);
					}
				}).create();
	}

	/**
	 * Only logs. It is called from onDeviceReady before the attempt count resets and TMPlayer gets
	 * the device.
	 */
	void registerSuccess(ConnectableDevice device) {
		Log.d("2ndScreenAPP", "successful register");
	}

	/**
	 * An empty value means there is no saved code to resend.
	 */
	private String lastPairingCode() {
		return getValue(lpc);
	}

	private void lastPairingCode(String value) {
		setValue(lpc, value);
	}

	/**
	 * The parameter shadows the field. Only the field decides whether cleanup runs and the saved
	 * code is erased, while the failure tip is shown in every case.
	 */
	void connectFailed(ConnectableDevice mTV) {
		if (mTV != null)
			Log.d("2ndScreenAPP", "Failed to connect to " + mTV.getIpAddress());
		if (this.mTV != null) {
			cleanUP();
			lastPairingCode(""); // 删除上一条密码
		}
		self.Tips(self.getString(R.string.failed_to_connect));
	}

	/**
	 * Does nothing when no device is held. Otherwise it detaches and disconnects the device and
	 * clears the stored recent id, so discovery does not reconnect to it automatically.
	 */
	void cleanUP() {
		if (mTV != null) { // Clean up
			mTV.removeListener(deviceListener);
			mTV.disconnect();
			mediaPlayer = null;
			mediaControl = null;
			volumeControl = null;
			setValue(rdi, "");
			mRecentDeviceId = null;
			mTV = null;
		}
	}

    /**
     * notifyListeners reaches onDevice, onFail, onDisconnect and onSuccess by name. Each takes an
     * Object, matching the parameter type it looks up.
     */
    public interface device_connect_callback {
        void onDevice(Object arg);

        void onFail(Object arg);

        void onDisconnect(Object arg);

        void onSuccess(Object arg);

        void onPlay(Object obj);

        void onPlayState(Object arg);

        void onPaused(Object arg);

        void onDuration(Object arg);

        void onPosition(Object arg);

        void onSeek(Object arg);

        void onVideoClosed(Object arg);

        void onError(Object arg);

        void onMediaInfo(Object arg);
    }

	/**
	 * Open pairing dialogs are closed first, because once cleanUP has run they would no longer
	 * have a device to pair with.
	 */
	void connectEnded(ConnectableDevice mTV) {
		if (pairingAlertDialog.isShowing()) {
			pairingAlertDialog.dismiss();
		}
		if (pairingCodeDialog.isShowing()) {
			pairingCodeDialog.dismiss();
		}
		cleanUP();
	}

	@Override
	protected void onStop() {
		onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
	}
}
