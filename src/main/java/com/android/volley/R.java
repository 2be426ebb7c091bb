package com.android.volley;

public final class R {
    public R() {
    }

    public static final class attr {
        public static final int bm_backgroundColor = 2130772232;
        public static final int bm_borderColor = 2130772231;
        public static final int bm_borderWidth = 2130772233;
        public static final int bm_showBorder = 2130772230;

        public attr() {
        }
    }

    public static final class string {
        public static final int app_name = 2131165252;

        public string() {
        }
    }

    public static final class styleable {
        public static final int[] RoundedImageView;
        public static final int RoundedImageView_bm_backgroundColor = 2;
        public static final int RoundedImageView_bm_borderColor = 1;
        public static final int RoundedImageView_bm_borderWidth = 3;
        public static final int RoundedImageView_bm_showBorder = 0;

        static {
            RoundedImageView = new int[]{2130772230, 2130772231, 2130772232, 2130772233};
        }

        public styleable() {
        }
    }
}
