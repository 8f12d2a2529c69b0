package net.fentarel.defaultapps;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int dialog_divider_horizontal_light=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int progressbar=0x7f050004;
        public static final int progressbar_layout=0x7f050002;
        public static final int progressbar_text=0x7f050005;
        public static final int progressbar_title=0x7f050003;
        public static final int webprogress=0x7f050001;
        public static final int webview=0x7f050000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int upgrade=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int download_fail=0x7f040003;
        public static final int downloading=0x7f040002;
        public static final int install_fail=0x7f040004;
        public static final int upgrade_titile=0x7f040001;
    }
}
