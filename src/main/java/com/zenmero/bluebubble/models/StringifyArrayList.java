/*
 * The list of favourite addresses on the settings screen. Its toString joins its items' text, one
 * a line, so contains() can tell whether an address's id or name is already listed; the null
 * "add new" entry adds nothing.
 */
package com.zenmero.bluebubble.models;

import java.util.ArrayList;

public class StringifyArrayList extends ArrayList<Address> {

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Address address : this) {
			if (address != null)
				text.append(address).append('\n');
		}
		return text.toString();
	}
}
