/*
 * List screen for the signed-in user's contacts, backed by the shared ContactDataSet. The adapter
 * is built in onCreate and asks the data set for contacts keyed by the session's user id as soon
 * as it is constructed. The data set answers through onDataLoaded or onDataError. Those callbacks
 * replace the friend array and count under the adapter's lock and then refresh the list. Each row
 * shows an avatar loaded by ImageLoader, with the default avatar used as a placeholder, plus the
 * contact's name.
 */
package com.ixlavio.global.ui.v4.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.model.FriendUserInfo;
import com.ixlavio.global.ui.v4.dataset.ContactDataSet;
import com.ixlavio.global.util.UiUtils;

public class ContactListFragment extends BaseListFragment {

    private ContactListAdapter contactAdapter = null;

    private DisplayImageOptions avatarOptions = null;

    {
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar)
                .showImageForEmptyUri(R.drawable.avatar)
                .showImageOnFail(R.drawable.avatar)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so the data request is already under way before the view exists.
        contactAdapter = new ContactListAdapter(ContactDataSet.getInstance(OncamApplication.getInstance()),
                OncamApplication.getInstance().getSession());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v4_oncam_measured_list_fragment, null);

        setListAdapter(contactAdapter);

        return view;
    }


    class ContactListAdapter extends ContactDataSet.BaseDataSetAdapter<FriendUserInfo> {

        /**
         * itemCount and friends are written together under the adapter lock, and the count is kept
         * separately from the array so the two reads stay consistent.
         */
        private int itemCount = 0;
        private FriendUserInfo[] friends = null;

        final ContactDataSet dataSet;
        final OncamSession session;

        public ContactListAdapter(ContactDataSet dataSet, OncamSession session) {
            this.dataSet = dataSet;
            this.session = session;

            // The request is sent from the constructor, so a reply may arrive before the adapter
            // is attached to the list.
            this.dataSet.requestData(this, session.getUserIdValue());
        }

        @Override
        public int getCount() {

            synchronized (this) {
                return itemCount;
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (this) {
                // Returns null until the first load; getView then shows an empty row.
                return this.friends == null ? null : friends[position];
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.v4_basic_contact_list_element, null);
            }

            ImageView userImageView = (ImageView) view.findViewById(R.id.list_item_avatar);
            TextView userNameView = (TextView) view.findViewById(R.id.list_item_text);
            ImageView activityMarkView = (ImageView) view.findViewById(R.id.list_item_activity_mark);

            // A recycled row is cleared first, so an old avatar, name or activity mark does not
            // show while the new image loads or when the item is null.
            userImageView.setImageBitmap(null);
            userNameView.setText(R.string.empty);

            activityMarkView.setVisibility(View.GONE);

            final FriendUserInfo userInfo = (FriendUserInfo) this.getItem(position);

            if (userInfo != null) {

                userImageView.setTag(userInfo);
                ImageLoader.getInstance().displayImage(
                       userInfo.image_url, userImageView, avatarOptions);


                UiUtils.setFullName(userNameView, userInfo.name);
            }

            return view;
        }

        @Override
        public boolean hasMoreData() {
            return false;
        }

        @Override
        public int getStartPage() {
            return 1;
        }

        @Override
        public int getPageSize() {
            return 1;
        }

        @Override
        public void onDataLoaded(int token, FriendUserInfo[] result, Object... args) {
            synchronized (this) {
                this.friends = result;
                // A null result sets the count to 0, which empties the list.
                this.itemCount = result != null ? result.length : 0;
            }
            this.notifyDataSetChanged();
        }

        @Override
        public void onDataError(Exception exception) {
            // The error goes to the application's exception trap and is then treated as an empty
            // result, so the list clears rather than keeping stale rows.
            OncamApplication.exceptionTrap(exception);
            onDataLoaded(0, null, new Object[0]);
        }
    }

}
