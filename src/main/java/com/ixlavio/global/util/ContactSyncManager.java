/*
 * Reads the device's e-mail and phone rows from the contacts provider into ContactInfo objects,
 * caches that list for in-app use, uploads it as JSON to the web service, and starts invitations
 * by SMS or e-mail. queryPhoneContacts is the one reader: loadContactsAsync and loadContacts run
 * it on the "_syncctc" worker, store the result in the shared contacts field and broadcast
 * "contacts_retrieved", while the two sync methods query afresh each time and never touch the
 * cache. A preference flag records that an asynchronous upload succeeded. The popup methods show
 * an InviteContactDialogFragment, and handleInviteResult passes one returned recipient to
 * inviteBySms or inviteByEmail.
 */
package com.ixlavio.global.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.model.ContactInfo;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.fragments.InviteContactDialogFragment;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An enum with the single constant INSTANCE, so every caller shares the same cache field.
 */
public enum ContactSyncManager {
    INSTANCE;

    public static final String INVITE_CONTACT_RESPONSE_KEY = "INVITECONTACT_RESPONSE_KEY";
    /**
     * Request codes given to startActivityForResult by the ForResult methods, so the calling
     * activity can tell an SMS return from an e-mail return.
     */
    public static final int RESULT_SMS = 1;
    public static final int RESULT_EMAIL = 2;
    private static final String TAG = ContactSyncManager.class.getSimpleName();
    /**
     * Default request code that showContactPopup sets on the target fragment.
     */
    public static final int REQUEST_CODE_INVITE = 10029;
    /**
     * Null until a load finishes; volatile so a list written on a worker thread is seen by callers
     * on other threads. No method here sets it back to null, so later loadContacts calls reuse it
     * instead of querying again.
     */
    private volatile List<ContactInfo> contacts;


    /**
     * Refreshes the cache every time on the "_syncctc" worker and then broadcasts
     * "contacts_retrieved"; it returns at once and offers no callback, so interested code must
     * listen for that broadcast.
     */
    public void loadContactsAsync(final Context context) {
        AsyncNetworkThread.getInstance("_syncctc").post(new Runnable() {
            @Override
            public void run() {
                contacts = queryPhoneContacts();
                Intent intent = new Intent("contacts_retrieved");
                context.sendBroadcast(intent);
            }
        });

    }

    /**
     * loadContacts invokes this on the CONTACTS_CALLBACK worker thread, not on the caller's
     * thread.
     */
    public interface ContactsCallback {
        public void onContactsLoaded(List<ContactInfo> contacts);
    }

    public void loadContacts(final ContactsCallback callback, final Context context) {
        Log.DEBUG(TAG, "Started loading contacts");
        // Copying the field into a local first means the null check and the callback see the same
        // list even if a concurrent load replaces it.
        final List<ContactInfo> cached = contacts;
        if (cached != null) {
            // Even on a cache hit the callback is posted rather than called inline, so the caller
            // always gets its result asynchronously.
            AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CONTACTS_CALLBACK).post(new Runnable() {
                @Override
                public void run() {
                    callback.onContactsLoaded(cached);
                }
            });
            return;
        }

        // Cache miss: query on the "_syncctc" worker, publish to the field, broadcast, then hand
        // over to the callback worker.
        AsyncNetworkThread.getInstance("_syncctc").post(new Runnable() {
            @Override
            public void run() {

                contacts = queryPhoneContacts();
                Intent intent = new Intent("contacts_retrieved");
                context.sendBroadcast(intent);

                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.CONTACTS_CALLBACK).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onContactsLoaded(contacts);
                    }
                });
            }
        });
    }


    /**
     * Builds one ContactInfo per CONTACT_ID from the Data rows whose MIME type is e-mail or phone,
     * sorted by sort_key. The HashMap finds the contact already started for a repeated id, and the
     * LinkedList keeps contacts in the order of their first row. Any exception is logged and the
     * contacts gathered so far are returned, so the result may be partial or empty but is never
     * null.
     */
    private static List<ContactInfo> queryPhoneContacts() {
        Log.TRACE(TAG, "");
        List<ContactInfo> contactInfos = new LinkedList<>();
        HashMap<Long, ContactInfo> contactInfoCollection = new HashMap<>();

        // -- query colums
        String[] projection = new String[]{
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.DATA1,
                ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                ContactsContract.Data.PHOTO_FILE_ID,
                ContactsContract.Data.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.TYPE,
        };

        // filter rows only for e-mails and phones
        final String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        // sort contacts by their names
        final String sortBy = "sort_key";

        // make query parameter
        final Uri uri = ContactsContract.Data.CONTENT_URI;
        final ContentResolver resolver = OncamApplication.getInstance().getContentResolver();
        UiUtils.getMyCountryCode();
        Cursor cursor = null;


        try {
            // The two placeholders bind to the e-mail and phone item types in selectionArgs; a
            // null cursor throws on the next line and ends in the catch with an empty list.
            cursor = resolver.query(uri, projection, ContactsContract.Data.MIMETYPE + " in (?, ?)", selectionArgs, sortBy);
            // Indexes are looked up once; the same DATA1 column holds the address on e-mail rows
            // and the number on phone rows.
            int phoneMimeTypeIdx = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            int contactIdIdx = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            int contactNameIdx = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA1);
            int pictureIdx = cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI);
            int phoneTypeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);


            ContactInfo contactInfo = null;
            Long contactId = null;
            String value, mime;
            int phoneType;

            // loop through results
            if (cursor.moveToFirst()) {
                do {
                    contactId = cursor.getLong(contactIdIdx);

                    // A contact with three rows, say one e-mail and two numbers, yields one
                    // ContactInfo: the first row creates and registers it, the next two only add
                    // values.
                    contactInfo = contactInfoCollection.get(contactId);
                    if (contactInfo == null) {
                        contactInfo = new ContactInfo();

                        // name
                        String name = cursor.getString(contactNameIdx);
                        // The whole display name goes into firstname and lastname stays empty; a
                        // missing name becomes an empty string.
                        if(name==null) name = "";
                        contactInfo.firstname = name;
                        contactInfo.lastname = "";

                        // picture
                        String picUri = cursor.getString(pictureIdx);
                        // Only PHOTO_URI is read; a contact without a photo gets an empty string.
                        if(picUri==null) picUri = "";
                        contactInfo.photoUri = picUri;

                        // init contact, update name
                        contactInfo.id = contactId;
                        // Every e-mail and phone field starts as an empty string rather than null
                        // before any row's value is added.
                        contactInfo.email = "";
                        contactInfo.email1 = "";
                        contactInfo.email2 = "";
                        contactInfo.homePhone1 = "";
                        contactInfo.homePhone2 = "";
                        contactInfo.mobilePhone1 = "";
                        contactInfo.mobilePhone2 = "";
                        // The map finds this contact again for its later rows; the list keeps it
                        // in first-seen, sort_key order.
                        contactInfoCollection.put(contactId, contactInfo);

                        contactInfos.add(contactInfo);
                    }

                    value = cursor.getString(phoneIdx);
                    mime = cursor.getString(phoneMimeTypeIdx);
                    // TYPE is read for every row but only consulted for phone rows.
                    phoneType = cursor.getInt(phoneTypeIdx);

                    if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        contactInfo.addEmail(value);
                    } else {
                        // Type 2 is the provider's mobile type (Phone.TYPE_MOBILE); every other
                        // phone type, such as work, is stored as a home phone.
                        if (phoneType == 2) {
                            try {
                                // Strips spaces, dashes, asterisks and parentheses, so " (555)
                                // 123-4567" becomes "5551234567" while a leading '+' is kept. A
                                // null value throws inside the try, is printed, and is still
                                // passed on as null.
                                value = value.trim();
                                value = value.replace(" ", "");
                                value = value.replace("-", "");
                                value = value.replace("*", "");
                                value = value.replace("(", "");
                                value = value.replace(")", "");
                            }catch (Exception e){e.printStackTrace();}
                            contactInfo.addMobilePhone(value);
                        }else{
                            try {
                                value = value.trim();
                                value = value.replace(" ", "");
                                value = value.replace("-", "");
                                value = value.replace("*", "");
                                value = value.replace("(", "");
                                value = value.replace(")", "");
                            }catch (Exception e){e.printStackTrace();}
                            contactInfo.addHomePhone(value);
                        }
                    }
                } while (cursor.moveToNext());
            }

            Log.DEBUG(TAG, "Number of contacts imported: " + contactInfos.size());

        } catch (final Exception e) {
            Log.ERROR(TAG, "Exception retrieving phone contacts");
            e.printStackTrace();
        } finally {
            // Runs on every path, so the cursor is closed even after a partial read.
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactInfos;
    }

    /**
     * query local contacts and sync it with oncam server
     */
    public static void syncContactsAsync(final Context context) throws JSONException {
        // Only the upload is asynchronous: the contacts query, JSON building and token fetch run
        // on the calling thread before the request is posted to "_netsvc", and a JSONException
        // while building the array reaches the caller.
        Log.TRACE(TAG, "");
        List<ContactInfo> contacts = queryPhoneContacts();

        final JSONArray array = new JSONArray();

        // make a json array
        for (ContactInfo entry : contacts) {
            array.put(entry.toJSON());
        }

        Log.DEBUG(TAG, "Phone contacts retrieved successfully (total contacts: " + contacts.size() + "). Calling webservice to sync contacts.");
        // Runs before the post and blocks the caller, ahead of the worker reading the session
        // token.
        CommonUtils.getTokenInMainProcessSync(true);

        final String countryCode = UiUtils.getMyCountryCode();
        final String mobileNumber = UiUtils.getMyMobileNumber();

        // The V2 call carries the user's country code and mobile number; if either is null the
        // older sendContacts call is used with null in that position.
        if (countryCode != null && mobileNumber != null) {
            AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
                @Override
                public void run() {
                    try {
                        OncamApplication.getInstance().getSession().getWebService()
                                .sendContactsV2(OncamApplication.getInstance().getSession().getUserId(),
                                        countryCode,
                                        mobileNumber,
                                        OncamApplication.getInstance().getSession().getToken(),
                                        array.toString());
                        // save that you've synced contacts.
                        markContactsSynced();
                        // The flag is set and the broadcast sent only after the service call
                        // returns without throwing; a failure is printed and leaves the flag
                        // unchanged.
                        context.sendBroadcast(new Intent("contacts_retrieved"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            AsyncNetworkThread.getInstance("_netsvc").post(new Runnable() {
                @Override
                public void run() {
                    try {
                        OncamApplication.getInstance().getSession().getWebService()
                                .sendContacts(OncamApplication.getInstance().getSession().getUserId(),
                                        null,
                                        OncamApplication.getInstance().getSession().getToken(),
                                        array.toString());
                        // save that you've synced contacts.
                        markContactsSynced();
                        context.sendBroadcast(new Intent("contacts_retrieved"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Logged as soon as the request is queued, before the upload has run.
        Log.DEBUG(TAG, "Successfully synced phone contacts.");

    }

    /**
     * Same query and upload as syncContactsAsync but entirely on the calling thread, which blocks
     * until the service call returns; there is no token refresh, no synced flag, no broadcast, and
     * nothing here catches a failure of the call.
     */
    public static void syncContactsNow(final Context context) throws JSONException {
        Log.TRACE(TAG, "");
        List<ContactInfo> contacts = queryPhoneContacts();

        final JSONArray array = new JSONArray();

        // make a json array
        for (ContactInfo entry : contacts) {
            array.put(entry.toJSON());
        }

        Log.DEBUG(TAG, "Phone contacts retrieved successfully (total contacts: " + contacts.size() + "). Calling webservice to sync contacts.");

        final String countryCode = UiUtils.getMyCountryCode();
        final String mobileNumber = UiUtils.getMyMobileNumber();

        if (countryCode != null && mobileNumber != null) {

            OncamApplication.getInstance().getSession().getWebService()
                    .sendContactsV2(OncamApplication.getInstance().getSession().getUserId(),
                            countryCode,
                            mobileNumber,
                            OncamApplication.getInstance().getSession().getToken(),
                            array.toString());

        } else {

            OncamApplication.getInstance().getSession().getWebService()
                    .sendContacts(OncamApplication.getInstance().getSession().getUserId(),
                            null,
                            OncamApplication.getInstance().getSession().getToken(),
                            array.toString());

        }

        Log.DEBUG(TAG, "Successfully synced phone contacts.");

    }

    public void showContactPopup(Fragment parent, ContactInfo contact) {
        // REQUEST_CODE_INVITE is the code the dialog reports back to parent.
        showContactPopup(parent, contact, REQUEST_CODE_INVITE);
    }

    /**
     * addInviteOptions tells whether the contact yielded any invite option; the dialog is shown
     * only then, otherwise an invalid-contact toast appears if the parent still has an activity.
     */
    public void showContactPopup(final Fragment parent, final ContactInfo contact, final int code) {
        Log.TRACE(TAG, "");

        InviteContactDialogFragment popup = new InviteContactDialogFragment();
        popup.setTargetFragment(parent, code);

        boolean added = popup.addInviteOptions(contact);

        if (added) {
            popup.show(parent.getFragmentManager(), "mute_dropin_popup");
        } else if (parent != null && parent.getActivity() != null) {
            Toast.makeText(parent.getActivity(), R.string.invalid_contact_alert, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike the fragment variants, results go to listener and the dialog is shown even when
     * addInviteOptions adds nothing.
     */
    public void showContactPopup(FragmentManager fm, InviteContactDialogFragment.InviteListener listener, ContactInfo contact) {
        Log.TRACE(TAG, "");

        InviteContactDialogFragment popup = new InviteContactDialogFragment();
        popup.setListener(listener);

        popup.addInviteOptions(contact);

        popup.show(fm, "mute_dropin_popup");
    }

    /**
     * reg receives the outcome from inviteBySms or inviteByEmail; nothing is reported to it when
     * no invite is sent.
     */
    public void handleInviteResult(Context context, IOncamHTTPResponse.Stub reg, int requestCode, Intent data) {
        Log.TRACE(TAG, "");

        // 10024 or no intent (the picker was backed out of) sends no invite; 10023 invites by
        // e-mail, anything else by SMS
        if (requestCode != InviteContactDialogFragment.REQUEST_CANCEL && data != null) {
            // data carries a single recipient in "InviteUserData".
            String[] result = new String[1];
            // Holds null if the extra is missing, and that null is passed on as the single
            // recipient.
            result[0] = data.getStringExtra(InviteContactDialogFragment.EXTRA_INVITE_USER_DATA);

            if (requestCode == InviteContactDialogFragment.REQUEST_EMAIL) {
                inviteByEmail(context, result, reg);
            } else {
                inviteBySms(context, result, reg);
            }
        }
    }

    /**
     * With exactly one recipient the SMS app opens prefilled and success is reported at once,
     * before the user sends anything; with zero or several, the numbers go as a JSON array string
     * to the service's inviteByContacts together with callback. Any exception, such as no activity
     * handling the intent, becomes callback.onError.
     */
    public void inviteBySms(Context context, String[] recipients, IOncamHTTPResponse.Stub callback) {
        try {
            JSONArray phoneNumbers = new JSONArray();
            for (int i = 0; i < recipients.length; i++) {
                phoneNumbers.put(i, recipients[i]);
            }
            if (phoneNumbers.length() == 1) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", phoneNumbers.getString(0));
                sendIntent.putExtra("sms_body", context.getString(R.string.invitation_sms_message_new));
                context.startActivity(sendIntent);
                callback.onResult(true, null, null);
            } else {
                OncamApplication.getInstance().getService().
                        inviteByContacts(OncamApplication.getInstance().getSession(),
                                phoneNumbers.toString(),
                                context.getString(R.string.invitation_sms_message),
                                callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // A failure while reporting the error is only printed.
                callback.onError(new ParcelableException(e));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Mirrors inviteBySms: one address opens a chooser of mail apps with subject and body filled
     * in and reports success immediately; zero or several go to the service's inviteByEmail as a
     * JSON array string.
     */
    public void inviteByEmail(Context context, String[] recipients, IOncamHTTPResponse.Stub callback) {
        try {
            JSONArray emailAddresses = new JSONArray();
            for (int i = 0; i < recipients.length; i++) {
                emailAddresses.put(i, recipients[i]);
            }
            if (emailAddresses.length() == 1) {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("plain/text");

                it.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddresses.get(0).toString()});
                it.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invitation_subject));
                it.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invitation_email_message));
                context.startActivity(Intent.createChooser(it, "Send mail..."));
                callback.onResult(true, null, null);
            } else {
                OncamApplication.getInstance().getService().
                        inviteByEmail(OncamApplication.getInstance().getSession(),
                                emailAddresses.toString(),
                                context.getString(R.string.invitation_email_message),
                                callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                callback.onError(new ParcelableException(e));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * context must be an Activity, since the SMS app is started for result with RESULT_SMS; any
     * other context throws ClassCastException, which is caught and printed. No callback is made;
     * the activity's onActivityResult receives the outcome.
     */
    public void inviteBySmsForResult(Context context, String[] recipients, IOncamHTTPResponse.Stub callback) {
        try {
            JSONArray phoneNumbers = new JSONArray();
            for (int i = 0; i < recipients.length; i++) {
                phoneNumbers.put(i, recipients[i]);
            }
            if (phoneNumbers.length() > 0) {
                // The address part is the numbers joined by ';', e.g. smsto:123;456. Nothing happens
                // for an empty array.
                Uri uri = Uri.parse("smsto:" + TextUtils.join(";", recipients));
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                sendIntent.putExtra("sms_body", context.getString(R.string.invitation_sms_message_new));
                ((Activity) context).startActivityForResult(sendIntent, RESULT_SMS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like inviteBySmsForResult but by e-mail with RESULT_EMAIL; only the first address goes into
     * EXTRA_EMAIL even when several are given, and an empty array starts nothing.
     */
    public void inviteByEmailForResult(Context context, String[] recipients) {
        try {
            JSONArray emailAddresses = new JSONArray();
            for (int i = 0; i < recipients.length; i++) {
                emailAddresses.put(i, recipients[i]);
            }
            if (emailAddresses.length() > 0) {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("plain/text");

                it.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddresses.get(0).toString()});
                it.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invitation_subject));
                it.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invitation_email_message));

                ((Activity) context).startActivityForResult(it, RESULT_EMAIL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set only after a successful upload in syncContactsAsync; no method here clears it.
     */
    private static final String KEY_IS_SYNCED = "hasSyncedContacts";

    public static boolean hasSyncedContacts() {
        // False when the key has never been written.
        return new PreferenceStore().getBoolean(KEY_IS_SYNCED, false);
    }

    public static void markContactsSynced() {
        Log.DEBUG(TAG, "");
        new PreferenceStore().edit().putBoolean(KEY_IS_SYNCED, true).commit();
    }

}
