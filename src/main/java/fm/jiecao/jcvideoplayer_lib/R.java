package fm.jiecao.jcvideoplayer_lib;

// 自动生成的类，编译后可以通过代码引用资源
public final class R {

	// 定义一个style 静态类
	public static final class style {
		public static final int jc_popup_toast_anim = 2131362151;
		public static final int jc_style_dialog_progress = 2131362152;
		public static final int jc_vertical_progressBar = 2131362153;

	}

	public static final class drawable {
		public static final int jc_enlarge = 2130837733;
		public static final int jc_dialog_progress_bg = 2130837732;
		public static final int jc_progress = 2130837743;
		public static final int jc_back = 2130837726;
		public static final int jc_shrink = 2130837748;
		public static final int jc_forward_icon = 2130837736;
		public static final int jc_error_pressed = 2130837735;
		public static final int jc_error_normal = 2130837734;
		public static final int jc_volume_progress_bg = 2130837751;
		public static final int jc_pause_pressed = 2130837740;
		public static final int jc_pause_normal = 2130837739;
		public static final int jc_volume_icon = 2130837750;
		public static final int jc_backward_icon = 2130837727;
		public static final int jc_loading = 2130837737;
		public static final int jc_seek_thumb = 2130837745;
		public static final int jc_play_pressed = 2130837742;
		public static final int jc_play_normal = 2130837741;
		public static final int jc_dialog_progress = 2130837731;
		public static final int jc_loading_bg = 2130837738;
		public static final int jc_title_bg = 2130837749;
		public static final int jc_seek_thumb_pressed = 2130837747;
		public static final int jc_seek_thumb_normal = 2130837746;
		public static final int jc_seek_progress = 2130837744;

		public static final int jc_click_error_selector = 2130837728;
		public static final int jc_click_pause_selector = 2130837729;
		public static final int jc_click_play_selector = 2130837730;
	}

	// R 文件中的 id,因为类似 id, 所以自定义的类型为 int 即可
	public static final class id {
		public static final int title = 2131558500;

		public static final int surface_container = 2131558703;
		public static final int layout_bottom = 2131558704;
		public static final int start = 2131558413;
		public static final int current = 2131558705;
		public static final int progress = 2131558706;
		public static final int total = 2131558707;
		public static final int fullscreen = 2131558708;
		public static final int layout_top = 2131558709;
		public static final int loading = 2131558710;
		public static final int thumb = 2131558711;
		public static final int bottom_progressbar = 2131558712;
		public static final int back = 2131558713;
		public static final int duration_image_tip = 2131558714;
		public static final int tv_current = 2131558715;
		public static final int tv_duration = 2131558716;
		public static final int duration_progressbar = 2131558717;
		public static final int volume_progressbar = 2131558718;

		public static final int cover = 2131558608;

	}

	public static final class layout {
		// res/layout/ 文件夹中的文件名所生成的编号都存放在 layout 类中
		public static final int jc_layout_base = 2130903104;
		public static final int jc_layout_standard = 2130903105;
		public static final int jc_progress_dialog = 2130903106;
		public static final int jc_volume_dialog = 2130903107;

	}


	public static final class dimen {
		public static final int jc_progress_dialog_margin_top = 2131230850;
		public static final int jc_volume_dialog_margin_left = 2131230851;

	}

	public static final class string {
		// 在 R 类中声明所有的有关字符串的资源Id
		public static final int app_name = 2131165360;
	}
}
