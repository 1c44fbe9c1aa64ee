package com.brireRia;

import java.io.File;
import java.io.Serializable;

/**
 * A file in a list of files to import or upload. Serializable, because lists of it travel in
 * Intent extras. selected is 1 when the file is selected, 0 when not.
 */
public class FileData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int fileID;
	public String fileName;
	public String filePath;
	public long fileSize;
	public File file;
	public int selected = 0;

	public FileData()
	{
		
	}
}
