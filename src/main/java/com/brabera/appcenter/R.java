package com.brabera.appcenter;

/** 最小 R stub：仅保留 {@code xml} 资源类。 */
public final class R {
    private R() {}

    public static final class xml {
        public static int appcenter_file_paths = 0x7f0b0000;

        private xml() {}
    }
}
