/*
 * Lets the user pick which group is active and shows the groups as a check list. onCreate starts a
 * chain of Retrofit calls: getGroups loads the group list, then getActiveGroup loads the active
 * group's ID, then buildList turns both into list rows. Tapping a row asks for confirmation; on
 * OK, setActiveGroup sends the change and, once the server accepts it, rebuilds the list with the
 * new check mark. Each request failure goes through one of the handleResponse overloads, and every
 * call site passes true, so closing the error dialog also closes the activity.
 */
package com.ixrevio.android;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixrevio.android.account.ELabAccount;
import com.ixrevio.android.net.NetworkClient;
import com.ixrevio.android.net.model.Group;
import com.ixrevio.android.net.model.GroupComparator;
import com.ixrevio.android.net.model.PagedResponse;
import com.ixrevio.android.util.NetUtils;
import com.ixrevio.android.widget.sectionedlist.BaseListItem;
import com.ixrevio.android.widget.sectionedlist.OneLineListItemCheck;
import com.ixrevio.android.widget.sectionedlist.SectionedListAdapter;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeGroupActivity extends AppCompatActivity {

    private static final String TAG = "ChangeGroupActivity";

    private Context mCtx;

    /**
     * ID of the server's active group, or -1 before it is known; it is set only after a successful
     * getActiveGroup or setActiveGroup, and buildList compares each group's ID against it.
     */
    private int activeGroup = -1;
    /**
     * Filled by getGroups before buildList runs; buildList reads it and sorts it in place.
     */
    private List<Group> groups;
    private boolean needsUpdate = false;

    private ListView mLv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;

        setContentView(R.layout.group_change_view);

        mLv = (ListView)findViewById(R.id.listview_groups);
        // Each row carries its own action, so the listener only forwards the click; an item that
        // is not a BaseListItem does nothing.
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object o = mLv.getItemAtPosition(position);

                if (o instanceof BaseListItem) {
                    ((BaseListItem) o).executeClickAction();
                }
            }
        });

        TextView titleTv = (TextView)findViewById(R.id.textview_inventory_title);
        titleTv.setText(R.string.title_activity_change_group);

        // Starts the getGroups, getActiveGroup, buildList chain, so the list stays empty until
        // both requests have succeeded.
        getGroups();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsUpdate) {
            getGroups();
        }
    }

    private void getGroups() {
        // Passes 0 as the page argument, so only that single page of the paged response is read.
        Call<PagedResponse<List<Group>>> call = NetworkClient.getGroupService().getGroups(ELabAccount.getAuthToken(mCtx), 0);

        call.enqueue(new Callback<PagedResponse<List<Group>>>() {
            @Override
            public void onResponse(Call<PagedResponse<List<Group>>> call, Response<PagedResponse<List<Group>>> response) {
                if (response.isSuccessful()) {
                    // Stored before the second request because buildList reads this field once the
                    // active group arrives.
                    groups = response.body().data;

                    getActiveGroup();
                } else {
                    // An unsuccessful HTTP status is shown as a dialog and the activity is then
                    // finished.
                    handleResponse(response.code(), true);
                }
            }

            @Override
            public void onFailure(Call<PagedResponse<List<Group>>> call, Throwable t) {
                handleResponse(t, true);
            }
        });
    }

    private void getActiveGroup() {
        Call<Group> call = NetworkClient.getGroupService().getActiveGroup(ELabAccount.getAuthToken(mCtx));

        call.enqueue(new Callback<Group>() {
            @Override
            public void onResponse(Call<Group> call, Response<Group> response) {
                if (response.isSuccessful()) {
                    // The list is built only after this ID is known, so the check marks are right
                    // on first display.
                    activeGroup = response.body().getGroupID();
                    buildList();
                } else {
                    handleResponse(response.code(), true);
                }
            }

            @Override
            public void onFailure(Call<Group> call, Throwable t) {
                handleResponse(t, true);
            }
        });
    }

    private void setActiveGroup(final int groupID) {
        Call<Void> call = NetworkClient.getGroupService().setActiveGroup(ELabAccount.getAuthToken(mCtx), groupID);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // The server gave no body, so the local ID is updated only after a successful
                    // status, and the list is rebuilt to move the check mark.
                    activeGroup = groupID;
                    buildList();
                } else {
                    handleResponse(response.code(), true);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                handleResponse(t, true);
            }
        });
    }

    /**
     * Build the list that shows the groups.
     */
    private void buildList() {
        List<BaseListItem> listItems = new ArrayList<>();

        // Flags are reset on every rebuild because activeGroup may have changed; with IDs 3, 7 and
        // 9 and activeGroup 7, only group 7 ends up active.
        for (Group g : groups) {
            g.setActive(g.getGroupID() == activeGroup);
        }

        // Sorting reorders the shared groups list itself, not a copy.
        Collections.sort(groups, new GroupComparator());

        buildGroupsListItems(listItems, groups);

        // Update Adapter
        SectionedListAdapter adapter = new SectionedListAdapter(this, listItems);
        // Set Adapter to ListView
        mLv.setAdapter(adapter);
    }

    private void buildGroupsListItems(List<BaseListItem> listItems, List<Group> groups) {

        for (final Group g : groups) {
            // The checked state is fixed when the row is made; it changes only when buildList runs
            // again.
            OneLineListItemCheck group = new OneLineListItemCheck(g.getName(), g.getGroupID() == activeGroup);

            // The final loop variable g is captured, so each row's dialog sends its own group's
            // ID. Tapping the group that is already active still asks and still sends the request.
            group.setClickAction(new BaseListItem.Action() {
                @Override
                public void execute() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx)
                            .setTitle(R.string.dialog_title_change_group)
                            .setMessage(R.string.dialog_message_change_group)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setActiveGroup(g.getGroupID());
                                }
                            }).setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                int id) {
                                            // Cancelling sends no request and leaves activeGroup
                                            // unchanged.
                                            dialog.cancel();
                                        }
                                    });
                    // create the alert and show it
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            listItems.add(group);
        }
    }

    /**
     * Show an error message for an unsuccessful response code
     */
    private void handleResponse(int code, final boolean finish) {
        final String title;
        final String message;

        // 401 and 403 map to permission denied, 409 to two-factor authentication required, and any
        // other code, such as 500, to a generic error.
        switch (code) {
            case 401:
            case 403:
                title = getResources().getString(R.string.dialog_title_permission_denied);
                message = getResources().getString(R.string
                        .alert_message_change_group_permission_denied);
                break;
            case 409:
                title = getResources().getString(R.string.dialog_title_generic_error);
                message = getResources().getString(R.string
                        .alert_message_two_factor_auth_required);
                break;
            default:
                title = getResources().getString(R.string.dialog_title_generic_error);
                message = getResources().getString(R.string.error_message_unexpected_error);
                break;
        }

        // The dialog is shown through runOnUiThread, so the call site does not have to be on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFailureDialog(title, message, finish);

            }
        });
    }

    /**
     * Handle the exception and present the correct error message to the user
     */
    private void handleResponse(Throwable t, final boolean finish) {
        final String title;
        final String message;

        // Connection and timeout failures are split by whether a network is available: with a
        // network the message is about a request timeout, without one it reports no connection.
        if (t instanceof ConnectException ||
                t instanceof SocketTimeoutException ||
                t instanceof ConnectTimeoutException) {
            if (NetUtils.isNetworkAvailable(mCtx)) {
                title = mCtx.getResources()
                        .getString(R.string.dialog_title_generic_error);
                message = mCtx.getResources()
                        .getString(R.string.error_message_request_timeout_wifi);
            } else {
                title = mCtx.getResources()
                        .getString(R.string.text_no_internet_connection);
                message = mCtx.getResources()
                        .getString(R.string.error_message_not_connected);
            }
        } else {
            // Any other throwable gets the generic unexpected-error dialog.
            title = mCtx.getResources().getString(R.string.error_title_unexpected_error);
            message = mCtx.getResources().getString(R.string.error_message_unexpected_error);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFailureDialog(title, message, finish);
            }
        });
    }

    private void showFailureDialog(String title, String message, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_elab)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // When finish is true, tapping OK both dismisses the dialog and closes the
                        // activity.
                        if (finish) {
                            finish();
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * Finish the activity and provide animation.
     *
     * @param v Reference to the view
     */
    public void activityFinished(View v) {
        // The transition is overridden right after finish so the activity slides out through the
        // bottom instead of using the default exit animation.
        finish();
        overridePendingTransition(R.anim.anim_do_nothing, R.anim.slide_exit_bottom);
    }
}
