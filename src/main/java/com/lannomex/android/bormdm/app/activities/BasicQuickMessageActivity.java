/*
 * Quick-message screen: builds one button for each entry in the prefs' quick-message map and sends
 * either a tapped button's text or the typed text. Each send goes out as a permission-guarded
 * SEND_MESSAGE broadcast to "admin", after which a BrisaRoQueueProcessor runs on a new thread.
 * buttonsByKey maps each message text to its button, so onClick finds the text by matching the
 * clicked view. After any click, all quick-message buttons are disabled for two seconds.
 */
package com.lannomex.android.bormdm.app.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.brisaro.BrisaRoQueueProcessor;
import compat.ResourceLoader;
import com.deskcenter.mobile.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BasicQuickMessageActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
	private EditText messageEditText;
	private PrefManager userPrefs;
	private TableLayout buttonsLayout;
	private Button sendButton;
	private Map<String, Button> buttonsByKey = new HashMap<>();

	/**
	 * Icon names are taken by button position, not by message text, so the first message gets the
	 * first name; one name appears twice.
	 */
	private static final String[] buttonIconNames = {
			"help_bg",
			"ambulance_bg",
			"ambulance_bg",
			"thumbup2_bg",
			"gun_bg",
			"mine_bg",
			"camcorder_bg",
			"locationoff_bg",
			"road_bg",
			"todo_bg",
			"walking_bg",
			"truck_bg",
			"returning_bg",
			"thumbup_bg",
			"low_battery_bg"
	};
	/**
	 * Reads the user name at call time and runs the processor on a new thread; no result is
	 * reported back.
	 */
	private void uploadPendingMessages() {
		if(userPrefs == null){
			userPrefs = new PrefManager(BasicQuickMessageActivity.this);
		}

		final BrisaRoQueueProcessor processor = new BrisaRoQueueProcessor(getApplicationContext(), userPrefs.getUserName());
		new Thread(new Runnable() {
			@Override
			public void run() {
				processor.process();
			}
		}).start();
	}

	/**
	 * Keys come from a fresh read of the prefs' quick messages and are matched against the buttons
	 * that buildButtons stored in buttonsByKey.
	 */
	private void disableMessageButtons(){
		if (userPrefs == null) {
			userPrefs = new PrefManager(BasicQuickMessageActivity.this);
		}
		for(Map.Entry<String, Integer> row : userPrefs.getQuickMessages(BasicQuickMessageActivity.this).entrySet()){
			String key = row.getKey();
			Button button = buttonsByKey.get(key);
			disableTemporarily(button);
		}
	}
	private void sendMessage(String content){
		// Null or empty text returns before the toast, so nothing is shown for it.
		if(content == null || content.isEmpty()){
			return;
		}
		Toast.makeText(BasicQuickMessageActivity.this, R.string.sending_message, Toast.LENGTH_SHORT).show();
		broadcastMessage(content);
	}
	/**
	 * Lays out buttons two per TableRow in map iteration order. With five messages, indices 0 and
	 * 1 share the first row, 2 and 3 the second, and 4 sits alone in a third. All buttons share
	 * one rowParams, which carries the resource margins on the top, left and right.
	 */
	private void buildButtons(Map<String, Integer> userMessages, Typeface face ){
		int marginDp = (int)getResources().getDimension(R.dimen.quick_message_button_margin);
		int horizontalMarginDp = (int)getResources().getDimension(R.dimen.quick_message_button_margin_side);
		int buttonWidthDp = 200;
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(buttonWidthDp,
				TableRow.LayoutParams.MATCH_PARENT);
		rowParams.topMargin = marginDp;
		rowParams.rightMargin = horizontalMarginDp;
		rowParams.leftMargin = horizontalMarginDp;
		int buttonNumber = 0;
		// Two buttons per row; a new row is started on every even index
		TableRow currentRow = new TableRow(this);

		for(Map.Entry<String, Integer> row : userMessages.entrySet()){
			String key = row.getKey();
			int priority = row.getValue();
			ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.QuickMessageBtn);
			Button button = new Button(themedContext);
			button.setText(key);
			button.setTypeface(face);
			int backResId;
			// Priority 2 gives a blue background, 1 gives red, and any other value gives green.
			if(priority == 2){
				backResId = R.drawable.oval_background_left_blue;
			}else if(priority == 1){
				backResId = R.drawable.oval_background_left_red;
			}else{
				backResId = R.drawable.oval_background_left_green;
			}
			button.setBackground(ResourceLoader.getDrawable(getApplicationContext(), backResId));
			// The icon is placed on the left, and its id is resolved by name for this position.
			button.setCompoundDrawablesWithIntrinsicBounds(getDrawableId(buttonIconNames[buttonNumber]), 0, 0, 0);
			button.setOnClickListener(this);

			// Each even index opens a new row and adds it to the table before the button goes in.
			if(buttonNumber%2 == 0){
				currentRow = new TableRow(this);
				buttonsLayout.addView(currentRow);
			}

			currentRow.addView(button, rowParams);
			buttonNumber++;
			// Keyed by message text; keys come from a map's entries, so no two are equal.
			buttonsByKey.put(key, button);
		}
	}

	/**
	 * Sends with an empty attachment path and encrypted set to false, then starts the queue
	 * upload; delivery is not checked.
	 */
	private void broadcastMessage(String messageText){
		if(messageText == null){
			return;
		}
		Intent i = new Intent("com.lannomex.android.action.SEND_MESSAGE");
		i.putExtra("receiver", "admin");
		i.putExtra("fromBrisaRo", true);
		i.putExtra("date_sent", (new Date()).getTime());
		i.putExtra("content", messageText);
		i.putExtra("attachment_path", "");
		i.putExtra("encrypted", false);
		this.sendBroadcast(i, "com.lannomex.android.bormdm.BROADCASTER");
		uploadPendingMessages();
	}
	/**
	 * A runnable posted on the same view re-enables the button after 2000 ms.
	 */
	private void disableTemporarily(final Button button) {
		button.setEnabled(false);
		button.postDelayed(new Runnable() {
			public void run() {
				button.setEnabled(true);
			}
		}, 2000L);
	}
	@Override
	public void onClick(View v) {
		// Any view other than the send button is matched against buttonsByKey, and the matching
		// key text becomes the message.
		if(!v.equals(sendButton)) {
			for(Map.Entry<String, Button> row : buttonsByKey.entrySet()){
				String key = row.getKey();
				Button button = row.getValue();
				if(v.equals(button)){
					sendMessage(key);
					break;
				}
			}
		}else{
			// Typed text is sent and then cleared; clearing triggers afterTextChanged, which
			// disables the send button again.
			if(messageEditText.getText() != null && !messageEditText.getText().toString().isEmpty() ) {
				sendMessage(messageEditText.getText().toString());
				messageEditText.setText("");
			}
		}
		// Runs after every click, including clicks on the send button.
		disableMessageButtons();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_basic_sms_sending);
		Typeface listItemTypeface = Typeface.createFromAsset(getAssets(), "fonts/dosis-medium.otf");
		Typeface headerTypeface = Typeface.createFromAsset(getAssets(), "fonts/dosis-bold.otf");
		buttonsLayout = (TableLayout)findViewById(R.id.buttonsLayout);


		messageEditText = (EditText) findViewById(R.id.newMessageText);
		sendButton = (Button) findViewById(R.id.sendNewMessageButton);
		sendButton.setOnClickListener(this);

		sendButton.setTypeface(headerTypeface);
		messageEditText.setTypeface(listItemTypeface);
		messageEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Send is enabled only while the box holds at least one character.
				int textLength = editable.length();
				boolean textBoxEmpty = (textLength == 0);
				sendButton.setEnabled(!textBoxEmpty);
			}
		});
		userPrefs = new PrefManager(BasicQuickMessageActivity.this);
		Map<String, Integer> messages = userPrefs.getQuickMessages(BasicQuickMessageActivity.this);
		buildButtons(messages, listItemTypeface);
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and 0 passed to
	 * setCompoundDrawablesWithIntrinsicBounds means no icon.
	 */
	private int getDrawableId(String resName){
		return getResources().getIdentifier(resName, "drawable", getPackageName());
	}

}
