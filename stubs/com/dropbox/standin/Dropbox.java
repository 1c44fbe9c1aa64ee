/**
 * Stand-in for the user's Dropbox, used by DropBoxActivity and the Import*Dropbox_Activity screens.
 * The real SDK (com.dropbox.core:dropbox-core-sdk, served by Maven Central) works only with a
 * Dropbox account's OAuth sign-in and talks only to Dropbox's own HTTPS hosts, which cannot be had
 * here. This plain class keeps the "Dropbox" as the folder DropboxStandIn on the device's external
 * storage, with only the calls those screens make: link state, upload a file into a folder, list a
 * folder and download a file. Folders are given as "/Name".
 */
package com.dropbox.standin;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Dropbox
{
	private final File root = new File(Environment.getExternalStorageDirectory(), "DropboxStandIn");

	/** True when the account is usable: here, when external storage is mounted. */
	public boolean isLinked()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public void upload(File source, String folder, String name) throws IOException
	{
		File dir = new File(root, folder);
		dir.mkdirs();
		copy(source, new File(dir, name));
	}

	/** Names of the files in folder; none when the folder does not exist. */
	public List<String> list(String folder) throws IOException
	{
		if (!isLinked())
			throw new IOException("Not linked");
		List<String> names = new ArrayList<String>();
		File[] files = new File(root, folder).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isFile())
				names.add(files[i].getName());
		}
		return names;
	}

	public void download(String folder, String name, File target) throws IOException
	{
		copy(new File(new File(root, folder), name), target);
	}

	private void copy(File from, File to) throws IOException
	{
		if (!isLinked())
			throw new IOException("Not linked");
		InputStream in = new FileInputStream(from);
		try
		{
			OutputStream out = new FileOutputStream(to);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
