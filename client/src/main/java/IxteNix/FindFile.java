package IxteNix;

import java.io.File;

/**
 * Finds a queued file: where it was saved, or else by its name under the storage folder or the
 * FTP "Uploaded" folder, in their subfolders too.
 */
public class FindFile {

    private final File file;

    public FindFile(File file) {
        this.file = file;
    }

    /**
     * @return the file, or null when it is nowhere to be found.
     */
    public File locatefile() {
        if (file.isFile()) {
            return file;
        }
        File found = search(new File(Settings.getStorageDirectory()));
        return found != null ? found : search(new File(Settings.getFTPMoveDirectory()));
    }

    private File search(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            File found = f.isDirectory() ? search(f) : (f.getName().equals(file.getName()) ? f : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
