package zipper.editor;

import java.util.Date;

public final class BuildInfo {
    /**
     * Fixed timestamp in epoch milliseconds. It never changes at runtime.
     */
    public final static Date BUILD_DATE = new Date(1593855118887L);
}
