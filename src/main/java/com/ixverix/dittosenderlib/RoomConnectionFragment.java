package com.ixverix.dittosenderlib;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixverix.dittobarcodes.QRCode;
import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.dittosenderlib.ui.ImageDrawable;
import com.ixverix.dittosenderlib.ui.TextEntry;
import com.ixverix.dittosenderlib.ui.TextEntryListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A fragment to allow the user to enter the Room Code, access history of Room Codes if there are any, and connect.
 */
public class RoomConnectionFragment extends DittoListFragment implements View.OnClickListener, View.OnFocusChangeListener, TextEntryListener, View.OnLayoutChangeListener {

	private static final String TAG = "DT-RoomFrag";

	/** The root view. */
	private View root;
	private Button connect;
	private TextEntry roomCode;
	private ImageDrawable logo;
	private ImageDrawable checkmark;
	private ImageDrawable history;
	private ImageDrawable qr;
	private LinearLayout historySlot;
	private LinearLayout qrSlot;
	private ProgressBar progress;
	private ConnectionType callbackExpectation;
	/** A reference to itself. */
	private RoomConnectionFragment that = this;

	/** A shared list of rooms for synchronized access from multiple threads. */
	private LockableList<DittoRoom> rooms;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment RoomConnectionFragment.
	 */
	public static RoomConnectionFragment getNew() {
		return new RoomConnectionFragment();
	}

	/**
	 * Called when the fragment's view has been created.
	 *
	 * @param root the root view
	 * @param bundle the bundle from a paused or killed fragment
	 */
	@Override
	public void onViewCreated(final View root, final Bundle bundle) {
		super.onViewCreated(root, bundle);
		final DittoCustomization custom = Ditto.getInstance().getDittoWrapper().getCustomization();
		// Stop a still running service when the network is down
		if (!Ditto.getInstance().getDittoActivity().getNetworkStatus().getStatus()) {
			if (Ditto.getInstance().getDittoActivity().getIsServiceRunning()) {
				Ditto.getInstance().getDittoActivity().stopService();
			}
		}
		// Label the instructions
		if (custom != null)  {
			TextView instructionTextView = (TextView)root.findViewById(R.id.instructionsText);
			instructionTextView.setText(custom.getBrandingConnectText());
			instructionTextView.setTextColor(Utilities.parseColor(Ditto.getInstance().getDittoActivity(), custom.getBrandingConnectTextColor()));
		} else {
			((TextView)root.findViewById(R.id.instructionsText)).setText(getString(R.string.room_code_instructions, Ditto.getInstance().getDittoApplication().getName(DittoRole.Receiver)));
		}
		// Get references to the views
		this.root = root;
		logo = (ImageDrawable)root.findViewById(R.id.dittoLogoRoomConnection);
		logo.setImageDrawable(getDittoApplication().getLogo());
		connect = (Button)root.findViewById(R.id.connectButton);
		connect.setOnClickListener(this);
		if (custom != null) {
			connect.setBackgroundColor(Utilities.parseColor(Ditto.getInstance().getDittoActivity(), custom.getBrandingConnectButtonBackgroundColor()));
			connect.setTextColor(Utilities.parseColor(Ditto.getInstance().getDittoActivity(), custom.getBrandingConnectButtonTextColor()));
		}
		roomCode = (TextEntry)root.findViewById(R.id.roomCode);
		roomCode.setListener(this);
		roomCode.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		roomCode.setOnFocusChangeListener(this);
		roomCode.addOnLayoutChangeListener(this);
		roomCode.setOnClickListener(this);
		// Depending on whether this usage uses IP Address or Room Codes
		if (Constants.ADDRESS_USAGE) {
			connect.setVisibility(View.VISIBLE);
			connect.setEnabled(true);
			connect.setClickable(true);
			roomCode.setHint(getString(R.string.enter_ip));
		} else if (Constants.API_SERVER_USAGE) {
			connect.setVisibility(View.INVISIBLE);
			connect.setEnabled(false);
			connect.setClickable(false);
		}
		checkmark = (ImageDrawable)root.findViewById(R.id.greenCheck);
		checkmark.setVisibility(View.INVISIBLE);
		progress = (ProgressBar)root.findViewById(R.id.progress);
		progress.setVisibility(View.INVISIBLE);
		// Get if the QR button is enabled via Ditto Application
		qrSlot = (LinearLayout)root.findViewById(R.id.qr_button_slot);
		qr = (ImageDrawable)root.findViewById(R.id.qr_button);
		if (Ditto.getInstance().getDittoApplication().getQR()) {
			qr.setOnClickListener(this);
		} else {
			Utilities.disable(qr);
			qr.setVisibility(View.GONE);
			Utilities.disable(qrSlot);
			qrSlot.setVisibility(View.GONE);
			root.findViewById(R.id.input).setMinimumWidth(root.getWidth());
			root.findViewById(R.id.edit_text_full_component).setMinimumWidth(root.getWidth());
		}
		historySlot = (LinearLayout)root.findViewById(R.id.history_button_slot);
		history = (ImageDrawable)root.findViewById(R.id.history_button);
		history.setOnClickListener(this);
		// History starts disabled and gone; the background read below enables it only when stored
		// codes exist.
		Utilities.disable(history);
		history.setVisibility(View.GONE);
		Utilities.disable(historySlot);
		historySlot.setVisibility(View.GONE);
		callbackExpectation = null;
		rooms = new LockableList<>();
		roomCode.setText(Ditto.getInstance().getDittoApplication().getPreferences().getRoomCode());
		// Runs the same check as a keystroke, so a saved room code starts its config request as
		// soon as the view opens.
		onChange(roomCode);
		// Get the rooms in room code history, if any
		// If we aren't using the API Server, history won't apply.
		if (Constants.API_SERVER_USAGE) {
			Ditto.getInstance().run(new Runnable() {
				@Override
				public void run() {
					DittoWrapper wrapper = Ditto.getInstance().getDittoWrapper();
					JSONArray codes = null;
					if (wrapper != null) {
						wrapper.lock();
						try {
							String dittoRooms = wrapper.readFromKeystore(Constants.ROOM_CODES_KEY);
							Logger.v(TAG, "Room code histories: \"" + Utilities.getIdentifier(dittoRooms) + "\"");
							if (dittoRooms != null) {
								codes = new JSONArray(dittoRooms);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							wrapper.unlock();
						}
					}
					// Populate the drop down
					if (codes != null) {
						// The history button is enabled only when the keystore returned codes and
						// the list has no items yet. The change is posted because this runs on a
						// background thread.
						if (codes.length() > 0 && getItemCount() <= 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (history.getVisibility() != View.VISIBLE) {
										Utilities.enable(history);
										Utilities.enable(historySlot);
									}
								}
							});
						}
						// The lock is held while rooms are added, so the history button in onClick
						// sees either no rooms or the finished set.
						that.rooms.lock();
						try {
							final List<String> codeStrings = new ArrayList<>();
							final List<Object> codeObjects = new ArrayList<>();
							for (int i = 0; i < codes.length(); i++) {
								DittoRoom dittoRoom = new DittoRoom(codes.getString(i));
								codeStrings.add(dittoRoom.getCode());
								codeObjects.add(dittoRoom);
								that.rooms.add(dittoRoom);
							}
							addItems(codeStrings, codeObjects);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							that.rooms.unlock();
						}
					}
				}
			});
		}
	}

	/**
	 * Called when the user presses something in the fragment.
	 *
	 * @param view the view pressed
	 */
	@Override
	public void onClick(final View view) {

		// We clicked in the text input box
		if (view == roomCode) {
			if (getList().getVisibility() == View.VISIBLE) {
				getList().setVisibility(View.GONE);
			}
		// We clicked on the history button
		} else if (view == history) {
			if (getList().getVisibility() != View.VISIBLE) {
				rooms.lock();
				try {
					if (!rooms.isEmpty()) {
						getList().setVisibility(View.VISIBLE);
						Utilities.hideInput(Ditto.getInstance().getDittoActivity());
					} else {
						if (Constants.ADDRESS_USAGE) {
							Ditto.getInstance().getDittoApplication().showMessage(getString(R.string.no_ip_address_history));
						} else {
							Ditto.getInstance().getDittoApplication().showMessage(getString(R.string.no_room_code_history));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					rooms.unlock();
				}
			} else {
				getList().setVisibility(View.GONE);
			}
		// We clicked on the Connect button
		} else if (view == connect) {
			doConnect(false);
		// We clicked on the QR code button
		} else if (view == qr) {
			try {
				Utilities.hideInput(Ditto.getInstance().getDittoActivity());
				// The scan result comes back to the activity's onActivityResult with request code
				// 4.
				Ditto.getInstance().getDittoActivity().startActivityForResult(DittoActivity.getBarcodeReaderLaunch(Ditto.getInstance().getDittoActivity(), true, false), Constants.BARCODE_READER_CODE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called when a view changes focus.
	 *
	 * @param view the view
	 * @param focused if the view is focused
	 */
	@Override
	public void onFocusChange(final View view, final boolean focused) {

		if (view == null) {
			return;
		}

		// Gaining focus on the room code entry view forces the Room Code history view to be gone
		if (view == roomCode) {
			if (focused) {
				if (getList().getVisibility() == View.VISIBLE) {
					getList().setVisibility(View.GONE);
				}
				// When the test room code resource is non-empty, every focus gain overwrites the
				// entry with it.
				if (!getString(R.string.test_room_code).isEmpty()) {
					roomCode.setText(getString(R.string.test_room_code));
				}
			}
		// Other cases force the Room Code history view to gone
		} else {
			if (focused) {
				ViewParent parent = view.getParent();
				// Walks up the focused view's ancestors; reaching null means the view lies outside
				// the history list, so focus moved elsewhere and the list is hidden.
				while (parent != null && parent != getList()) {
					parent = parent.getParent();
				}
				// If we have not clicked on the history list, hide it
				if (parent == null && getList().getVisibility() != View.GONE) {
					getList().setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sets the correct layout.
	 *
	 * @return the correct layout id
	 */
	@Override
	public int getRoot() {
		return R.layout.fragment_room_connection;
	}

	/**
	 * Sets the fragment type.
	 *
	 * @return the Ditto fragment type
	 */
	@Override
	public DittoFragmentType getDittoFragmentType() {
		return DittoFragmentType.ROOM_CONNECTION;
	}

	/**
	 * Called when the fragment shows.
	 */
	@Override
	public void onShow() {
		Ditto.getInstance().run(new Runnable() {
			@Override
			public void run() {
				Ditto.getInstance().getDittoWrapper().setQuery(true);
			}
		});
	}

	/**
	 * The fragment is beginning.
	 */
	@Override
	protected void onBegin() {
		if (listener == null) {
            return;
        }
		listener.onRoomConnectionBegin(this);
	}

	/**
	 * The fragment is ending.
	 */
	@Override
	protected void onEnd() {
		if (listener == null) {
            return;
        }
		listener.onRoomConnectionEnd(null);
	}

	/**
	 * Callback of our text change listener, called by the associated TextEntry component.
	 *
	 * @param entry the text entry
	 */
	@Override
	public void onChange(final TextEntry entry) {

		// What if it's disabled? Get out
		if (!entry.isEnabled()) {
			return;
		}
		if (!Constants.ADDRESS_USAGE && Constants.API_SERVER_USAGE) {
			// Format the text uppercase and trimmed
			final String code = entry.getText().toString().toUpperCase().trim();
			// Bounds of -1 mean no limit on that side; 6 and 25 are inclusive, so in vanilla mode
			// "ABC12" (5 characters) resets the UI while "ABC123" (6) or a 25-character code
			// starts a config request.
			int min, max;
			// If we are not vanilla, the room code may have any length
			if (Ditto.getInstance().getDittoApplication() != null && !Ditto.getInstance().getDittoApplication().getVanilla()) {
				// With both bounds at -1 every length passes the range check below, an empty entry
				// included, so each edit starts a config request.
				min = -1;
				max = -1;
				// Vanilla usage (room code of 6 to 25 characters)
			} else {
				min = Constants.ROOM_CODE_LENGTH_MIN;
				max = Constants.ROOM_CODE_LENGTH_MAX;
			}
			// Sanity check
			if (max == 0 || ((min > max) && max > 0)) {
				Logger.e(TAG, "Mistake in length bounds!");
				return;
			}
			// Reset the UI if we are out of range
			if ((code.length() < min && min >= 0) || (code.length() > max && max >= 0)) {
				progress.setVisibility(View.INVISIBLE);
				checkmark.setVisibility(View.INVISIBLE);
				connect.setEnabled(false);
				connect.setClickable(false);
				connect.setVisibility(View.INVISIBLE);
				// Otherwise, we can submit the request to the Server for the IP and API Key
			} else {
				getDitto().run(new Runnable() {
					@Override
					public void run() {
						if (!getDittoWrapper().getConfigWithRoomCode(code)) {
							Logger.e(TAG, "Config retrieval failure on code change!");
						}
					}
				});
				// A ROOM_CODE expectation takes the default branch in gotConfigForRoomCode, which
				// fills in the code without connecting when the API server is in use.
				callbackExpectation = ConnectionType.ROOM_CODE;
			}
		}
	}

	/**
	 * Callback for getting the Ditto Config on Room Code change.
	 */
	@Override
	public void gotConfigForRoomCode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Constants.API_SERVER_USAGE) {
					try {
						if (getList().getVisibility() != View.GONE) {
							getList().setVisibility(View.GONE);
						}
						checkmark.setVisibility(View.VISIBLE);
						progress.setVisibility(View.INVISIBLE);
						// The connect button reappears only when the entry has text.
						if (!roomCode.getText().toString().isEmpty()) {
							connect.setEnabled(true);
							connect.setClickable(true);
							connect.setVisibility(View.VISIBLE);
						}
						logo.setImageBitmap(getDittoWrapper().getDecodedLogo());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (callbackExpectation != null) {
					switch (callbackExpectation) {
					case QR:
						// If we use endpoint addresses instead of room codes,
						// put the address in the room code text box and connect
						if (Constants.ADDRESS_USAGE) {
							roomCode.setText(getDittoWrapper().getEndpointAddress());
						}
						// fromQR is true, so doConnect skips the endpoint-address fetch and
						// connects straight away with the config just received.
						doConnect(true);
						break;
					default:
						if (Constants.ADDRESS_USAGE) {
							roomCode.setText(getDittoWrapper().getEndpointAddress());
						} else if (Constants.API_SERVER_USAGE) {
							roomCode.setText(getDittoWrapper().getRoomCode());
						}
						if (!Constants.API_SERVER_USAGE) {
							// tryFetch is false because this config is already the answer to the
							// fetch doConnect started; fetching again would lead back into this
							// callback.
							doConnect(false, false);
						}
						break;
					}
					getDittoApplication().getPreferences().setRoomCode(roomCode.getText().toString());
					Utilities.hideInput(getDittoActivity());
					// Cleared so the next config takes the plain branch below unless a new
					// expectation is set first.
					callbackExpectation = null;
				} else {
					if (Constants.ADDRESS_USAGE) {
						roomCode.setText(getDittoWrapper().getEndpointAddress());
					} else if (Constants.API_SERVER_USAGE) {
						roomCode.setText(getDittoWrapper().getRoomCode());
					}
					if (!Constants.API_SERVER_USAGE) {
						doConnect(false, false);
					}
					getDittoApplication().getPreferences().setRoomCode(roomCode.getText().toString());
					Utilities.hideInput(getDittoActivity());
				}
				// The discovery timer started after a reconnect is stopped once a config arrives.
				if (Constants.API_SERVER_USAGE) {
					getDittoWrapper().stopDiscoveryTimer();
				}
			}
		});
	}

	/**
	 * Callback for starting to get the Ditto Config on Room Code change.
	 */
	@Override
	public void gettingConfigForRoomCode() {
		// The saved code is cleared before the fetch and written again only in
		// gotConfigForRoomCode, so a failed fetch leaves nothing saved.
		getDittoApplication().getPreferences().setRoomCode("");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Constants.API_SERVER_USAGE) {
					try {
						checkmark.setVisibility(View.INVISIBLE);
						progress.setVisibility(View.VISIBLE);
						connect.setEnabled(false);
						connect.setClickable(false);
						connect.setVisibility(View.INVISIBLE);
						logo.setImageDrawable(getDittoApplication().getLogo());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Callback for Config errors or room code errors in the Room Code entry.
	 *
	 * @param error the reason for connection failure
	 */
	@Override
	public void roomCodeConfigError(final RoomError error) {
		boolean showDefault = true;
		// Only UNSUPPORTED_RECEIVER replaces the generic message with an alert; any other error,
		// NONE or null still shows "Room Code Error!". The saved code is cleared in every case.
		if (error != null && !error.equals(RoomError.NONE)) {
			switch(error) {
				case UNSUPPORTED_RECEIVER:
					showDefault = false;
					runOnUiThread(new AlertShower(getFragmentManager(), error.name(), Ditto.getInstance().getDittoApplication().getInvalidReceiver(), getString(R.string.invalid_receiver_body, getDittoApplication().getName(DittoRole.Sender)), ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));

					break;
			}
			Logger.d(TAG, error.name());
		}
		Ditto.getInstance().getDittoApplication().getPreferences().setRoomCode("");
		if (showDefault) {
			Ditto.getInstance().getDittoApplication().showMessage("Room Code Error!");
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Constants.API_SERVER_USAGE) {
					checkmark.setVisibility(View.INVISIBLE);
					progress.setVisibility(View.INVISIBLE);
					logo.setImageDrawable(Ditto.getInstance().getDittoApplication().getLogo());
				}
			}
		});
	}

	/**
	 * Callback for IP couldn't resolve.
	 *
	 * @param error the reason for making Ditto not connect
	 */
	@Override
	public void badIPAddress(final DirectConnectError error) {
		String custom = Ditto.getInstance().getDittoWrapper().getCustomBrandingConnectCodeTerm();
		// Same pattern as the handlers below: the matching error shows an alert and returns; null,
		// NONE or any other value falls through to the generic message.
		if (error != null && !error.equals(DirectConnectError.NONE)) {
			boolean showDefault = true;
			switch(error) {
				case BAD_IP_ADDRESS:
					runOnUiThread(new AlertShower(getFragmentManager(), error.name(), getString(R.string.error), getString(R.string.custom_connect_term_error, custom), ContextCompat.getColor(Ditto.getInstance().getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
					showDefault = false;
					break;
			}
			Logger.d(TAG, error.name());
			if (!showDefault) {
				return;
			}
		}
		Ditto.getInstance().getDittoApplication().showMessage(custom + " " + "Error!");
	}

	/**
	 * Callback for Quick Connect code errors.
	 *
	 * @param error the reason for making Ditto not connect
	 */
	@Override
	public void badQuickConnectCode(DirectConnectError error) {
		if (error != null && !error.equals(DirectConnectError.NONE)) {
			boolean showDefault = true;
			switch(error) {
				case BAD_QUICK_CONNECT_CODE:
					runOnUiThread(new AlertShower(getFragmentManager(), error.name(), getString(R.string.error), getString(R.string.custom_connect_term_error, "Quick Connect Code"), ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
					showDefault = false;
					break;
			}
			Logger.d(TAG, error.name());
			if (!showDefault) {
				return;
			}
		}
		Ditto.getInstance().getDittoApplication().showMessage("Quick Connect Code" + " " + "Error!");
	}

	/**
	 * Callback for QR Code errors.
	 *
	 * @param error the reason for making Ditto not connect
	 */
	@Override
	public void badQRCode(final DirectConnectError error) {
		if (error != null && !error.equals(DirectConnectError.NONE)) {
			boolean showDefault = true;
			switch(error) {
				case BAD_QR_CODE:
					runOnUiThread(new AlertShower(getFragmentManager(), error.name(), getString(R.string.error), getString(R.string.qr_error), ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
					showDefault = false;
					break;
			}
			Logger.d(TAG, error.name());
			if (!showDefault) {
				return;
			}
		}
		Ditto.getInstance().getDittoApplication().showMessage("QRCode" + " " + "Error!");
	}

	/**
	 * Callback for Negotiation failure.
	 *
	 * @param error the reason for making Ditto not connect
	 */
	@Override
	public void failsSSPNegotiation(final DirectConnectError error) {
		// Every error, null included, ends in the same negotiation message; the switch has no case
		// of its own.
		if (error != null && !error.equals(DirectConnectError.NONE)) {
			switch (error) {
				default:
					break;
			}
			Logger.d(TAG, error.name());
		}
		Ditto.getInstance().getDittoApplication().showMessage("Negotiation Failure");
	}

	/**
	 * Callback for cache limit error.
	 *
	 * @param error the reason for making Ditto not connect
	 */
	@Override
	public void cacheLimitError(final DirectConnectError error) {

		if (error != null && !error.equals(DirectConnectError.NONE)) {
			boolean showDefault = true;
			switch (error) {
				case CACHE_LIMIT_ERROR:
					// The service is stopped off the UI thread before the alert is posted back to
					// it.
					getDitto().run(new Runnable() {
						@Override
						public void run() {
							Logger.d(TAG, "CACHE LIMIT ERROR");
							getDittoActivity().stopService();
							runOnUiThread(new AlertShower(getFragmentManager(), error.name(), getString(R.string.error), getString(R.string.frame_cache_error), ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
						}
					});
					showDefault = false;
					break;
				default:
					break;
			}
			Logger.d(TAG, error.name());
			if (!showDefault) {
				return;
			}
		}
		Ditto.getInstance().getDittoApplication().showMessage("Negotiation Failure");
	}

	/**
	 * Update requirement.
	 *
	 * @param requirement the requirement
	 */
	@Override
	public void updateRequirement(final String requirement) {
		runOnUiThread(new AlertShower(getFragmentManager(), "UPDATE", getString(R.string.error), requirement, ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
	}

	/**
	 * Callback for Ditto Connection success.
	 *
	 */
	@Override
	public void didConnect() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Navigate to the Main Ditto fragment
				getDittoActivity().showShareScreenFragment(true);
			}
		});
	}

	/**
	 * Callback for Ditto not connecting.
	 *
	 */
	@Override
	public void didNotConnect() {
		Logger.e(TAG, "Did Not Connect");
		getDitto().run(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The connect button comes back only when there is text to connect
							// with; the entry is unlocked either way.
							if (roomCode.getText().toString().isEmpty()) {
								connect.setVisibility(View.INVISIBLE);
								connect.setEnabled(false);
								connect.setClickable(false);
							} else {
								connect.setVisibility(View.VISIBLE);
								connect.setEnabled(true);
								connect.setClickable(true);
							}
							roomCode.setEnabled(true);
							roomCode.setClickable(true);
							roomCode.setTextColor(ContextCompat.getColor(getDittoActivity(), R.color.color_ditto_text_black));
							connect.setText(getString(R.string.connect));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Called when the back button is pressed.
	 *
	 * @return if we handled the back press.
	 */
	@Override
	public boolean onBackPressed() {
		// If we are showing the history list, hide it and return true because we
		// already handled the back press
		if (getList().getVisibility() != View.GONE) {
			getList().setVisibility(View.GONE);
			return true;
		}
		// Otherwise, no
		if (roomCode.getText().toString().isEmpty()) {
			return false;
		}
		// Or maybe forget everything
		forgetEverything();
		return true;
	}

	/**
	 * Called when the barcode is read
	 *
	 * @param barcode the barcode read data structure
	 * @return if the barcode was handled
	 */
	public boolean onBarcodeRead(final QRCode barcode) {
		// Set before the fetch so its config callback connects right away. A null or blank barcode
		// still returns true, requests nothing and leaves this expectation set.
		this.callbackExpectation = ConnectionType.QR;
		if (Constants.INTERNAL_USAGE) {
			Logger.d(TAG, "Barcode: " + Utilities.getIdentifier(barcode));
		}
		getDitto().run(new Runnable() {
			@Override
			public void run() {
				Utilities.preventThreadLock();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// These checks run on the UI thread, after the hop through the Ditto
						// background runner.
						if (barcode == null) {
							return;
						}
						if (barcode.getRawValue() == null) {
							return;
						}
						if (barcode.getRawValue().trim().isEmpty()) {
							return;
						}
						getDittoWrapper().getConfigWithQR(barcode.getRawValue().trim());
					}
				});
			}
		});
		return true;
	}

	/**
	 * Do connect.
	 *
	 * @param fromQR if it is from the QR camera detection callback
	 * @return if the connection attempt was made
	 */
	private boolean doConnect(final boolean fromQR) {
		return doConnect(fromQR, true);
	}

	/**
	 * Do connect.
	 *
	 * @param fromQR if it is from the QR camera detection callback
	 * @param tryFetch if we should try and fetch info from the room code/ip address
	 * @return if the connection attempt was made
	 */
	private boolean doConnect(final boolean fromQR, final boolean tryFetch) {

		try {
			// A down network and a failure to read its status are both treated as offline:
			// reported to the activity, and the attempt ends with false.
			if (!Ditto.getInstance().getDittoActivity().getNetworkStatus().getStatus()) {
				Logger.e(TAG, "Cannot do connection when network status is down!");
				Ditto.getInstance().getDittoActivity().updateNetworkStatusChange(false, Ditto.getInstance().getDittoActivity().getEthernet());
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Ditto.getInstance().getDittoActivity().updateNetworkStatusChange(false, Ditto.getInstance().getDittoActivity().getEthernet());
			return false;
		}

		// In address mode the first call only requests the config and greys out the UI; the real
		// connection is made when gotConfigForRoomCode calls back with tryFetch false.
		boolean exit = false;
		if (Constants.ADDRESS_USAGE && !fromQR && tryFetch) {
			String address = roomCode.getText().toString();
			callbackExpectation = ConnectionType.DIRECT;
			// The connection is made once the config for the address arrives
			exit = true;
			// A blank entry falls back to the address the wrapper stored from an earlier attempt.
			if (address.trim().isEmpty() && Ditto.getInstance().getDittoWrapper().getEndpointAddress() != null) {
				address = Ditto.getInstance().getDittoWrapper().getEndpointAddress();
			}
			// When the request is refused this returns before the entry and button are disabled,
			// so the user can still edit and retry.
			if (!Ditto.getInstance().getDittoWrapper().getConfigWithEndpointAddress(address.toUpperCase().trim())) {
				Logger.i(TAG, "Invalid Connect Information");
				return false;
			}
		}
		Utilities.hideInput(Ditto.getInstance().getDittoActivity());
		connect.setText(getString(R.string.connecting));
		roomCode.setTextColor(ContextCompat.getColor(Ditto.getInstance().getDittoActivity(), R.color.color_disabled_text_gray));
		roomCode.setEnabled(false);
		roomCode.setClickable(false);
		connect.setEnabled(false);
		connect.setClickable(false);
		if (Constants.API_SERVER_USAGE) {
			connect.setVisibility(View.INVISIBLE);
		}
		// The config request is still pending, so false here means no connection has been started
		// yet.
		if (exit) {
			return false;
		}
		Ditto.getInstance().run(new Runnable() {
			@Override
			public void run() {
				if (Constants.API_SERVER_USAGE) {
					if (!Ditto.getInstance().getDittoWrapper().reconnect()) {
						Logger.e(TAG, "Connection error!");
					} else {
						// Started only after reconnect reports success; gotConfigForRoomCode and
						// forgetEverything both stop it.
						Ditto.getInstance().getDittoWrapper().startDiscoveryTimer(Constants.DISCOVERY_TIMER_DURATION);
					}
				} else {
					if (!Ditto.getInstance().getDittoWrapper().connect()) {
						Logger.e(TAG, "Connection error!");
					}
				}
			}
		});
		return true;
	}

	/**
	 * Callback for handling changes in layout, used for the case where the user has the QR button option is disabled. We need to resize the connect button equal to the room code entry without the QR code button.
	 *
	 * @param view the view with layout change
	 * @param left the left of the layout
	 * @param top the top of the layout
	 * @param right the right of the layout
	 * @param bottom the bottom of the layout
	 * @param oldLeft the old left
	 * @param oldTop the old top
	 * @param oldRight the old right
	 * @param oldBottom the old bottom
	 */
	@Override
	public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
		// Irrelevant check
		if (view != roomCode) {
			return;
		}
		// Resizing applies only when the QR button is hidden; a null application is treated as QR
		// disabled.
		if (Ditto.getInstance().getDittoApplication() != null && Ditto.getInstance().getDittoApplication().getQR()) {
			return;
		}
		// Make connect button width equal to that of the room code entry minus the QR code camera button area
		Rect bounds = Utilities.getBounds(root.findViewById(R.id.edit_text_full_component));
		ViewGroup.LayoutParams params = connect.getLayoutParams();
		params.width = bounds.width();
		connect.setLayoutParams(params);
		connect.setMinimumWidth(params.width);
		connect.setMinWidth(params.width);
		connect.setMaxWidth(params.width);
		connect.setWidth(params.width);
		// Tickle the connect button so it keeps its correct bounds
		connect.post(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ViewGroup origParent = (ViewGroup)connect.getParent();
						origParent.removeView(connect);
						origParent.addView(connect);
					}
				});
			}
		});
	}

	/**
	 * Called by itself or the Activity's Ditto plugin if a device is forgotten and everything needs to be reset.
	 */
	public void forgetEverything() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.i(TAG, "Forget Everything");
				// With the API server the button stays hidden until a new code's config arrives;
				// otherwise it is usable at once.
				if (Constants.API_SERVER_USAGE) {
					logo.setImageDrawable(getDittoApplication().getLogo());
					connect.setVisibility(View.INVISIBLE);
					connect.setEnabled(false);
					connect.setClickable(false);
					checkmark.setVisibility(View.INVISIBLE);
					progress.setVisibility(View.INVISIBLE);
				} else {
					connect.setEnabled(true);
					connect.setClickable(true);
				}
				roomCode.setText("");
				roomCode.setEnabled(true);
				roomCode.setClickable(true);
				roomCode.setTextColor(ContextCompat.getColor(getDittoActivity(), R.color.color_ditto_text_black));
				connect.setText(getString(R.string.connect));
				getDittoApplication().forgetEverything();
				getDittoWrapper().stopDiscoveryTimer();
			}
		});
	}

	/**
	 * Gets the item id.
	 *
	 * @return the item id
	 */
	@Override
	public int getItemID() {
		return R.id.fragment_room_connection_item_label;
	}

	/**
	 * Gets the item layout.
	 *
	 * @return the item layout
	 */
	@Override
	public int getItemLayout() {
		return R.layout.fragment_room_connection_item;
	}

	/**
	 * Called when an item in the room code history is clicked.
	 *
	 * @param view the view
	 * @param position its position
	 */
	@Override
	public void itemClick(View view, int position) {
		DittoRoom room = (DittoRoom)getItemExtra(position);
		if (room != null) {
			roomCode.setText(room.getCode());
			onChange(roomCode);
		}
	}

	/**
	 * Called when an item in the room code history is added.
	 *
	 * @param view the view
	 * @param position the position
	 */
	@Override
	public void itemAdded(View view, int position) {
		DittoRoom room = (DittoRoom)getItemExtra(position);
		if (room != null) {
			// Keeps the room's stored position in step with its row in the list.
			room.setPosition(position);
			Logger.v(TAG, "Room code history: \"" + Utilities.getIdentifier(room.getCode()) + "\"");
		}
	}

	/**
	 * Disables text entries on the fragment.
	 */
	@Override
	public void disable() {

	}

	/**
	 * Enables text entries on the fragment.
	 */
	@Override
	public void enable() {

	}

	/**
	 * Returns the class.
	 *
	 * @return the class
	 */
	@Override
	public Class<?> getDittoFragmentClass() {
		return RoomConnectionFragment.class;
	}

	/**
	 * Returns the logging tag.
	 *
	 * @return the tag
	 */
	@Override
	public String getTitle() {
		return TAG;
	}
}
