/*
 * Backs a country list view by showing the current countries list, with one row per country
 * showing its name, and narrowing that list through a name-prefix filter. Every filter pass copies
 * from originalCountries. Publishing a result replaces countries with the filtered copy and also
 * writes it into OncamPhoneVerification.countryList. Mutators change a list under lock and then
 * notify observers unless notifyOnChange was turned off. getPositionForSection lets an index jump
 * to the first name that starts with a given character.
 */
package com.ixlavio.global.country;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixlavio.global.R;
import com.ixlavio.global.ui.OncamPhoneVerification;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Both list fields start as the same list, so insert, remove and clear also change the source
 * that filtering copies from. This holds until the first filter result is published. add and
 * addAll always change that source.
 */
public class CountryAdapter extends BaseAdapter implements Filterable,
		SectionIndexer {

	/**
	 * The source every filter pass copies from; it is assigned only in the constructor.
	 */
	private ArrayList<Country> originalCountries;
	/**
	 * The rows currently shown, which count, item lookup and rendering read; each published filter
	 * result replaces it.
	 */
	private ArrayList<Country> countries;
	private Context context;
	/**
	 * When false, the mutators skip notifying, until an explicit notifyDataSetChanged sets it true
	 * again.
	 */
	private boolean notifyOnChange = true;
	/**
	 * Guards the mutations and the snapshot copies that the filter takes on its worker thread.
	 */
	private final Object lock = new Object();
	/**
	 * Created on the first getFilter call and reused, so all filter requests share one instance.
	 */
	private CountryFilter filter;

	ImageView flagView;
	String sectionLabel;
	int position;
	public String searchText;

	/**
	 * Keeps the caller's list object itself in both fields rather than copying it.
	 */
	public CountryAdapter(Context context, ArrayList<Country> countries) {
		this.countries = countries;
		this.originalCountries = countries;
		this.context = context;
	}

	@Override
	public int getCount() 
	{
		return countries.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Re-enables automatic notification after the observers are told, so one explicit call
		// ends a batch started with setNotifyOnChange(false).
		notifyOnChange = true;
	}

	public void setNotifyOnChange(boolean notifyOnChange) {
		this.notifyOnChange = notifyOnChange;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates the row layout without a parent on each call; the context must be an Activity
		// or the cast fails.
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.country_list_layout, null);

		String name = countries.get(position).getName();
		String code = countries.get(position).getCode();

		TextView countryName = (TextView) view.findViewById(R.id.name);
		countryName.setText(name);

		return view;
	}

	@Override
	public int getPositionForSection(int anSection) {
		// The '#' section points at the top of the list
		if (anSection == '#') {
			return 0;
		}
		// Compares each upper-cased first letter with the section taken as a char code; for
		// section 'B' (66) it returns the first index in current order whose name starts with b or
		// B, and -1 if none does.
		for (int anIndex = 0; anIndex < countries.size(); anIndex++) {
			if (countries.get(anIndex).getName().toUpperCase().charAt(0) == anSection) {
				return anIndex;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int index) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	public void add(Country object) {
		synchronized (lock) {
			// Before any filter result is published this is also the shown list; afterwards the
			// new country appears only after the next filter pass.
			if (originalCountries != null) {
				originalCountries.add(object);
			} else {
				countries.add(object);
			}
		}
		if (notifyOnChange) {
			notifyDataSetChanged();
		}
	}

	public void addAll(Collection<? extends Country> collection) {
		synchronized (lock) {
			// Same visibility rule as add: the source grows at once, the filtered rows only on the
			// next pass.
			if (originalCountries != null) {
				originalCountries.addAll(collection);
			} else {
				countries.addAll(collection);
			}
		}
		if (notifyOnChange) {
			notifyDataSetChanged();
		}
	}

	public void insert(Country object, int index) {
		synchronized (lock) {
			// Changes only the shown list; after filtering, the index counts filtered rows, the
			// next pass rebuilds from the source without this entry, and an index past the size
			// throws IndexOutOfBoundsException.
			if (countries != null) {
				countries.add(index, object);
			} else {
				countries.add(index, object);
			}
		}
		if (notifyOnChange) {
			notifyDataSetChanged();
		}
	}

	public void remove(Country object) {
		synchronized (lock) {
			if (countries != null) {
				// Removes the first equal element; Country does not override equals, so it matches
				// by identity.
				countries.remove(object);
			} else {
				countries.remove(object);
			}
		}
		if (notifyOnChange) {
			notifyDataSetChanged();
		}
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new CountryFilter();
		}
		return filter;
	}
	
    public void clear() {    	
    	synchronized (lock) {
            if (countries != null) {
                // Before any filter result this empties the caller's list and thus the filter
                // source as well, so later filter passes find nothing.
                countries.clear();
            } else {
            	countries.clear();
            }
        }       
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

	/**
	 * <p>
	 * Keeps the countries whose name, or any space-separated word of it,
	 * starts with the supplied prefix.
	 * </p>
	 */
	private class CountryFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {

			FilterResults results = new FilterResults();

			if (countries == null) {
				synchronized (lock) {
					countries = new ArrayList<Country>(originalCountries);
				}
			}

			// A null or empty prefix yields a copy of the whole source, not the source list
			// itself.
			if (prefix == null || prefix.length() == 0) 
			{
				ArrayList<Country> list;
				synchronized (lock) {
					list = new ArrayList<Country>(originalCountries);
				}
				results.values = list;
				results.count = list.size();
			}
			else 
			{
				// Both sides are lowercased with the default locale, so matching ignores case.
				String prefixString = prefix.toString().toLowerCase();				

				ArrayList<Country> values;

				synchronized (lock) {
					// The scan works on a snapshot, so add calls during filtering do not disturb
					// the loop.
					values = new ArrayList<Country>(originalCountries);
				}

				int count = values.size();
				ArrayList<Country> newValues = new ArrayList<Country>();

				for (int i = 0; i < count; i++) {
					
					String data = values.get(i).getName().toLowerCase();
					
					// For prefix "ki", "united kingdom" fails this whole-name test, then its word
					// "kingdom" matches after splitting on single spaces.
					if (data.startsWith(prefixString))
					{
						newValues.add(values.get(i));
					} 
					else 
					{
						String[] words = data.split(" ");
							
						for (String word : words) 
						{
							if (word.startsWith(prefixString)) 
							{
								newValues.add(values.get(i));
								// Stops at the first matching word so a name with several matching
								// words is added only once.
								break;
							}
						}
					}
				}
				
				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) 
		{
			// From here on the shown list is a separate copy, so it no longer shares changes with
			// originalCountries.
			countries = (ArrayList<Country>) results.values;
			OncamPhoneVerification.countryList = countries;
			
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				// An empty result invalidates the view instead of reporting a change.
				notifyDataSetInvalidated();
			}
		}
 	}
	
	
}
