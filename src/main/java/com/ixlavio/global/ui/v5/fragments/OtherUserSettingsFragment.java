/*
 * Shows a panel of actions for another user: report, block or unblock, and cancel. The panel is
 * built from an arguments bundle that holds the user's id, blocked flag and name.
 * onActivityCreated must read those arguments before initViews runs, because the block label and
 * the block calls depend on them. Report opens a cached options dialog, and the chosen index
 * becomes the report reason. Block and unblock call the app service with the session and user id,
 * and report the outcome through UiUtils. Cancel, a chosen report reason and the block button each
 * back out and remove this fragment.
 */
package com.ixlavio.global.ui.v5.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.R;
import com.ixlavio.global.base.BaseFragment;
import com.ixlavio.global.model.HTTPObject;
import com.ixlavio.global.service.IOncamHTTPResponse;
import com.ixlavio.global.ui.v5.components.OptionsDialog;
import com.ixlavio.global.util.AsyncNetworkThread;
import com.ixlavio.global.util.Log;
import com.ixlavio.global.util.OncamXmppConnection;
import com.ixlavio.global.util.ParcelableException;
import com.ixlavio.global.util.UiUtils;

import java.lang.ref.WeakReference;

/**
 * A Fragment that houses the principal Report and Block UI.
 */
public class OtherUserSettingsFragment extends BaseFragment {

    private static final String tag = OtherUserSettingsFragment.class.getSimpleName();

    /**
     * Argument keys that are read back in onActivityCreated.
     */
    public static final String EXTRA_USER_ID = "OTHER_USER_ID";
    public static final String EXTRA_USER_BLOCKED = "OTHER_USER_BLOCKED";
    public static final String EXTRA_USER_NAME = "OTHER_USER_NAME";

    public static OtherUserSettingsFragment newInstance(final Bundle args) {
        OtherUserSettingsFragment fragment = new OtherUserSettingsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Packs the three values under the EXTRA_ keys so they survive when the fragment is recreated.
     */
    public static OtherUserSettingsFragment newInstance(final int userId, final boolean isBlocked, final String userName) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_USER_ID, userId);
        args.putBoolean(EXTRA_USER_BLOCKED, isBlocked);
        args.putString(EXTRA_USER_NAME, userName);

        return newInstance(args);
    }

    private ProgressBar progressBar;

    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Only inflates here; the views are looked up later in initViews, once the activity
        // exists.
        return inflater.inflate(R.layout.v5_oncam_other_use_settings_fragment, container, false);
    }

    @Override
    public int getEnterAnimation() {
        Log.TRACE(tag, "");
        return R.anim.translate_top_down;
    }

    @Override
    public int getExitAnimation() {
        Log.TRACE(tag, "");
        return R.anim.translate_bottom_up;
    }

    // UI

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        // With no arguments the fields keep their defaults (id 0, not blocked, null name), and the
        // views are still set up.
        if (null != args) {
            userId = args.getInt(EXTRA_USER_ID, -1);
            // A missing id defaults to -1 and is rejected here with a toast and a back press. An
            // id of 0 passes this check, but blockUser and unblockUser send requests only for
            // positive ids.
            if (0 > userId) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.v5_other_user_info_error),
                        Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
                return;
            }
            blocked = args.getBoolean(EXTRA_USER_BLOCKED, false);
            userName = args.getString(EXTRA_USER_NAME, "");
        }

        initViews();
    }

    private View.OnClickListener clickListener;

    private TextView reportUserView;
    private TextView blockUserView;
    private TextView cancelView;

    /**
     * Filled from the arguments in onActivityCreated. blocked picks the button label and decides
     * whether a tap blocks or unblocks.
     */
    private int userId;
    private boolean blocked;
    private String userName;

    private void initViews() {
        View rootView = getView();

        // 1. progress bar
        progressBar = (ProgressBar) rootView.findViewById(R.id.v5_pb_progress);

        // 2. fields
        clickListener = new View.OnClickListener() {

            // One listener serves all three rows and dispatches on the id of the tapped view.
            @Override
            public void onClick(final View v) {
                final int id = v.getId();
                if (R.id.v5_report_user == id) {
                    showReportDialog(OtherUserSettingsFragment.this);
                } else if (R.id.v5_block_user == id) {
                    onBlockButtonClicked();
                } else if (R.id.v5_cancel_dialog == id) {
                    // Removes this fragment in its own transaction before going back.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    FragmentTransaction tx = fragmentManager.beginTransaction();
                    tx.remove(OtherUserSettingsFragment.this);
                    tx.commit();

                    getActivity().onBackPressed();
                }
            }
        };

        reportUserView = (TextView) rootView.findViewById(R.id.v5_report_user);
        blockUserView = (TextView) rootView.findViewById(R.id.v5_block_user);
        // An already blocked user gets the unblock label, since the same button toggles.
        blockUserView.setText(blocked ? getResources().getString(R.string.unblock) : getResources().getString(R.string.block));
        cancelView = (TextView) rootView.findViewById(R.id.v5_cancel_dialog);

        reportUserView.setOnClickListener(clickListener);
        blockUserView.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
    }

    /**
     * Created on the first report tap and reused afterwards, so its options, title and listener
     * are set only once.
     */
    private OptionsDialog reportDialog = null;

    private static void showReportDialog(final OtherUserSettingsFragment parent) {
        // The cached dialog's listener holds the fragment only weakly. The isAdded check then
        // skips the report if the fragment has been collected or detached.
        final WeakReference<OtherUserSettingsFragment> weakRef = new WeakReference<OtherUserSettingsFragment>(parent);
        if (null == parent.reportDialog) {
            parent.reportDialog = new OptionsDialog(parent.getActivity(),
                    parent.getResources().getStringArray(R.array.report_inappropriate));
            // Set a custom title
            parent.reportDialog.setTitle(parent.getResources().getString(R.string.report_inappropriate_title));
            // listener for options click
            parent.reportDialog.setOptionListener(new OptionsDialog.OptionSelectedListener() {

                @Override
                public void onOptionSelected(final int which) {
                    if (null != weakRef.get() && weakRef.get().isAdded()) {
                        // Option indexes start at 0 and reasons start at 1, so picking the first
                        // entry sends reason 1 and the third sends reason 3.
                        submitReport(weakRef.get(), which + 1);
                    }
                }

            });
        }
        // Builds and shows the dialog
        parent.reportDialog.buildDialog().show();
    }

    /**
     * Submits an user report for the other user
     *
     * @param reason The reason for the report
     */
    private static void submitReport(OtherUserSettingsFragment parent, final int reason) {
        // The report is sent first, and the confirmation is shown without waiting for the reply,
        // so the same message appears whatever the server answers.
        AlertDialog.Builder builder = new AlertDialog.Builder(parent.getActivity());
        builder.setMessage(R.string.report_inappropriate_confirmation);
        // A null listener means OK only dismisses the confirmation.
        builder.setPositiveButton(R.string.ok, null);
        sendInappropriateReport(reason);
        builder.show();
        parent.getActivity().onBackPressed();
        parent.getActivity().getSupportFragmentManager().beginTransaction().remove(parent).commit();
    }

    private void onBlockButtonClicked() {
        // Chooses by the flag from the arguments; the flag is not changed here after the call.
        if (blocked) {
            unblockUser(userId, userName);
        } else {
            blockUser(userId, userName);
        }
        // Leaves the panel at once; the block or unblock outcome arrives later through the service
        // callbacks.
        getActivity().onBackPressed();
        getActivity().getSupportFragmentManager().beginTransaction().remove(OtherUserSettingsFragment.this).commit();
    }

    private void unblockUser(final int userId, final String name) {
        final WeakReference<OtherUserSettingsFragment> userSettingsRef = new WeakReference<OtherUserSettingsFragment>(this);
        if (null != userSettingsRef && null != userSettingsRef.get()) {
            // Sends only for a positive id with an authenticated XMPP connection; otherwise
            // nothing is sent and a no-connection toast is shown.
            if (userId > 0 && OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
                try {
                    OncamApplication.getInstance().getService().v4_unblockUser(true,
                            OncamApplication.getInstance().getSession(), userId, new IOncamHTTPResponse.Stub() {

                                @Override
                                public void onResult(final boolean previouslyQueuedRequest, final HTTPObject result,
                                        final Bundle extras) throws RemoteException {
                                    // A success is posted to the AsyncNetworkThread USER_ACTIONS
                                    // thread before UiUtils is told.
                                    AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.USER_ACTIONS).post(new Runnable() {

                                        @Override
                                        public void run() {
                                            UiUtils.onUnblocked(true, name);
                                        }
                                    });
                                }

                                @Override
                                public void onBulkResult(final boolean previouslyQueuedRequest,
                                        final HTTPObject[] results, final Bundle extras) throws RemoteException {
                                }

                                @Override
                                public void onError(final ParcelableException error) throws RemoteException {
                                    // On an error the exception goes to the app exception trap and
                                    // a failed unblock is reported directly from the callback.
                                    OncamApplication.exceptionTrap(error.getException());
                                    UiUtils.onUnblocked(false, name);
                                }
                            });

                } catch (Exception e) {
                    // Any exception while making the call is reported as a failed unblock, just
                    // like onError.
                    e.printStackTrace();
                    UiUtils.onUnblocked(false, name);
                }
            } else {
                // The toast needs the fragment's activity and string, so it is shown only while
                // the weak reference still resolves.
                if (null != userSettingsRef && null != userSettingsRef.get()) {
                    Toast.makeText(userSettingsRef.get().getActivity(),
                            userSettingsRef.get().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    private void blockUser(final int userId, final String name) {
        final WeakReference<OtherUserSettingsFragment> userSettingsRef = new WeakReference<OtherUserSettingsFragment>(this);
        // Same conditions and callback flow as unblockUser, but with the blocking service call and
        // UiUtils.onBlocked.
        if (userId > 0 && OncamXmppConnection.getInstance().isConnectedAndAuthenticated()) {
            try {
                OncamApplication.getInstance().getService().v4_blockUser(true,
                        OncamApplication.getInstance().getSession(), userId, new IOncamHTTPResponse.Stub() {

                            @Override
                            public void onResult(final boolean previouslyQueuedRequest, final HTTPObject result,
                                    final Bundle extras) throws RemoteException {
                                AsyncNetworkThread.getInstance(AsyncNetworkThread.AsyncThreadType.USER_ACTIONS).post(new Runnable() {

                                    @Override
                                    public void run() {
                                        UiUtils.onBlocked(true, name);
                                    }
                                });
                            }

                            // Bulk results are not handled for this call.
                            @Override
                            public void onBulkResult(final boolean previouslyQueuedRequest, final HTTPObject[] results,
                                    final Bundle extras) throws RemoteException {
                            }

                            @Override
                            public void onError(final ParcelableException error) throws RemoteException {
                                OncamApplication.exceptionTrap(error.getException());
                                UiUtils.onBlocked(false, name);
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
                UiUtils.onBlocked(false, name);
            }
        } else {
            if (null != userSettingsRef.get()) {
                Toast.makeText(userSettingsRef.get().getActivity(),
                        userSettingsRef.get().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the report with the current session and reason. The reply is only logged, and failures
     * are logged and never reach the user.
     */
    private static void sendInappropriateReport(final int reason) {
        Log.INFO(tag, "");

        try {

            OncamApplication.getInstance().getService().reportInappropriate(OncamApplication.getInstance().getSession(), reason, new IOncamHTTPResponse.Stub() {

                @Override
                public void onBulkResult(final boolean previouslyQueuedRequest, final HTTPObject[] results,
                        final Bundle extras) throws RemoteException {
                }

                @Override
                public void onError(final ParcelableException error) throws RemoteException {
                    // A failure is logged and its exception is handed to the app exception trap.
                    Log.ERROR(tag, "SendInappropriate : onError");
                    OncamApplication.exceptionTrap(error.getException());
                }

                @Override
                public void onResult(final boolean previouslyQueuedRequest, final HTTPObject result,
                        final Bundle extras) throws RemoteException {
                    Log.INFO(tag, "SendInappropriate : onResult");
                }
            });

        } catch (RemoteException e) {
            // RemoteException is caught before the general case so the two kinds of failure log
            // different messages.
            Log.ERROR(tag, "SendInappropriate : RemoteException");
            e.printStackTrace();
        } catch (Exception e) {

            Log.ERROR(tag, "SendInappropriate : Exception");
            e.printStackTrace();
        }

    }
}
