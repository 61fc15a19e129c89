/*
 * Keeps one Serializable object per runtime class in a process-wide static map, so one part of the
 * app can push state and another can later pop it back by class. write serializes the whole map
 * into a file in the app's cache directory, and read replaces the map with the deserialized copy.
 * State pushed before write can therefore be popped after read, even in a new process. Each map
 * operation locks on the map object itself.
 */
package joa.zipper.editor.text.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class StateCache {


    private static String cacheFileName = "state_cache";


    /**
     * Keyed by the object's exact runtime class, so pushing a second object of the same class
     * replaces the first.
     */
    private static ConcurrentHashMap<Class<?>, Serializable> stateMap = new ConcurrentHashMap<>();


    public static void clear() {
        synchronized (stateMap) {
            stateMap.clear();
        }
    }
    public static <T> T pop(Class<T> clazz) {
        synchronized (stateMap) {
            // Removing on read means each pushed object can be popped once; a class with no entry
            // yields null.
            return (T)stateMap.remove(clazz);
        }
    }
    public static void push(Serializable o) {
        synchronized (stateMap) {
            stateMap.put(o.getClass(), o);
        }
    }
    public static void read(Context context) throws IOException {
        File in = new File(context.getCacheDir(), cacheFileName);
        if (!in.exists()) {
            return;
        }
        FileInputStream fis = new FileInputStream(in);
        DataInputStream dis = new DataInputStream(fis);
        // The buffer is sized to the whole file so readFully loads it in one call before
        // deserializing.
        byte[] data = new byte[(int)in.length()];
        try {
            dis.readFully(data);
        } finally {
            dis.close();
            fis.close();
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(bis);
        try {
            // Replaces the map wholesale, so entries pushed before read are dropped; if a stored
            // class cannot be found, the previous map stays in place.
            stateMap = (ConcurrentHashMap<Class<?>, Serializable>) ois.readObject();
        } catch (ClassNotFoundException e) {
        }
        ois.close();
        bis.close();
    }
    public static void write(Context context) throws IOException {
        File out = new File(context.getCacheDir(), cacheFileName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        // Serializes into memory first, so the cache file is opened only once the full byte array
        // exists.
        oos.writeObject(stateMap);
        byte[] data = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(out);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
        oos.close();
        bos.close();
    }
}
