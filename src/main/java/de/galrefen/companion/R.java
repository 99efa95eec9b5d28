package de.galrefen.companion;

/** Companion app resources. */
public final class R {
    public static final class drawable {
        public static final int action_atlas = 2130771968;
        public static final int app_icon = 2130771969;
        public static final int fc_logo = 2130771970;
        public static final int measure_fertilization = 2130771971;
        public static final int measure_harvest = 2130771972;
        public static final int measure_sowing = 2130771973;
        public static final int measure_spraying = 2130771974;
        public static final int measure_tillage = 2130771975;
        public static final int measure_tools = 2130771976;
        public static final int note_atlas = 2130771977;
        public static final int work_atlas = 2130771978;
    }

    public static final class style {
        public static final int AppTheme = 2130837504;
    }
}
