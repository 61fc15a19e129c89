/*
 * Builds a list of storage volume roots, other than the primary external storage directory, by
 * merging three sources in order: /proc/mounts entries under known removable-card paths, the roots
 * of the app's per-volume external files directories on KitKat and above, and the mount points
 * found by MountPointScanner. Each source runs in its own try block, so a failure in one is logged
 * and the later sources still add their paths. A path is appended only if the list does not
 * already hold an equal string, so earlier sources decide the order.
 */
package org.test.flashtest.systeminfo;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import zipper.editor.Main;
import joa.zipper.editor.util.Logger;
import zipper.editor.BuildInfo;

public class StorageVolumes {

    /**
     * 사용할수 있는 영역을 구한다.
     *
     * @return 스토리지 영역
     */
    public static Vector<String> listStorageVolumes() {
        Vector<String> volList = new Vector<>();
        // The primary storage root both seeds the set and is used later to keep that volume out of
        // the result.
        String internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A TreeSet keeps the roots unique and sorted, so the /proc/mounts volumes reach the
        // result in lexical order rather than file order.
        Set<String> roots = new TreeSet<>();
        Set<String> tmpfsList = new HashSet<>();

        roots.add(internalRoot);

        String strExternalStorageDirectory = "/storage/sdcard1";
        String strExternalStorageDirectory2 = "/storage/extsdcard";
        String strExternalStorageDirectory3 = "/storage/sdcard0/external_sdcard";
        String strExternalStorageDirectory4 = "/mnt/extsdcard";
        String strExternalStorageDirectory5 = "/mnt/sdcard/external_sd";
        String strExternalStorageDirectory6 = "/mnt/external_sd";
        String strExternalStorageDirectory7 = "/mnt/media_rw/sdcard1";
        String strExternalStorageDirectory8 = "/removable/microsd";
        String strExternalStorageDirectory9 = "/mnt/emmc";
        String strExternalStorageDirectory10 = "/storage/external_sd";
        String strExternalStorageDirectory11 = "/storage/ext_sd";
        String strExternalStorageDirectory12 = "/storage/removable/sdcard1";
        String strExternalStorageDirectory13 = "/data/sdext";
        String strExternalStorageDirectory14 = "/data/sdext2";
        String strExternalStorageDirectory15 = "/data/sdext3";
        String strExternalStorageDirectory16 = "/data/sdext4";
        // Mount points are matched by prefix against these, so a path mounted below one of them,
        // such as /mnt/media_rw/sdcard1/foo, also qualifies.
        String[] externalSdArr = new String[]{
                strExternalStorageDirectory,
                strExternalStorageDirectory2,
                strExternalStorageDirectory3,
                strExternalStorageDirectory4,
                strExternalStorageDirectory5,
                strExternalStorageDirectory6,
                strExternalStorageDirectory7,
                strExternalStorageDirectory8,
                strExternalStorageDirectory9,
                strExternalStorageDirectory10,
                strExternalStorageDirectory11,
                strExternalStorageDirectory12,
                strExternalStorageDirectory13,
                strExternalStorageDirectory14,
                strExternalStorageDirectory15,
                strExternalStorageDirectory16};

        // 마운트 포인트 모두 구하기
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = br.readLine()) != null) {
                // Each /proc/mounts line is space separated as device, mount point, file system
                // type and options; lines with fewer than three columns are skipped.
                String[] cols = line.split(" +");
                if (cols.length < 3)
                    continue;

                // mount point
                String mountPoint = cols[1];
                // fs type
                String fsType = cols[2];

                if (mountPoint != null && mountPoint.length() > 0) {
                    // Only this lowercase copy is compared, so a mount point written in upper case
                    // still matches the lowercase prefixes, while the original spelling is what
                    // gets stored.
                    String lowerMountPoint = mountPoint.trim().toLowerCase();
                    boolean isExternalSdMountPoint = false;
                    for (int i = 0; i < externalSdArr.length; i++) {
                        if (lowerMountPoint.startsWith(externalSdArr[i])) {
                            isExternalSdMountPoint = true;
                            break;
                        }
                    }

                    if (isExternalSdMountPoint) {
                        // FS type이 "tmpfs" 일때, ram disk에 해당이 되므로 따로 처리한다.
                        if (fsType.equals("tmpfs")) {
                            // Keeping tmpfs mounts out of roots means they never reach the result
                            // list.
                            tmpfsList.add(mountPoint);
                        } else {
                            roots.add(mountPoint);
                        }
                    }
                }
            }
            br.close();

            // Only roots that exist on disk are kept, and any that equal or resolve to the primary
            // root are skipped.
            for (String str : roots) {
                File f = new File(str);
                if (f.exists()) {
                    if (str.equals(internalRoot)) {
                        continue;
                    }
                    if (isSameFile(str, internalRoot))
                        continue;

                    // When /storage/removable/sdcard1 resolves to the same canonical path as
                    // /storage/sdcard1, the shorter name is reported instead; the contains check
                    // below then stops a duplicate if both were mounted.
                    if (str.equals(strExternalStorageDirectory12) &&
                            isSameFile(str, strExternalStorageDirectory))
                        str = strExternalStorageDirectory;

                    if (!volList.contains(str))
                        volList.add(str);
                }
            }

        } catch (Exception e) {
            Log.e("diskusage", "Failed to get mount points", e);
        }

        // 안드로이드 4.4 이상일 경우
        if (BuildInfo.sdkVersion >= Build.VERSION_CODES.KITKAT) {
            try {
                Class<Context> clazz = Context.class;
                Method method = clazz.getMethod("getExternalFilesDirs", String.class);
                // getExternalFilesDirs is called through reflection with a null type on the shared
                // application context; it returns one directory per volume, and an entry can be
                // null for a volume that is not available.
                File[] files = (File[]) method.invoke(Main.appContext, new Object[]{null});
                if (files != null && files.length > 0) {
                    String androidPath = "/Android/data/" + BuildInfo.packageName;
                    for (int i = 0; i < files.length; i++) {
                        if (files[i] == null)
                            continue;
                        String path = files[i].getAbsolutePath();
                        if (TextUtils.isEmpty(path))
                            continue;

                        // nIndex > 0 requires text before the app-specific suffix, so what remains
                        // is the volume root; for example /storage/1A2B-3C4D/Android/data/
                        // followed by the package name and /files trims to /storage/1A2B-3C4D.
                        int nIndex = path.indexOf(androidPath);
                        if (nIndex > 0) {
                            path = path.substring(0, nIndex);
                            // The primary volume has a files directory too, so its trimmed root is
                            // skipped here just as it is above.
                            if (path.equals(internalRoot))
                                continue;

                            // 기존 volume리스트에 존재하는지 여부 확인
                            boolean isFound = false;
                            for (String volume : volList) {
                                if (volume.equals(path)) {
                                    isFound = true;
                                    break;
                                }
                            }

                            if (isFound == false) {
                                volList.add(path);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        try {
            // scan fills the scanner's lists and getMountPaths reads them, returning null rather
            // than an empty array when nothing survives the filtering.
            MountPointScanner mps = new MountPointScanner();
            mps.scan();
            String[] paths = mps.getMountPaths();
            if (paths != null) {
                for (int i = 0; i < paths.length; i++) {
                    boolean isFound = false;
                    for (int j = 0; j < volList.size(); j++) {
                        if (volList.get(j).equals(paths[i])) {
                            isFound = true;
                            break;
                        }
                    }
                    if (isFound == false)
                        volList.add(paths[i]);
                }
            }
            // clear only empties the scanner's own lists; the array already copied out by
            // getMountPaths keeps its entries.
            mps.clear();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return volList;
    }

    /**
     * Returns true when the two paths are equal strings or have equal canonical paths; if
     * canonicalisation throws, it logs and falls back to comparing absolute paths, and returns
     * false if that also fails.
     */
    private static boolean isSameFile(String str1, String str2) {
        File f1 = new File(str1);
        File f2 = new File(str2);
        boolean bRes = false;
        try {
            if (str1.equals(str2))
                bRes = true;
            else if (f1.getCanonicalPath().equals(f2.getCanonicalPath()))
                bRes = true;
        } catch (Exception e1) {
            Logger.logException(e1);
            try {
                bRes = f1.getAbsolutePath().equals(f2.getAbsolutePath());
            } catch (Exception e2) {
                Logger.logException(e2);
            }
        }

        return bRes;
    }
}
