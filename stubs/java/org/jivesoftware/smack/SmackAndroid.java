/*
 * Stand-in for SmackAndroid (an Android helper of later Smack releases, absent from Smack 3.2.1):
 * init() makes the smackx providers that MyService reads known to Smack's ProviderManager.
 */
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.MessageEventProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;

public class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			ProviderManager providers = ProviderManager.getInstance();
			providers.addExtensionProvider("x", "jabber:x:event", new MessageEventProvider());
			providers.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
			providers.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
			providers.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());
			providers.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
			instance = new SmackAndroid();
		}
		return instance;
	}
}
