/*
 * Accepts file names that end with a dot plus the given extension.
 */
package com.almetix.iapppdf.company.common;

import java.io.File;
import java.io.FilenameFilter;

public class FileNameSelector implements FilenameFilter {
    String extension = ".";
    public FileNameSelector(String fileExtensionNoDot){
    	// "pdf" becomes ".pdf". Matching is case-sensitive, so "A.PDF" is rejected.
    	extension = extension + fileExtensionNoDot;
    }
    public boolean accept(File dir,String name){
        return name.endsWith(extension);
    }
}
