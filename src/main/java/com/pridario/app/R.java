package com.pridario.app;

public final class R {
  private R() {}

  public static final class attr {
    public static int cAccent = 2130903196;

    public static int cAccentDark = 2130903197;

    public static int cAccentLight = 2130903198;

    public static int cAvatarBg = 2130903199;

    public static int cBackground = 2130903200;

    public static int cBackgroundBottom = 2130903201;

    public static int cBackgroundTop = 2130903202;

    public static int cBorder = 2130903203;

    public static int cCard = 2130903204;

    public static int cCardStroke = 2130903205;

    public static int cCdBarBg = 2130903206;

    public static int cChipBg = 2130903207;

    public static int cChipBgDark = 2130903208;

    public static int cDelRed = 2130903209;

    public static int cDivider = 2130903210;

    public static int cEditBlue = 2130903211;

    public static int cFieldBg = 2130903212;

    public static int cFieldStroke = 2130903213;

    public static int cGlow = 2130903214;

    public static int cGreen = 2130903215;

    public static int cHighlightRow = 2130903216;

    public static int cIndexActive = 2130903217;

    public static int cInputBg = 2130903218;

    public static int cInputStroke = 2130903219;

    public static int cNavBar = 2130903220;

    public static int cRed = 2130903221;

    public static int cStreakOrange = 2130903222;

    public static int cTextHint = 2130903223;

    public static int cTextPrimary = 2130903224;

    public static int cTextSecondary = 2130903225;

    private attr() {}
  }

  public static final class color {
    public static int accent = 2131034137;

    public static int accent_dark = 2131034138;

    public static int accent_light = 2131034139;

    public static int background = 2131034144;

    public static int background_bottom = 2131034145;

    public static int background_top = 2131034150;

    public static int border = 2131034151;

    public static int cal_toggle_text = 2131034160;

    public static int card = 2131034163;

    public static int card_stroke = 2131034164;

    public static int chip_bg = 2131034169;

    public static int chip_bg_dark = 2131034170;

    public static int del_red = 2131034171;

    public static int divider = 2131034214;

    public static int edit_blue = 2131034215;

    public static int field_bg = 2131034218;

    public static int field_stroke = 2131034219;

    public static int green = 2131034222;

    public static int highlight_row = 2131034223;

    public static int ic_launcher_bg = 2131034226;

    public static int index_active = 2131034227;

    public static int input_bg = 2131034228;

    public static int input_stroke = 2131034229;

    public static int nav_item_color = 2131034884;

    public static int red = 2131034895;

    public static int streak_orange = 2131034902;

    public static int sw_thumb = 2131034903;

    public static int sw_track = 2131034904;

    public static int text_hint = 2131034911;

    public static int text_primary = 2131034912;

    public static int text_secondary = 2131034913;

    public static int widget_accent = 2131034916;

    public static int widget_bg_bottom = 2131034917;

    public static int widget_bg_top = 2131034918;

    public static int widget_stroke = 2131034919;

    public static int widget_text = 2131034920;

    public static int widget_text_sub = 2131034921;

    private color() {}
  }

  public static final class drawable {
    public static int app_alipay = 2131165303;

    public static int app_baidu = 2131165304;

    public static int app_bili = 2131165305;

    public static int app_cmb = 2131165306;

    public static int app_didi = 2131165307;

    public static int app_dingding = 2131165308;

    public static int app_douban = 2131165309;

    public static int app_douyin = 2131165310;

    public static int app_eleme = 2131165311;

    public static int app_jd = 2131165312;

    public static int app_ks = 2131165313;

    public static int app_meituan = 2131165314;

    public static int app_papd = 2131165315;

    public static int app_pdd = 2131165316;

    public static int app_qq = 2131165317;

    public static int app_qqmusic = 2131165318;

    public static int app_quark = 2131165319;

    public static int app_taobao = 2131165320;

    public static int app_tieba = 2131165321;

    public static int app_tmall = 2131165322;

    public static int app_tuhu = 2131165323;

    public static int app_weibo = 2131165324;

    public static int app_weixin = 2131165325;

    public static int app_wyy = 2131165326;

    public static int app_xhs = 2131165327;

    public static int app_xianyu = 2131165328;

    public static int app_zhihu = 2131165329;

    public static int bg_app_icon = 2131165332;

    public static int bg_app_row = 2131165333;

    public static int bg_app_row_selected = 2131165334;

    public static int bg_avatar = 2131165335;

    public static int bg_btn_ghost = 2131165336;

    public static int bg_btn_primary = 2131165337;

    public static int bg_cal_toggle = 2131165338;

    public static int bg_check_done = 2131165339;

    public static int bg_check_ring = 2131165340;

    public static int bg_chip = 2131165341;

    public static int bg_chip_pill = 2131165342;

    public static int bg_circle_del = 2131165343;

    public static int bg_circle_edit = 2131165344;

    public static int bg_circle_plain = 2131165345;

    public static int bg_dialog = 2131165346;

    public static int bg_form_field = 2131165347;

    public static int bg_go_outline = 2131165348;

    public static int bg_go_pill = 2131165349;

    public static int bg_group_bottom = 2131165350;

    public static int bg_group_full = 2131165351;

    public static int bg_group_mid = 2131165352;

    public static int bg_group_top = 2131165353;

    public static int bg_input = 2131165354;

    public static int bg_layer_inner = 2131165355;

    public static int bg_picker_item = 2131165356;

    public static int bg_segment_strip = 2131165357;

    public static int bg_streak_pill = 2131165358;

    public static int bg_swatch_halo_dark = 2131165359;

    public static int bg_swatch_halo_sunny = 2131165360;

    public static int bg_tab = 2131165361;

    public static int bg_task_row = 2131165362;

    public static int bg_task_row_highlight = 2131165363;

    public static int bg_theme_card = 2131165364;

    public static int bg_update_card = 2131165365;

    public static int bg_widget = 2131165366;

    public static int bg_window = 2131165367;

    public static int cd_bar_progress = 2131165376;

    public static int dot_style_dark = 2131165382;

    public static int dot_style_sunny = 2131165383;

    public static int ic_arrow = 2131165384;

    public static int ic_check_badge = 2131165392;

    public static int ic_colon = 2131165395;

    public static int ic_edit = 2131165396;

    public static int ic_launcher_fg = 2131165398;

    public static int ic_more = 2131165402;

    public static int ic_nav_manage = 2131165407;

    public static int ic_nav_settings = 2131165408;

    public static int ic_nav_today = 2131165409;

    public static int ic_restore = 2131165410;

    public static int ic_search = 2131165411;

    public static int ic_stat_notify = 2131165413;

    public static int ic_trash = 2131165414;

    public static int ring_progress = 2131165488;

    public static int swatch_dark = 2131165489;

    public static int swatch_sunny = 2131165490;

    public static int wheel_band = 2131165494;

    public static int wheel_divider = 2131165495;

    public static int widget_bg = 2131165496;

    private drawable() {}
  }

  public static final class id {
    public static int appSelectArea = 2131230800;

    public static int arrowDone = 2131230802;

    public static int arrowTodo = 2131230803;

    public static int bottomNav = 2131230817;

    public static int btnAddTask = 2131230822;

    public static int btnAddTime = 2131230823;

    public static int btnCancel = 2131230824;

    public static int btnClearRemind = 2131230825;

    public static int btnClearRepeat = 2131230826;

    public static int btnGoTask = 2131230827;

    public static int btnIntervalMinus = 2131230828;

    public static int btnIntervalPlus = 2131230829;

    public static int btnMinus = 2131230830;

    public static int btnMoreTask = 2131230831;

    public static int btnPlus = 2131230832;

    public static int btnRemoveTime = 2131230833;

    public static int btnRepeatOk = 2131230834;

    public static int btnRestoreTask = 2131230835;

    public static int btnSave = 2131230836;

    public static int cardDone = 2131230841;

    public static int cardTodo = 2131230842;

    public static int cdBarTask = 2131230844;

    public static int cdDays = 2131230845;

    public static int cdTitle = 2131230846;

    public static int cdUnit = 2131230847;

    public static int containerOptions = 2131230872;

    public static int containerTimes = 2131230873;

    public static int divDate = 2131230906;

    public static int divEndDate = 2131230907;

    public static int divInterval = 2131230908;

    public static int divPeriod = 2131230909;

    public static int divRemind = 2131230910;

    public static int divRepeatCheckin = 2131230911;

    public static int divStartDate = 2131230912;

    public static int dividerTask = 2131230913;

    public static int etAppSearch = 2131230937;

    public static int etManualName = 2131230938;

    public static int etManualPkg = 2131230939;

    public static int etNote = 2131230940;

    public static int etTitle = 2131230941;

    public static int headerDone = 2131230972;

    public static int headerTodo = 2131230973;

    public static int indexBar = 2131230990;

    public static int intervalStepper = 2131230992;

    public static int ivAppIcon = 2131230998;

    public static int ivArrow = 2131230999;

    public static int ivTaskIcon = 2131231000;

    public static int manualArea = 2131231014;

    public static int navManage = 2131231074;

    public static int navSettings = 2131231075;

    public static int navToday = 2131231076;

    public static int npDay = 2131231096;

    public static int npHour = 2131231097;

    public static int npMinute = 2131231098;

    public static int npMonth = 2131231099;

    public static int npOffset = 2131231100;

    public static int npYear = 2131231101;

    public static int optDay = 2131231119;

    public static int optInterval = 2131231120;

    public static int optMonth = 2131231121;

    public static int optNone = 2131231122;

    public static int optWeek = 2131231123;

    public static int optYear = 2131231124;

    public static int pageManage = 2131231129;

    public static int pageSettings = 2131231130;

    public static int pageToday = 2131231131;

    public static int ringToday = 2131231158;

    public static int rowAbout = 2131231161;

    public static int rowAutoNight = 2131231162;

    public static int rowClearDone = 2131231163;

    public static int rowDate = 2131231164;

    public static int rowEndDate = 2131231165;

    public static int rowInterval = 2131231166;

    public static int rowNotify = 2131231167;

    public static int rowPeriod = 2131231168;

    public static int rowPickedApp = 2131231169;

    public static int rowRemind = 2131231170;

    public static int rowRepeatCheckin = 2131231171;

    public static int rowStartDate = 2131231172;

    public static int rowStyleDark = 2131231173;

    public static int rowStyleSunny = 2131231174;

    public static int rowTimesHeader = 2131231175;

    public static int rvAllTasks = 2131231178;

    public static int rvApps = 2131231179;

    public static int rvDefaultApps = 2131231180;

    public static int rvTodayDone = 2131231181;

    public static int rvTodayTodo = 2131231182;

    public static int segDefaultApp = 2131231203;

    public static int segManualApp = 2131231204;

    public static int segPickApp = 2131231205;

    public static int swAutoNight = 2131231250;

    public static int swPersist = 2131231251;

    public static int swPinned = 2131231252;

    public static int tabByDay = 2131231253;

    public static int tabByWeek = 2131231254;

    public static int tabCheckin = 2131231255;

    public static int tabCountdown = 2131231256;

    public static int tabLunar = 2131231257;

    public static int tabRecord = 2131231259;

    public static int tabSolar = 2131231260;

    public static int tvAppName = 2131231309;

    public static int tvBadgeDone = 2131231310;

    public static int tvBadgeTodo = 2131231311;

    public static int tvCdEmpty = 2131231312;

    public static int tvCheckDark = 2131231313;

    public static int tvCheckSunny = 2131231314;

    public static int tvDateLabel = 2131231315;

    public static int tvDateValue = 2131231316;

    public static int tvEmoji = 2131231317;

    public static int tvEndDateValue = 2131231318;

    public static int tvFormTitle = 2131231319;

    public static int tvGroupBadge = 2131231320;

    public static int tvGroupTitle = 2131231321;

    public static int tvIntervalDays = 2131231322;

    public static int tvIntervalN = 2131231323;

    public static int tvLabelDark = 2131231324;

    public static int tvLabelSunny = 2131231325;

    public static int tvManageEmpty = 2131231326;

    public static int tvName = 2131231327;

    public static int tvOptionCheck = 2131231328;

    public static int tvOptionLabel = 2131231329;

    public static int tvPeriodValue = 2131231330;

    public static int tvPickedApp = 2131231331;

    public static int tvPickerTitle = 2131231332;

    public static int tvQuoteBody = 2131231333;

    public static int tvRemindValue = 2131231334;

    public static int tvRepeatCheckin = 2131231335;

    public static int tvStartDateValue = 2131231336;

    public static int tvStatDone = 2131231337;

    public static int tvStreak = 2131231338;

    public static int tvTaskEmoji = 2131231339;

    public static int tvTaskNote = 2131231340;

    public static int tvTaskSub = 2131231341;

    public static int tvTaskTitle = 2131231342;

    public static int tvTimeLabel = 2131231343;

    public static int tvTimesEmpty = 2131231344;

    public static int tvTodayDate = 2131231345;

    public static int tvTodayEmpty = 2131231346;

    public static int tvValidation = 2131231347;

    public static int tvVersion = 2131231348;

    public static int tvWidgetBy = 2131231349;

    public static int tvWidgetDate = 2131231350;

    public static int tvWidgetDays = 2131231351;

    public static int tvWidgetDaysUnit = 2131231352;

    public static int tvWidgetQuote = 2131231353;

    public static int tvWidgetTitle = 2131231354;

    public static int updateCard = 2131231359;

    public static int widgetRoot = 2131231371;

    public static int widgetTaskBlock = 2131231372;

    private id() {}
  }

  public static final class layout {
    public static int activity_app_picker = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_new_task = 2131427358;

    public static int dialog_date_picker = 2131427375;

    public static int dialog_remind_picker = 2131427376;

    public static int dialog_reminder_picker = 2131427377;

    public static int dialog_repeat_picker = 2131427378;

    public static int dialog_time_picker = 2131427379;

    public static int item_app_picker = 2131427382;

    public static int item_default_app = 2131427383;

    public static int item_group_header = 2131427384;

    public static int item_launch = 2131427385;

    public static int item_option = 2131427386;

    public static int item_task = 2131427387;

    public static int item_time_row = 2131427388;

    public static int widget_task_countdown = 2131427450;

    public static int widget_task_large = 2131427451;

    public static int widget_task_square = 2131427452;

    public static int widget_task_wide = 2131427453;

    private layout() {}
  }

  public static final class menu {
    public static int bottom_nav = 2131558400;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int add_app = 2131755035;

    public static int app_icon = 2131755037;

    public static int app_name = 2131755038;

    public static int cancel = 2131755053;

    public static int delete = 2131755058;

    public static int edit = 2131755059;

    public static int manage = 2131755084;

    public static int pick_app_hint = 2131755174;

    public static int pick_app_title = 2131755175;

    public static int save = 2131755176;

    public static int widget_task_desc = 2131755184;

    public static int widget_task_small_desc = 2131755185;

    private string() {}
  }

  public static final class style {
    public static int CalToggleButton = 2131820831;

    public static int EveryDay_NavIndicator = 2131820835;

    public static int EveryDay_NavLabel = 2131820836;

    public static int FormActionButton = 2131820837;

    public static int FormInput = 2131820838;

    public static int FormLabel = 2131820839;

    public static int FormPickButton = 2131820840;

    public static int RepeatOptionRow = 2131820875;

    public static int Theme_EveryDay = 2131821103;

    public static int Theme_EveryDay_Dark = 2131821104;

    private style() {}
  }

  public static final class xml {
    public static int widget_info_countdown = 2131951616;

    public static int widget_info_task = 2131951617;

    public static int widget_info_task_square = 2131951618;

    public static int widget_info_task_wide = 2131951619;

    private xml() {}
  }
}
