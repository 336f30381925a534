/*
 * File filter that accepts regular files whose last extension, compared without regard to case, is
 * one of the extensions given to the constructor.
 */
package s.f.erp.remote.client.utils;

import java.io.File;
import java.io.FileFilter;

public class FileExtensionFilter implements FileFilter {

    String[] exts = null;

    /**
     * The varargs array is stored and then changed in place, so each entry a caller passes as an
     * array gets a leading dot added.
     */
    public FileExtensionFilter(String... exts) {
        this.exts = exts;

        for (int i = 0; i < exts.length; i++) {
            String ext = exts[i];
            if (!ext.startsWith(".")) {
                exts[i] = "." + ext;
            }
        }
    }

    /**
     * Directories and names without a dot get "", which never matches because every stored
     * extension starts with ".". Example: with "xml", "Doc.XML" is accepted, and "a.tar.gz" is
     * tested as ".gz".
     */
    @Override public boolean accept(File pathname) {
        String ext = "";
        if (pathname.isFile()) {
            String fileName = pathname.getName();
            int dotIndex = fileName.lastIndexOf('.');
            ext = dotIndex > -1 ? fileName.substring(dotIndex, fileName.length()) : "";
        }
        return isExtAccepted(ext);
    }

    private boolean isExtAccepted(String ext) {
        for (String currentExt : exts) {
            if (currentExt.equalsIgnoreCase(ext)) { return true; }
        }
        return false;
    }

}
