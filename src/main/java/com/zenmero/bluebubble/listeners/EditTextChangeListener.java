/*
 * Clears the error mark an input check set on a field as soon as the user edits that field.
 */
package com.zenmero.bluebubble.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextChangeListener implements TextWatcher {

	private final EditText editText;

	public EditTextChangeListener(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		editText.setError(null);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
