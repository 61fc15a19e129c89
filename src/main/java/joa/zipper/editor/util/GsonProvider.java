package joa.zipper.editor.util;

import com.google.gson.Gson;

public class GsonProvider {
    private static final GsonProvider instance = new GsonProvider();

    private final Gson gson = new Gson();

    public static GsonProvider getInstance() {
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
