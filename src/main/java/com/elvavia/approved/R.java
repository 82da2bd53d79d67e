package com.elvavia.approved;

public final class R {
    private R() {}

    public static final class array {
        public static final int african_countries = 2130903040;
        public static final int country_array = 2130903041;
        public static final int gap_type = 2130903042;
        public static final int print_density = 2130903043;
        public static final int print_quality = 2130903044;
        public static final int print_speed = 2130903045;
        public static final int test_pic_name = 2130903046;
        public static final int test_pic_orientation = 2130903047;
        private array() {}
    }

    public static final class color {
        public static final int background_light = 2131099679;
        public static final int background_titlebar = 2131099682;
        public static final int black = 2131099683;
        public static final int border_color_on_light = 2131099684;
        public static final int foreground_on_dark = 2131099743;
        public static final int ic_launcher_background = 2131099746;
        public static final int line_color = 2131099747;
        public static final int mainColor = 2131100075;
        public static final int mainColorVariant = 2131100076;
        public static final int notice = 2131100236;
        public static final int outline = 2131100239;
        public static final int purple_200 = 2131100248;
        public static final int purple_500 = 2131100249;
        public static final int purple_700 = 2131100250;
        public static final int shadow = 2131100257;
        public static final int surface = 2131100258;
        public static final int surface_variant = 2131100259;
        public static final int teal_200 = 2131100266;
        public static final int teal_700 = 2131100267;
        public static final int text_background = 2131100268;
        public static final int text_color = 2131100269;
        public static final int text_primary = 2131100270;
        public static final int text_secondary = 2131100271;
        public static final int white = 2131100274;
        private color() {}
    }

    public static final class drawable {
        public static final int baseline_arrow_back_ios_24 = 2131230836;
        public static final int baseline_visibility_24 = 2131230837;
        public static final int baseline_visibility_off_24 = 2131230838;
        public static final int baz = 2131230839;
        public static final int button_background = 2131230848;
        public static final int button_background_danger = 2131230849;
        public static final int button_background_secondary = 2131230850;
        public static final int caution = 2131230851;
        public static final int cautionsign = 2131230852;
        public static final int custom_border = 2131230853;
        public static final int download_gradient_background = 2131230859;
        public static final int edittext_background = 2131230860;
        public static final int home = 2131230861;
        public static final int ic_launcher = 2131230864;
        public static final int ic_launcher_background = 2131230865;
        public static final int ic_launcher_foreground = 2131230866;
        public static final int list = 2131230874;
        public static final int login_button = 2131230875;
        public static final int login_edittext_background = 2131230876;
        public static final int logo = 2131230877;
        public static final int mic = 2131230896;
        public static final int modern_button_background = 2131230897;
        public static final int modern_gradient_background = 2131230898;
        public static final int modern_progress_bar = 2131230899;
        public static final int pharm_logo = 2131230950;
        public static final int search_edittext_background = 2131230951;
        public static final int theme_background = 2131230953;
        private drawable() {}
    }

    public static final class font {
        public static final int arial_bold = 2131296256;
        public static final int inter_medium = 2131296257;
        public static final int inter_regular = 2131296258;
        public static final int poppins_bold = 2131296259;
        private font() {}
    }

    public static final class id {
        public static final int addToQueue = 2131361863;
        public static final int add_label = 2131361864;
        public static final int address = 2131361865;
        public static final int backButton = 2131361882;
        public static final int backToLoginLink = 2131361883;
        public static final int border_checkbox = 2131361890;
        public static final int bottomNav = 2131361892;
        public static final int btnCancel = 2131361897;
        public static final int btnClearCache = 2131361898;
        public static final int btnDatePicker = 2131361899;
        public static final int btnRefillCancel = 2131361900;
        public static final int btnRefillConfirm = 2131361901;
        public static final int btnRetrySync = 2131361902;
        public static final int btnSchedule = 2131361903;
        public static final int btnSyncNow = 2131361904;
        public static final int btn_gaptype = 2131361905;
        public static final int btn_print2dbarcode = 2131361906;
        public static final int btn_printbitmap = 2131361907;
        public static final int btn_printdensity = 2131361908;
        public static final int btn_printer = 2131361909;
        public static final int btn_printquality = 2131361910;
        public static final int btn_printspeed = 2131361911;
        public static final int btn_printtext = 2131361912;
        public static final int btn_printtext1dbarcode = 2131361913;
        public static final int button = 2131361914;
        public static final int caution = 2131361920;
        public static final int cautionTxt = 2131361921;
        public static final int cbCacheEnabled = 2131361922;
        public static final int cbOnlineSearchEnabled = 2131361923;
        public static final int cbPatientInfo = 2131361924;
        public static final int checkbox_item = 2131361934;
        public static final int clear_queue_text_view = 2131361938;
        public static final int confirmPasswordInput = 2131361946;
        public static final int container = 2131361949;
        public static final int date = 2131361962;
        public static final int delete_button = 2131361968;
        public static final int dispBy = 2131361984;
        public static final int dispByEditText = 2131361985;
        public static final int emailInput = 2131362001;
        public static final int emailLabel = 2131362002;
        public static final int emailText = 2131362003;
        public static final int emailTxt = 2131362004;
        public static final int etDefaultPatientContact = 2131362010;
        public static final int etDefaultPatientName = 2131362011;
        public static final int etMedicines = 2131362012;
        public static final int etNumberOfDays = 2131362013;
        public static final int etPatientContact = 2131362014;
        public static final int etPatientName = 2131362015;
        public static final int etPatientPhone = 2131362016;
        public static final int etPharmacyAddress = 2131362017;
        public static final int etPharmacyName = 2131362018;
        public static final int etPharmacyPhone = 2131362019;
        public static final int etPhoneNumber = 2131362020;
        public static final int etRefillPatientName = 2131362021;
        public static final int etRefillPatientPhone = 2131362022;
        public static final int etScheduleDate = 2131362023;
        public static final int et_value1 = 2131362024;
        public static final int et_value2 = 2131362025;
        public static final int firstname = 2131362034;
        public static final int font = 2131362043;
        public static final int font_family = 2131362044;
        public static final int forgotPassword = 2131362046;
        public static final int forgotPasswordSubtitle = 2131362047;
        public static final int forgotPasswordTitle = 2131362048;
        public static final int fullNameInput = 2131362051;
        public static final int fullNameLabel = 2131362052;
        public static final int home = 2131362065;
        public static final int image_view = 2131362075;
        public static final int ivExpandCollapse = 2131362084;
        public static final int iv_bmp = 2131362085;
        public static final int lastname = 2131362089;
        public static final int line1 = 2131362094;
        public static final int line2 = 2131362095;
        public static final int ll_1 = 2131362100;
        public static final int ll_2 = 2131362101;
        public static final int loginButton = 2131362102;
        public static final int loginCard = 2131362103;
        public static final int logo = 2131362104;
        public static final int main = 2131362105;
        public static final int menu_item2 = 2131362129;
        public static final int microphone = 2131362131;
        public static final int mySpinner = 2131362165;
        public static final int name = 2131362166;
        public static final int newPasswordInput = 2131362177;
        public static final int otpInput = 2131362189;
        public static final int paper_size = 2131362194;
        public static final int paper_type = 2131362195;
        public static final int password = 2131362201;
        public static final int passwordConfirmationInput = 2131362202;
        public static final int passwordConfirmationLabel = 2131362203;
        public static final int passwordInput = 2131362204;
        public static final int passwordLabel = 2131362205;
        public static final int passwordStrengthIndicator = 2131362206;
        public static final int passwordToggle = 2131362207;
        public static final int patient = 2131362211;
        public static final int patientEditText = 2131362212;
        public static final int patientInfoContainer = 2131362213;
        public static final int patientInfoContent = 2131362214;
        public static final int patientInfoHeader = 2131362215;
        public static final int pharm = 2131362218;
        public static final int pharmEditText = 2131362219;
        public static final int pharmacyNameInput = 2131362220;
        public static final int pharmacyNameLabel = 2131362221;
        public static final int phoneInput = 2131362222;
        public static final int phoneLabel = 2131362223;
        public static final int phone_number = 2131362224;
        public static final int prescription = 2131362228;
        public static final int printLabel = 2131362230;
        public static final int progressBar = 2131362231;
        public static final int progressText = 2131362232;
        public static final int recyclerView = 2131362238;
        public static final int recycler_view = 2131362239;
        public static final int refill_all_button = 2131362240;
        public static final int resendButton = 2131362242;
        public static final int resetButton = 2131362243;
        public static final int saveButton = 2131362251;
        public static final int scrollView = 2131362260;
        public static final int search = 2131362262;
        public static final int selection_checkbox = 2131362275;
        public static final int sendResetButton = 2131362277;
        public static final int setting = 2131362278;
        public static final int setting_item = 2131362279;
        public static final int signUpLink = 2131362286;
        public static final int sign_in_text = 2131362287;
        public static final int signupSubtitle = 2131362288;
        public static final int signupTitle = 2131362289;
        public static final int sms_button = 2131362294;
        public static final int space_top = 2131362300;
        public static final int spinner = 2131362303;
        public static final int spinnerFrequency = 2131362304;
        public static final int spinnerRefillFrequency = 2131362305;
        public static final int spinnerTime = 2131362306;
        public static final int statusText = 2131362323;
        public static final int submitButton = 2131362327;
        public static final int subtitle_text_view = 2131362329;
        public static final int template = 2131362345;
        public static final int textView = 2131362353;
        public static final int title = 2131362364;
        public static final int title_mainicon = 2131362366;
        public static final int title_mainname = 2131362367;
        public static final int title_text_view = 2131362369;
        public static final int tvCacheSize = 2131362382;
        public static final int tvCacheStatus = 2131362383;
        public static final int tvDownloadedCount = 2131362384;
        public static final int tvPageInfo = 2131362385;
        public static final int tvProgress = 2131362386;
        public static final int tvStatus = 2131362387;
        public static final int tvTotalCount = 2131362388;
        public static final int tv_device_name = 2131362389;
        public static final int tv_macaddress = 2131362390;
        public static final int tv_param = 2131362391;
        public static final int tv_title1 = 2131362392;
        public static final int tv_title2 = 2131362393;
        public static final int update_label = 2131362398;
        public static final int verifyButton = 2131362400;
        public static final int welcomeText = 2131362410;
        private id() {}
    }

    public static final class layout {
        public static final int action_bar_refill = 2131558428;
        public static final int activity_download_progress = 2131558429;
        public static final int activity_forgot_password = 2131558430;
        public static final int activity_login = 2131558431;
        public static final int activity_main = 2131558432;
        public static final int activity_otp_verification = 2131558433;
        public static final int activity_password_reset = 2131558434;
        public static final int activity_profile = 2131558435;
        public static final int activity_queue = 2131558436;
        public static final int activity_settings = 2131558437;
        public static final int activity_signup = 2131558438;
        public static final int activity_splash = 2131558439;
        public static final int activity_test = 2131558440;
        public static final int bitmap_item = 2131558441;
        public static final int dialog = 2131558458;
        public static final int dialog_refill = 2131558459;
        public static final int dialog_refill_schedule = 2131558460;
        public static final int dialog_sms_schedule = 2131558461;
        public static final int dialog_sync_progress = 2131558462;
        public static final int drug_list_row = 2131558463;
        public static final int fragment_home = 2131558464;
        public static final int fragment_settings = 2131558465;
        public static final int item_layout = 2131558466;
        public static final int main = 2131558471;
        public static final int param_item = 2131558522;
        public static final int printer_item = 2131558523;
        public static final int settings_checkbox_list_row = 2131558527;
        public static final int settings_list_row = 2131558528;
        public static final int setvalue_item = 2131558529;
        public static final int symbol_list_row = 2131558531;
        private layout() {}
    }

    public static final class menu {
        public static final int menu_fragment = 2131689472;
        public static final int nav_menu = 2131689473;
        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131755008;
        public static final int ic_launcher_foreground = 2131755009;
        public static final int ic_launcher_round = 2131755010;
        private mipmap() {}
    }

    public static final class string {
        public static final int address = 2131886107;
        public static final int address_hint = 2131886108;
        public static final int app_name = 2131886110;
        public static final int bitmappreview = 2131886112;
        public static final int cancel = 2131886119;
        public static final int caution = 2131886120;
        public static final int chinesecolon = 2131886124;
        public static final int company = 2131886126;
        public static final int company_hint = 2131886127;
        public static final int connectprinterfailed = 2131886128;
        public static final int connectprintersuccess = 2131886129;
        public static final int country = 2131886130;
        public static final int create_account = 2131886131;
        public static final int defaultonedbarcode = 2131886132;
        public static final int defaulttextone = 2131886133;
        public static final int defaulttexttwo = 2131886134;
        public static final int defaulttwodbarcode = 2131886135;
        public static final int dont_have_account = 2131886136;
        public static final int email = 2131886137;
        public static final int email_address_hint = 2131886138;
        public static final int first_name_hint = 2131886144;
        public static final int firstname = 2131886145;
        public static final int font = 2131886146;
        public static final int font_family = 2131886147;
        public static final int forgot_password = 2131886148;
        public static final int full_name = 2131886149;
        public static final int full_name_hint = 2131886150;
        public static final int gaptype = 2131886151;
        public static final int hello_blank_fragment = 2131886152;
        public static final int last_name_hint = 2131886156;
        public static final int lastname = 2131886157;
        public static final int login = 2131886158;
        public static final int name = 2131886246;
        public static final int name_hint = 2131886247;
        public static final int noconnectprinter = 2131886248;
        public static final int nowisconnectingprinter = 2131886249;
        public static final int nowisprinting = 2131886250;
        public static final int ok = 2131886251;
        public static final int onedbarcodevalue = 2131886252;
        public static final int paper_type = 2131886253;
        public static final int password = 2131886254;
        public static final int password_hint = 2131886255;
        public static final int patient = 2131886261;
        public static final int pharm = 2131886262;
        public static final int phone_hint = 2131886263;
        public static final int phone_number = 2131886264;
        public static final int pleaseconnectprinter = 2131886265;
        public static final int print2dbarcode = 2131886266;
        public static final int print_param_default = 2131886267;
        public static final int printbitmap = 2131886268;
        public static final int printdensity = 2131886269;
        public static final int printer = 2131886270;
        public static final int printfailed = 2131886271;
        public static final int printquality = 2131886272;
        public static final int printspeed = 2131886273;
        public static final int printsuccess = 2131886274;
        public static final int printtext = 2131886275;
        public static final int printtext1dbarcode = 2131886276;
        public static final int profession = 2131886277;
        public static final int profession_hint = 2131886278;
        public static final int romupgrade = 2131886279;
        public static final int save = 2131886280;
        public static final int select_printer = 2131886282;
        public static final int selectbondeddevice = 2131886283;
        public static final int setgaptype = 2131886284;
        public static final int setprintdensity = 2131886285;
        public static final int setprintquality = 2131886286;
        public static final int setprintspeed = 2131886287;
        public static final int sign_in_notice = 2131886288;
        public static final int sign_up = 2131886289;
        public static final int signup_notice = 2131886290;
        public static final int space_top = 2131886291;
        public static final int submit = 2131886293;
        public static final int template = 2131886294;
        public static final int textvalue = 2131886295;
        public static final int twodbarcodevalue = 2131886296;
        public static final int unenablebluetooth = 2131886297;
        public static final int unsupportedbluetooth = 2131886298;
        public static final int waitconnectingprinter = 2131886299;
        public static final int welcome_back = 2131886300;
        private string() {}
    }

    public static final class style {
        public static final int SignupEditText = 2131951985;
        public static final int SignupFieldLabel = 2131951986;
        public static final int Theme_Approved = 2131952126;
        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2132082688;
        public static final int data_extraction_rules = 2132082689;
        private xml() {}
    }
}
