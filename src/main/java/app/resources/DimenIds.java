/*
 * Holds fixed integer identifiers for dimension entries, one public static final int per entry,
 * with no methods and no other state. Most fields get a literal in their declaration, and a few
 * are blank finals filled in by the static initializer at the end of the class. Read in
 * declaration order, the values rise by one through long runs, with a few jumps between runs.
 * Callers only read the fields, so the one rule to keep is that every blank final gets exactly one
 * value in the static block.
 */
package app.resources;

/**
 * Final and made only of static fields, so it cannot be subclassed, and an instance would carry no
 * data; callers use the class name alone.
 */
public final class DimenIds {

	/**
	 * A field given a literal like this is a compile-time constant, so any class compiled against
	 * it copies the number into its own bytecode. Changing a value here has no effect on such
	 * readers until they are recompiled too. The run starts at 2131165188, and each following
	 * field adds one: 2131165189, 2131165190, and so on.
	 */
	public static final int abc_action_bar_content_inset_material = 2131165188;

	public static final int abc_action_bar_content_inset_with_nav = 2131165189;

	public static final int abc_action_bar_default_height_material = 2131165190;

	/**
	 * A declaration wrapped over two lines follows the same rule as the others: 2131165191 is one
	 * more than the 2131165190 just above.
	 */
	public static final int abc_action_bar_default_padding_end_material =
		2131165191;

	public static final int abc_action_bar_default_padding_start_material =
		2131165192;

	public static final int abc_action_bar_elevation_material = 2131165193;

	public static final int abc_action_bar_icon_vertical_padding_material =
		2131165194;

	public static final int abc_action_bar_overflow_padding_end_material =
		2131165195;

	public static final int abc_action_bar_overflow_padding_start_material =
		2131165196;

	/**
	 * Blank final whose value, 2131165197, is set in the static block. It fills the gap between
	 * 2131165196 above and 2131165199 below, along with the next field's 2131165198. Because it is
	 * not a compile-time constant, readers fetch it at run time after class initialization, and it
	 * cannot serve as a switch case label.
	 */
	public static final int abc_action_bar_stacked_max_height;

	public static final int abc_action_bar_stacked_tab_max_width;

	public static final int abc_action_bar_subtitle_bottom_margin_material =
		2131165199;

	public static final int abc_action_bar_subtitle_top_margin_material =
		2131165200;

	public static final int abc_action_button_min_height_material = 2131165201;

	public static final int abc_action_button_min_width_material = 2131165202;

	public static final int abc_action_button_min_width_overflow_material =
		2131165203;

	public static final int abc_alert_dialog_button_bar_height = 2131165204;

	public static final int abc_alert_dialog_button_dimen = 2131165205;

	public static final int abc_button_inset_horizontal_material = 2131165206;

	public static final int abc_button_inset_vertical_material = 2131165207;

	public static final int abc_button_padding_horizontal_material =
		2131165208;

	public static final int abc_button_padding_vertical_material =
		2131165209;

	/**
	 * This pair is set in the static block to 2131165210 and 2131165211. That closes the run
	 * between 2131165209 above and 2131165212 below.
	 */
	public static final int abc_cascading_menus_min_smallest_width;

	public static final int abc_config_prefDialogWidth;

	public static final int abc_control_corner_material = 2131165212;

	public static final int abc_control_inset_material = 2131165213;

	public static final int abc_control_padding_material = 2131165214;

	public static final int abc_dialog_corner_radius_material = 2131165215;

	public static final int abc_dialog_fixed_height_major = 2131165216;

	public static final int abc_dialog_fixed_height_minor = 2131165217;

	public static final int abc_dialog_fixed_width_major = 2131165218;

	public static final int abc_dialog_fixed_width_minor = 2131165219;

	public static final int abc_dialog_list_padding_bottom_no_buttons =
		2131165220;

	public static final int abc_dialog_list_padding_top_no_title = 2131165221;

	public static final int abc_dialog_min_width_major = 2131165222;

	public static final int abc_dialog_min_width_minor = 2131165223;

	public static final int abc_dialog_padding_material = 2131165224;

	public static final int abc_dialog_padding_top_material = 2131165225;

	public static final int abc_dialog_title_divider_material = 2131165226;

	public static final int abc_disabled_alpha_material_dark = 2131165227;

	public static final int abc_disabled_alpha_material_light = 2131165228;

	/**
	 * This blank final and the next take 2131165229 and 2131165230 from the static block, between
	 * 2131165228 and 2131165231.
	 */
	public static final int abc_dropdownitem_icon_width;

	public static final int abc_dropdownitem_text_padding_left;

	public static final int abc_dropdownitem_text_padding_right = 2131165231;

	public static final int abc_edit_text_inset_bottom_material = 2131165232;

	public static final int abc_edit_text_inset_horizontal_material =
		2131165233;

	public static final int abc_edit_text_inset_top_material = 2131165234;

	public static final int abc_floating_window_z = 2131165235;

	public static final int abc_list_item_height_large_material = 2131165236;

	public static final int abc_list_item_height_material = 2131165237;

	public static final int abc_list_item_height_small_material = 2131165238;

	public static final int abc_list_item_padding_horizontal_material =
		2131165239;

	public static final int abc_panel_menu_list_width = 2131165240;

	public static final int abc_progress_bar_height_material = 2131165241;

	/**
	 * This pair gets 2131165242 and 2131165243 in the static block. That keeps the sequence
	 * unbroken from 2131165241 to 2131165244.
	 */
	public static final int abc_search_view_preferred_height;

	public static final int abc_search_view_preferred_width;

	public static final int abc_seekbar_track_background_height_material =
		2131165244;

	public static final int abc_seekbar_track_progress_height_material =
		2131165245;

	public static final int abc_select_dialog_padding_start_material =
		2131165246;

	public static final int abc_switch_padding = 2131165247;

	public static final int abc_text_size_body_1_material = 2131165248;

	public static final int abc_text_size_body_2_material = 2131165249;

	public static final int abc_text_size_button_material = 2131165250;

	public static final int abc_text_size_caption_material = 2131165251;

	public static final int abc_text_size_display_1_material = 2131165252;

	public static final int abc_text_size_display_2_material = 2131165253;

	public static final int abc_text_size_display_3_material = 2131165254;

	public static final int abc_text_size_display_4_material = 2131165255;

	public static final int abc_text_size_headline_material = 2131165256;

	public static final int abc_text_size_large_material = 2131165257;

	public static final int abc_text_size_medium_material = 2131165258;

	public static final int abc_text_size_menu_header_material = 2131165259;

	public static final int abc_text_size_menu_material = 2131165260;

	public static final int abc_text_size_small_material = 2131165261;

	public static final int abc_text_size_subhead_material = 2131165262;

	public static final int abc_text_size_subtitle_material_toolbar =
		2131165263;

	public static final int abc_text_size_title_material = 2131165264;

	public static final int abc_text_size_title_material_toolbar =
		2131165265;

	/**
	 * The sequence jumps here from 2131165265 to 2131165270, so a field's value cannot be worked
	 * out from its position across such a jump.
	 */
	public static final int compat_button_inset_horizontal_material =
		2131165270;

	public static final int compat_button_inset_vertical_material =
		2131165271;

	public static final int compat_button_padding_horizontal_material =
		2131165272;

	public static final int compat_button_padding_vertical_material =
		2131165273;

	public static final int compat_control_corner_material = 2131165274;

	public static final int compat_notification_large_icon_max_height =
		2131165275;

	public static final int compat_notification_large_icon_max_width =
		2131165276;

	/**
	 * A larger jump, from 2131165276 to 2131165321. Within the run that follows, values again rise
	 * by one per field.
	 */
	public static final int disabled_alpha_material_dark = 2131165321;

	public static final int disabled_alpha_material_light = 2131165322;

	public static final int highlight_alpha_material_colored = 2131165329;

	public static final int highlight_alpha_material_dark = 2131165330;

	public static final int highlight_alpha_material_light = 2131165331;

	public static final int hint_alpha_material_dark = 2131165332;

	public static final int hint_alpha_material_light = 2131165333;

	public static final int hint_pressed_alpha_material_dark = 2131165334;

	public static final int hint_pressed_alpha_material_light = 2131165335;

	/**
	 * Another jump, from 2131165335 to 2131165391; the notification run then climbs to 2131165405.
	 */
	public static final int notification_action_icon_size = 2131165391;

	public static final int notification_action_text_size = 2131165392;

	public static final int notification_big_circle_margin = 2131165393;

	public static final int notification_content_margin_start = 2131165394;

	public static final int notification_large_icon_height = 2131165395;

	public static final int notification_large_icon_width = 2131165396;

	public static final int notification_main_column_padding_top =
		2131165397;

	public static final int notification_media_narrow_margin = 2131165398;

	public static final int notification_right_icon_size = 2131165399;

	public static final int notification_right_side_padding_top = 2131165400;

	public static final int notification_small_icon_background_padding =
		2131165401;

	public static final int notification_small_icon_size_as_large =
		2131165402;

	public static final int notification_subtext_size = 2131165403;

	public static final int notification_top_pad = 2131165404;

	public static final int notification_top_pad_large_text = 2131165405;

	/**
	 * The sequence resumes at 2131165415 after 2131165405.
	 */
	public static final int tooltip_corner_radius = 2131165415;

	public static final int tooltip_horizontal_padding = 2131165416;

	public static final int tooltip_margin = 2131165417;

	/**
	 * This pair takes 2131165418 and 2131165419 from the static block, sitting between 2131165417
	 * and 2131165420.
	 */
	public static final int tooltip_precise_anchor_extra_offset;

	public static final int tooltip_precise_anchor_threshold;

	public static final int tooltip_vertical_padding = 2131165420;

	/**
	 * This pair takes 2131165421 and 2131165422 from the static block, the two highest values in
	 * the class.
	 */
	public static final int tooltip_y_offset_non_touch;

	public static final int tooltip_y_offset_touch;

	static {
		// Runs once, when the class is initialized, so every read of these fields sees the
		// assigned values. Each blank final must be assigned exactly once here, or the class does
		// not compile; a second assignment is rejected the same way.
		abc_action_bar_stacked_max_height = 2131165197;
		abc_action_bar_stacked_tab_max_width = 2131165198;
		abc_cascading_menus_min_smallest_width = 2131165210;
		abc_config_prefDialogWidth = 2131165211;
		abc_dropdownitem_icon_width = 2131165229;
		abc_dropdownitem_text_padding_left = 2131165230;
		abc_search_view_preferred_height = 2131165242;
		abc_search_view_preferred_width = 2131165243;
		tooltip_precise_anchor_extra_offset = 2131165418;
		tooltip_precise_anchor_threshold = 2131165419;
		tooltip_y_offset_non_touch = 2131165421;
		tooltip_y_offset_touch = 2131165422;
	}
}
