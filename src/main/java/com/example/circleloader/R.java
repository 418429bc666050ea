package com.example.circleloader;

/**
 * <p>
 * Title: R
 * </p>
 */
public final class R {

	public static final class string {
		public static final int action_settings = 0x7f0704b1;
		public static final int app_name = 0x7f0704b2;
		public static final int hello_world = 0x7f0704bd;
	}

	public static final class layout {
		public static final int activity_main = 0x7f030016;
		public static final int fragment_main = 0x7f030044;
	}

	public static final class id {
		public static final int loaderView1 = 0x7f0e0061;
		public static final int parent = 0x7f0e0060;
	}

	public static final class drawable {
		public static final int ic_launcher = 0x7f020582;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f09007b;
		public static final int activity_vertical_margin = 0x7f090084;
	}
	//rotate_anim.xml
	public static final class anim {
		public static final int rotate_anim = 0x7f040017;
	}
}
