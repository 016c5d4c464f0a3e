/*
 * Shows a navigation drawer list whose rows depend on login state, network connectivity and
 * whether redeeming is allowed in the current country, plus a login/signup panel for logged-out
 * users. resetCurrentStateDrawerList picks one of the static key arrays into currentDrawerList,
 * and the inner adapter reads that shared array for row count, ids, labels and click handling.
 * resetDrawer re-picks the array, redraws the list and sets the panel's visibility; it runs on
 * view creation and on every login status change. Row highlighting and selection go through the
 * listener given to setListener, which getView calls without a null check, so it must be set
 * before rows are drawn.
 */
package net.elrorix.android.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.util.ElrorixNavigationDrawerSelectionListener;
import net.elrorix.android.util.LoginStatusListener;
import net.elrorix.android.view.Elrorix;

public class ElrorixNavigationDrawerFragment extends Fragment implements LoginStatusListener {

	/*
	 * collection
	 * redeem
	 * settings
	 * help
	 */
	private static final int[] DRAWER_LIST_ITEM_LOGOUT = new int[] {
		1, 2, 3
	};
	private static final int[] DRAWER_LIST_ITEM_LOGOUT_NO_REDEEM = new int[] {
		2, 3
	};
	private static final int[] DRAWER_LIST_ITEM_LOGIN = new int[] {
		0, 1, 2, 3
	};
	private static final int[] DRAWER_LIST_ITEM_LOGIN_NO_REDEEM = new int[] {
		0, 2, 3
	};
	/**
	 * Logged in but not connected: only the collection row, whatever the redeem setting.
	 */
	private static final int[] DRAWER_LIST_ITEM_OFFLINE = new int[] {
		0
	};
	private ElrorixNavigationDrawerSelectionListener drawerListener;
	private final DrawerListAdapter adapter = new DrawerListAdapter();
	private ListView mainList;
	private LinearLayout basePanel;
	private Button loginButton;
	private Button signupButton;
	private ElrorixLoginUtils loginUtils;

	/**
	 * Always one of the static arrays, shared by reference with the adapter, so its contents must
	 * not be changed.
	 */
	private int[] currentDrawerList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.navigation_drawer, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mainList = (ListView) view.findViewById(R.id.drawer_main_list);
		mainList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Must run before setAdapter, because getCount reads currentDrawerList and would fail on
		// null.
		resetCurrentStateDrawerList();
		mainList.setAdapter(adapter);
		mainList.setOnItemClickListener(adapter);
		// Checks position 0, whose key depends on the list chosen: logged out with redeeming
		// allowed, it is redeem (1), not collection.
		mainList.setItemChecked(0, true); //checked collection
		basePanel = (LinearLayout) view.findViewById(R.id.drawer_panel);

		loginButton = (Button) view.findViewById(R.id.drawer_panel_login);
		loginButton.setText(Localizer.get(KEYS.LOGIN_LOGINBTN));
		if (loginButton != null) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Elrorix.getInstance().loadLoginPageTab();
					drawerListener.onSelectItem(ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_NONE);
				}
			});
		}

		signupButton = (Button) view.findViewById(R.id.drawer_panel_signup);
		signupButton.setText(Localizer.get(KEYS.HEADER_REGISTER));
		// Only the signup button is wired into the login helper here; the other slots are passed
		// null.
		loginUtils = new ElrorixLoginUtils(getActivity(), null, null, signupButton, null, null, null);
		resetDrawer();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing is handled before onViewCreated creates loginUtils, or when the helper consumes
		// the result itself.
		if (loginUtils == null || loginUtils.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		switch (requestCode) {
		// This single request code is forwarded to the Facebook authorizeCallback; every other
		// code is dropped.
		case 32665:
			ElrorixApplication.getFacebook().authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onUserLoggedInStatusChanged(LoginStatus newStatus) {
		resetDrawer();
	}

	/**
	 * reset things based on login status
	 */
	public void resetDrawer() {
		resetCurrentStateDrawerList();
		adapter.notifyDataSetChanged();
		// The login/signup panel is visible only while logged out.
		basePanel.setVisibility(ElrorixApplication.isLoggedin() ? View.GONE : View.VISIBLE);
	}

	/**
	 * reset the drawer based on logged-in state and national availability
	 */
	private void resetCurrentStateDrawerList() {
		int[] offlineNoTicketList;
		int[] onlineNoTicketList;
		// Example: logged in, connected and redeeming not allowed gives {0, 2, 3}, i.e.
		// collection, settings and help.
		if (ElrorixApplication.canRedeemInCurrentCountryRedeem()) {
			offlineNoTicketList = DRAWER_LIST_ITEM_LOGOUT;
			onlineNoTicketList = DRAWER_LIST_ITEM_LOGIN;
		} else {
			offlineNoTicketList = DRAWER_LIST_ITEM_LOGOUT_NO_REDEEM;
			onlineNoTicketList = DRAWER_LIST_ITEM_LOGIN_NO_REDEEM;
		}
		if (!ElrorixApplication.isLoggedin()) {
			currentDrawerList = offlineNoTicketList;
		} else if (ElrorixApplication.isConnected()) {
			currentDrawerList = onlineNoTicketList;
		} else {
			currentDrawerList = DRAWER_LIST_ITEM_OFFLINE;
		}
	}

	public void setListener(ElrorixNavigationDrawerSelectionListener listener) {
		drawerListener = listener;
	}

	private class DrawerListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			return currentDrawerList.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id is the drawer key, e.g. position 1 in {0, 2, 3} gives 2; positions past the
			// end give 100.
			return (position < currentDrawerList.length ? currentDrawerList[position] : 100);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled row; only its text and selected state are reset below.
			if (convertView != null) {
				view = convertView;
			}
			else {
				view = getActivity().getLayoutInflater().inflate(R.layout.navigation_drawer_row, mainList, false);
			}
			TextView mainText = (TextView) view.findViewById(R.id.drawer_row_text);
			int s = currentDrawerList[position];
			switch (s) {
			case 0:
				mainText.setText(Localizer.get(KEYS.HEADER_COLLECTION));
				break;
			case 1:
				mainText.setText(Localizer.get(KEYS.HEADER_REDEEM));
				break;
			case 2:
				mainText.setText(Localizer.get(KEYS.GENERAL_SETTINGS));
				break;
			case 3:
				mainText.setText(Localizer.get(KEYS.HEADER_HELP));
				break;
			}
			// Highlights the row whose key matches the listener's current selection, so after a
			// change every visible row must be redrawn.
			mainText.setSelected(drawerListener.getCurrentSelectedDrawerKey() == s);
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// Converts the list position to a drawer key before asking the listener to select it;
			// the list is redrawn only if the listener accepts, which refreshes the highlight.
			int s = currentDrawerList[position];
			if (drawerListener != null) {
				if (drawerListener.onSelectItem(s)) {
					notifyDataSetChanged();
				}
			}
		}
	}
}
