package org.test.flashtest.systeminfo;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Collects vold-mounted paths from /proc/mounts and dev_mount entries from vold.fstab. Call scan()
 * before getMountPaths().
 */
public class MountPointScanner {
    // Mount points read from /proc/mounts and /system/etc/vold.fstab
    private ArrayList<String> mountPaths = new ArrayList<String>();
    private ArrayList<String> fstabPaths = new ArrayList<String>();

    /**
     * Stays null if the canonical path can't be resolved; then no path is excluded as the external
     * root, and load failures go unlogged.
     */
    private String externalRoot;

    // Keep only mount paths also listed in vold.fstab, drop fstab paths
    // already mounted, and drop the external storage root from both lists
    private void pruneDuplicates() {
        // Check through both lists
        for (int i = 0; i < mountPaths.size(); i++) {
            String mp = mountPaths.get(i);
            if (fstabPaths.contains(mp) == false) {
                // i-- after remove, so the element shifted into slot i is not skipped.
                mountPaths.remove(i--);
            } else if (externalRoot != null && externalRoot.length() > 0 && mp.equals(externalRoot)) {
                // External storage will be loaded with Environment.getExternalStorageDirectory()
                mountPaths.remove(i--);
            }
        }
        for (int i = 0; i < fstabPaths.size(); i++) {
            String mp = fstabPaths.get(i);
            // After the first loop every kept mount path is also in fstabPaths, so this empties
            // fstabPaths of them.
            if (mountPaths.contains(mp)) {
                fstabPaths.remove(i--);
            } else if (externalRoot != null && externalRoot.length() > 0 && mp.equals(externalRoot)) {
                // External storage will be loaded with Environment.getExternalStorageDirectory()
                fstabPaths.remove(i--);
            }
        }
    }

    private void loadExternalRoot() {
        try {
            externalRoot = Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (Exception ex) {
        }
    }

    private void loadMountPaths() {
        try {
            File f = new File("/proc/mounts");
            Scanner scan = new Scanner(f);
            while (scan.hasNext()) {
                String line = scan.nextLine();
                // Only block devices mounted by vold are used; the second column is the mount
                // point.
                if (line.startsWith("/dev/block/vold/")) {
                    String[] lineElements = line.split(" ");
                    String element = lineElements[1];

                    element = element.replaceAll(":.*$", "");
                    mountPaths.add(element);
                }
            }
            scan.close();
        } catch (FileNotFoundException e) {
            // Print a log message with the exception
            if (externalRoot != null)
                Log.i(MountPointScanner.class.getCanonicalName(), e.getMessage() + ": assuming " + externalRoot + " is the only mount point");
        } catch (Exception e) {
            if (externalRoot != null)
                Log.e(MountPointScanner.class.getCanonicalName(), e.getMessage() + ": unknown exception while reading mounts file");
        }
    }

    private void loadFstabPaths() {
        try {
            File f = new File("/system/etc/vold.fstab");
            Scanner scan = new Scanner(f);
            while (scan.hasNext()) {
                String line = scan.nextLine();
                // In a dev_mount line the third token is the mount point. Everything from the
                // first colon on is cut, e.g. "/mnt/sdcard:1" becomes "/mnt/sdcard".
                if (line.startsWith("dev_mount")) {
                    String[] tokens = line.split(" ");
                    String element = tokens[2];
                    element = element.replaceAll(":.*$", "");
                    fstabPaths.add(element);
                }
            }
            scan.close();
        } catch (FileNotFoundException e) {
            // Print a log message with the exception
            if (externalRoot != null)
                Log.i(MountPointScanner.class.getCanonicalName(), e.getMessage() + ": assuming " + externalRoot + " is the only mount point");
        } catch (Exception e) {
            if (externalRoot != null)
                Log.e(MountPointScanner.class.getCanonicalName(), e.getMessage() + ": unknown exception while reading mounts file");
        }

    }

    /**
     * Remove all paths that don't exist or are not directories.
     */
    private void removeMissingDirs() {
        for (int i = 0; i < mountPaths.size(); i++) {
            String path = mountPaths.get(i);
            File mountDir = new File(path);
            if (mountDir.exists() && mountDir.isDirectory()) {
                // mount point is OK
            } else {
                // remove the mount point
                mountPaths.remove(i--);
            }
        }
        for (int i = 0; i < fstabPaths.size(); i++) {
            String path = fstabPaths.get(i);
            File mountDir = new File(path);
            if (mountDir.exists() && mountDir.isDirectory()) {
                // mount point is OK
            } else {
                // remove the mount point
                fstabPaths.remove(i--);
            }
        }
    }


    /**
     * Run through the lists and add external mount points
     */
    public void scan() {
        // The external root must be loaded before pruning, and pruning runs before the existence
        // check, so both compare raw path strings.
        loadExternalRoot();
        loadMountPaths();
        loadFstabPaths();
        pruneDuplicates();
        removeMissingDirs();
    }

    /**
     * @return A list of the paths where external mount points were found
     */
    public String[] getMountPaths() {
        // Only mountPaths is returned; null means no external mount points.
        String[] ret = null;
        if (mountPaths.size() > 0) {
            ret = new String[mountPaths.size()];
            mountPaths.toArray(ret);
        }

        return ret;
    }

    /**
     * externalRoot is kept. Without clearing, a second scan() would append to the old entries.
     */
    public void clear() {
        mountPaths.clear();
        fstabPaths.clear();
    }
}
