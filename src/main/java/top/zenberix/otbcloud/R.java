package top.zenberix.otbcloud;

public final class R {

    private R() {}

    /**
     * Styles.
     */
    public static final class style {

        private style() {}

        public static int Theme_OtbCloud = 0x7f0f0274;
    }

    /**
     * Colors.
     */
    public static final class color {

        private color() {}

        // Central color palette.
        public static int otb_bg = 0x7f0502f0;
        public static int otb_text = 0x7f0502f2;
        public static int otb_subtle = 0x7f0502f1;
        public static int otb_accent = 0x7f0502ef;
    }

    /**
     * Drawables.
     */
    public static final class drawable {

        private drawable() {}

        public static int favicon = 0x7f070086;
    }

    /**
     * Strings.
     */
    public static final class string {

        private string() {}

        // App name string resource.
        public static int app_name = 0x7f0e001c;
    }

    /**
     * Layouts.
     */
    public static final class layout {

        private layout() {}

        /**
         * Main screen with activation and media controls.
         */
        public static int activity_main = 0x7f0b001c;
    }

    /**
     * View IDs.
     */
    public static final class id {

        private id() {}

        // Header ids.
        public static int titleText = 0x7f0801da;
        public static int subtitleText = 0x7f0801b7;

        // Activation section ids.
        public static int activationSection = 0x7f080046;
        public static int tokenInput = 0x7f0801dd;
        public static int activateButton = 0x7f080045;
        public static int resetActivationButton = 0x7f08016e;
        public static int statusText = 0x7f0801b2;

        // Device/media section ids.
        public static int deviceInfoText = 0x7f080098;
        public static int mediaSection = 0x7f080110;
        public static int selectionInfoText = 0x7f08018f;
        public static int selectAllButton = 0x7f08018c;
        public static int clearAllButton = 0x7f080075;
        public static int mediaListView = 0x7f08010f;
        public static int uploadSelectedButton = 0x7f0801f0;

        // Scan button ids.
        public static int runScanButton = 0x7f080176;
        public static int scanButton = 0x7f08017b;
    }
}
