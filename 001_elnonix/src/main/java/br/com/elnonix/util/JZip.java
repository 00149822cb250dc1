/*
 * Collects the files under a root directory whose modification time, formatted as yyyyMMdd-HHmmss,
 * is at or after a cutoff string. It can print the collected names or pack them into a zip
 * (patch.zip by default) with paths relative to the root. setPath must be called first, because it
 * sets rootFile and rootLength, which every scan uses. The file set is built on first use and then
 * reused, so later setDate calls do not change it.
 */
package br.com.elnonix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JZip {
	
	/**
	 * This fixed-width format makes string order match time order, which the cutoff test and the
	 * TreeSet ordering rely on.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd-HHmmss");

    private File rootFile;
    
    private int rootLength;
    
    private Set<String> fileSet;
    
    private String path;
    
    private String name;
    
    private String date; 
    
    private PrintStream out = System.out;

	public void max() {
		
		// An empty tree yields 0, which prints as the epoch.
		Date lastModified = new Date(lastModified(rootFile, 0));

		out.println("Path = " + rootFile.getAbsolutePath());
		out.println("Max = " + dateFormatter.format(lastModified));

	}

	public void show() throws IOException {

		for (String key : getFileSet()) {
			out.println(key);
		}
		
	}

	public void zip() throws IOException {

        File zipfile = new File(getName());

        ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipfile));
        
        try {
        	for (String item : getFileSet()) {
        		// Each set entry is "date|path", and the part after the bar is the root-relative
        		// path starting with a separator.
        		String fileName = item.split("\\|")[1];
        		addFileToZip(zipStream, fileName);
        	}

        	zipStream.finish();
        } finally {
        	zipStream.close();
        }

        out.println("\nFile " + zipfile.getAbsolutePath() + " created!");
        
	}


	private void addFileToZip(ZipOutputStream zos, String fileName) throws IOException {
		
        // Removes the leading separator, so "/src/A.java" becomes the entry "src/A.java".
        String entryName = fileName.substring(1).trim();
		out.println(entryName);
        
        // Joins the root and the relative path to rebuild the file location, for example root
        // /work plus /src/A.java gives /work/src/A.java.
        File file = new File(rootFile + fileName);
        ZipEntry entry = new ZipEntry(entryName);
        
        // Copies the file's modification time into the entry so that extracted files keep it.
        entry.setTime(file.lastModified());

        zos.putNextEntry(entry);
        
        writeFileToOutputStream(zos, file);

	}
	
    private void writeFileToOutputStream(OutputStream os, File file) throws IOException {

        FileInputStream in = new FileInputStream(file);
        byte[] buffer = new byte[8*1024];
        int r;

        try {
            // read returns -1 at end of file, which ends the loop.
            while ((r = in.read(buffer)) > 0) {
                os.write(buffer, 0, r);
            }
        } finally {
            in.close();
        }
    }

	// Separa a data do nome com "|"; o TreeSet ordena pela data
	private void addToFileSet(File file) {
		
		if (file.isDirectory()) {
			
			for (File f : file.listFiles()) {
				addToFileSet(f);
			}
    		
    	} else if (file.isFile()) {
    		
    		String dt = dateFormatter.format(new Date(file.lastModified())); 
    		
    		// With the default empty cutoff, every file passes. A cutoff that gives only the day
    		// part still includes that whole day, because a shorter prefix sorts before its
    		// extensions.
    		if (dt.compareTo(getDate()) >= 0) {
    			// rootLength is the length of the root's absolute path, so stripping it leaves the
    			// relative path with its leading separator.
    			String entryname = file.getAbsolutePath().substring(rootLength);
    			fileSet.add(dt + "|" + entryname);
    		}
    		
    	}
    }

	private long lastModified(File file, long lastModified) {

		if (file.isFile()) {
			long m = file.lastModified();
			if (m > lastModified) {
				lastModified = m;	
			} 
		} else if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				// The running maximum is passed down through each recursive call and returned back
				// up.
				lastModified = lastModified(f, lastModified);
			}
		}

		return lastModified;
	}

	public String getPath() {
		if (path == null) {
			// The default is only returned. It does not call setPath, so rootFile stays unset.
			path = System.getProperty("user.dir");
		}
		return path;
	}

	public void setPath(String path) throws IOException {
		this.path = path;
		this.rootFile = new File(path);
		this.rootLength = rootFile.getAbsolutePath().length(); 
	}

	public String getDate() {
		if (date == null) {
			date = ""; 
		}
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		if (name == null) {
			name = "patch.zip"; 
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	private Collection<String> getFileSet() {
		if (fileSet == null) {
			// Built once and cached. The date prefix keeps the entries ordered oldest first.
			fileSet = new TreeSet<String>();
			addToFileSet(rootFile);
		}
		return fileSet;
	}

}
