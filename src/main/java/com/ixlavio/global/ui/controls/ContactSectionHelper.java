package com.ixlavio.global.ui.controls;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Alphabet index for a sorted contact list. It keeps one section per first letter of the full
 * name ("#" for names that do not start with a letter), shows the letters in the side list
 * and scrolls the contact list to a letter when it is tapped. setPeople must be called again
 * after each sort or filter so positions match the rows on screen.
 */
public class ContactSectionHelper {

	private static final String TAG = ContactSectionHelper.class.getSimpleName();

	private final ListView sectionList;
	private final BaseAdapter adapter;
	private final ListView contactList;
	private final ArrayAdapter<String> letterAdapter;

	private final ArrayList<String> sections = new ArrayList<String>();
	// first row of each section, parallel to sections
	private final ArrayList<Integer> sectionStarts = new ArrayList<Integer>();
	// section index of each row
	private int[] rowSections = new int[0];

	public ContactSectionHelper(Context context, ListView sectionList, BaseAdapter adapter, ListView contactList) {
		this.sectionList = sectionList;
		this.adapter = adapter;
		this.contactList = contactList;
		letterAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, sections) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setGravity(Gravity.CENTER);
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				v.setMinHeight(0);
				v.setPadding(0, 0, 0, 0);
				return v;
			}
		};
		if (sectionList != null) {
			sectionList.setAdapter(letterAdapter);
			sectionList.setDivider(null);
			sectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					scrollToSection(position);
				}
			});
		}
	}

	/** Rebuilds the sections from the list as it is now ordered. */
	public void setPeople(List<PeopleInfo> people) {
		sections.clear();
		sectionStarts.clear();
		rowSections = new int[people == null ? 0 : people.size()];
		for (int i = 0; i < rowSections.length; i++) {
			String letter = letterOf(people.get(i));
			if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(letter)) {
				sections.add(letter);
				sectionStarts.add(i);
			}
			rowSections[i] = sections.size() - 1;
		}
		Log.DEBUG(TAG, "sections: " + sections);
		letterAdapter.notifyDataSetChanged();
	}

	public Object[] getSections() {
		return sections.toArray();
	}

	/** The first row of the section, found in the list given (the adapter's current rows). */
	public int getPositionForSection(int section, List<PeopleInfo> people) {
		if (section < 0 || section >= sections.size() || people == null) return 0;
		String letter = sections.get(section);
		for (int i = 0; i < people.size(); i++) {
			if (letterOf(people.get(i)).equals(letter)) return i;
		}
		return sectionStarts.get(section);
	}

	public int getSectionForPosition(int position) {
		if (rowSections.length == 0) return 0;
		if (position < 0) position = 0;
		if (position >= rowSections.length) position = rowSections.length - 1;
		return rowSections[position];
	}

	private void scrollToSection(int section) {
		if (section < 0 || section >= sectionStarts.size() || contactList == null) return;
		contactList.setSelection(sectionStarts.get(section));
		adapter.notifyDataSetChanged();
	}

	private static String letterOf(PeopleInfo info) {
		String name = info == null ? null : info.getFirstName();
		if (name == null || name.trim().length() == 0) name = info == null ? null : info.getLastName();
		if (name == null || name.trim().length() == 0) return "#";
		char c = Character.toUpperCase(name.trim().charAt(0));
		return Character.isLetter(c) ? String.valueOf(c) : "#";
	}
}
