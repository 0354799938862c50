/*
 * Keeps a list of ContactDetails in one file named "test" in the app's cache directory, using Java
 * object serialization. saveObject writes the whole list and reports success, and getObject reads
 * it back. Both methods build the same path, so each save replaces the list stored before it.
 */
package com.galmevio.smsall;

import Classes.ContactDetails;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class Roaster_Cache extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}



	public static boolean saveObject(ArrayList<ContactDetails> Rosters_Contacts, Context mContext) {


		// The name must match the one in getObject, or saved contacts can no longer be read back.
		File cacheFile = new File(mContext.getCacheDir(), "test");

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean saved=true;
		try {
			fos = new FileOutputStream(cacheFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(Rosters_Contacts);
		} catch (Exception e) {
			// Any failure, including a non-serializable element in the list, marks the save as
			// failed.
			saved=false;
		} 
		finally
		{
			try
			{
				if (oos != null)oos.close();
				if (fos != null)fos.close(); 
				// A failed write removes the file, so a later getObject gets null rather than
				// partial data.
				if(!saved)
				{cacheFile.delete();}
			} catch (Exception e1)
			{}
		}

		return saved;
	}



	public static ArrayList<ContactDetails> getObject(Context c) {				//reads the cached roster contacts back from the cache file

		File cacheFile=new File(c.getCacheDir(), "test");
		ArrayList<ContactDetails> Rosters_Contacts=null;
		FileInputStream fis = null;
		ObjectInputStream is = null;
		try {
			try {
				fis = new FileInputStream(cacheFile);
				is = new ObjectInputStream(fis);
				// The cast is unchecked, so only the list's own type is read here; any read or
				// cast failure is caught and leaves the result null.
				Rosters_Contacts =(ArrayList<ContactDetails>)is.readObject();
			} catch (Exception e) {
e.getMessage();
			}
		} finally
		{
			try
			{
				if (fis != null)fis.close();
				if (is != null)is.close();
				
			}
			catch (Exception ex)
			{}
		}

		// This is null when the file is missing or unreadable, so callers must check for it.
		return Rosters_Contacts;
	}



}
