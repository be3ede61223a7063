/*
 * Moves focus from a one-digit PIN field to the next one once a digit is typed.
 */
package com.zenmero.bluebubble.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PinListener implements TextWatcher {

	private final EditText next;

	public PinListener(EditText next) {
		this.next = next;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > 0)
			next.requestFocus();
	}
}
