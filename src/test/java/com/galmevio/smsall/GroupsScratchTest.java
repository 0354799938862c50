package com.galmevio.smsall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupsScratchTest {
	@Test
	public void smoke() throws Exception {
		AppHost.app().getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString("ident", "9100000001").commit();
		GroupChatActivity chat = GroupsTest.open("9100000001:team", "team", new String[]{"9100000001","x","Ann"}, true);
		chat.chatMessageEditText.setText("hello <*3.png*>");
		chat.sendMessageButtonImageView.performClick();
		AppHost.settle(300);
		assertEquals(1, chat.listview.getAdapter().getCount());
		chat.listview.measure(500, 1000); chat.listview.layout(0,0,500,1000);
		chat.listview.getAdapter().getView(0, null, chat.listview);
		chat.menuButtonImageView.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, menu.getListView().getCount());
		chat.emoticonsButton.performClick();
		Intent i = new Intent(AppHost.app(), GroupChatActivity.class);
		i.putExtra(Constants.INTENT_KEY_MULTIPLE_CONTACTS_LIST, "");
		GroupChatActivity c2 = Robolectric.buildActivity(GroupChatActivity.class, i).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		assertNull(d.findViewById(R.id.listOfUsers));
		((EditText) d.findViewById(R.id.groupNameEditText)).setText("");
		d.findViewById(R.id.creategroup).performClick();
		assertTrue(d.isShowing());
	}
}
