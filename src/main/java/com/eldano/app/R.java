package com.eldano.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int applozic_theme_color = 2131099679;

    public static int applozic_theme_color_accent = 2131099680;

    public static int applozic_theme_color_primary = 2131099681;

    public static int applozic_theme_color_primary_dark = 2131099682;

    public static int colorPrimary = 2131099721;

    public static int default_start_new_button_color = 2131099757;

    public static int message_status_icon_colors = 2131100463;

    public static int notification_icon_color = 2131100527;

    public static int splashscreen_background = 2131100576;
  }

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131231141;

    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131231142;

    public static int node_modules_reactnativecalendars_src_img_down = 2131231143;

    public static int node_modules_reactnativecalendars_src_img_up = 2131231144;

    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 2131231145;

    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131231146;

    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131231147;

    public static int splashscreen = 2131231167;

    public static int splashscreen_image = 2131231168;

    public static int src_assets_images_alert_gray = 2131231169;

    public static int src_assets_images_altenburg_altenburg_pawall_banner = 2131231170;

    public static int src_assets_images_altenburg_find_code_closed = 2131231171;

    public static int src_assets_images_altenburg_find_code_opened = 2131231172;

    public static int src_assets_images_altenburg_logo_altenburg = 2131231173;

    public static int src_assets_images_althiqa_logo = 2131231174;

    public static int src_assets_images_apneia = 2131231175;

    public static int src_assets_images_apneia_en = 2131231176;

    public static int src_assets_images_arcos_grafico_3_seta_centro = 2131231177;

    public static int src_assets_images_arcos_grafico_3_seta_direita = 2131231178;

    public static int src_assets_images_arcos_grafico_3_seta_esquerda = 2131231179;

    public static int src_assets_images_arcos_grafico_4_seta_1 = 2131231180;

    public static int src_assets_images_arcos_grafico_4_seta_2 = 2131231181;

    public static int src_assets_images_arcos_grafico_4_seta_3 = 2131231182;

    public static int src_assets_images_arcos_grafico_4_seta_4 = 2131231183;

    public static int src_assets_images_arcos_grafico_5_seta_1 = 2131231184;

    public static int src_assets_images_arcos_grafico_5_seta_2 = 2131231185;

    public static int src_assets_images_arcos_grafico_5_seta_3 = 2131231186;

    public static int src_assets_images_arcos_grafico_5_seta_4 = 2131231187;

    public static int src_assets_images_arcos_grafico_5_seta_5 = 2131231188;

    public static int src_assets_images_arcos_grafico_seta_direita = 2131231189;

    public static int src_assets_images_arcos_grafico_seta_esquerda = 2131231190;

    public static int src_assets_images_bad_signal = 2131231191;

    public static int src_assets_images_bg = 2131231192;

    public static int src_assets_images_chatbutton = 2131231193;

    public static int src_assets_images_confrontdepression_tip1sleepschedule = 2131231194;

    public static int src_assets_images_confrontdepression_tip2sunlight = 2131231195;

    public static int src_assets_images_confrontdepression_tip3activeroom = 2131231196;

    public static int src_assets_images_confrontdepression_tip4nobedactivities = 2131231197;

    public static int src_assets_images_confrontdepression_tip5nonaps = 2131231198;

    public static int src_assets_images_confrontdepression_tip6caffeine = 2131231199;

    public static int src_assets_images_confrontdepression_tip7pleasure = 2131231200;

    public static int src_assets_images_confrontdepression_tip8journal = 2131231201;

    public static int src_assets_images_confrontdepression_tip9help = 2131231202;

    public static int src_assets_images_confrontdepression_topic1 = 2131231203;

    public static int src_assets_images_confrontdepression_topic10 = 2131231204;

    public static int src_assets_images_confrontdepression_topic2 = 2131231205;

    public static int src_assets_images_confrontdepression_topic3 = 2131231206;

    public static int src_assets_images_confrontdepression_topic6 = 2131231207;

    public static int src_assets_images_confrontdepression_topic7 = 2131231208;

    public static int src_assets_images_confrontdepression_topic8 = 2131231209;

    public static int src_assets_images_confrontdepression_topic9 = 2131231210;

    public static int src_assets_images_cpap_alert_gray = 2131231211;

    public static int src_assets_images_cpap_alert_modal_android = 2131231212;

    public static int src_assets_images_cpap_calendar = 2131231213;

    public static int src_assets_images_cpap_camera_split = 2131231214;

    public static int src_assets_images_cpap_caution = 2131231215;

    public static int src_assets_images_cpap_chat_icon = 2131231216;

    public static int src_assets_images_cpap_cpap_icon = 2131231217;

    public static int src_assets_images_cpap_cpap_numberinfo1 = 2131231218;

    public static int src_assets_images_cpap_cpap_numberinfo2 = 2131231219;

    public static int src_assets_images_cpap_cpap_register_error = 2131231220;

    public static int src_assets_images_cpap_cpap_register_ok = 2131231221;

    public static int src_assets_images_cpap_ico_cpap_diary = 2131231222;

    public static int src_assets_images_cpap_ico_cpap_faq = 2131231223;

    public static int src_assets_images_cpap_ico_cpap_management = 2131231224;

    public static int src_assets_images_cpap_ico_cpap_report = 2131231225;

    public static int src_assets_images_cpap_ico_cpap_tutorials = 2131231226;

    public static int src_assets_images_cpap_ico_sem_cpap = 2131231227;

    public static int src_assets_images_cpap_icon_report_nao_usou_cpap = 2131231228;

    public static int src_assets_images_cpap_icon_report_roncou_nao = 2131231229;

    public static int src_assets_images_cpap_icon_report_roncou_nao_sei = 2131231230;

    public static int src_assets_images_cpap_icon_report_roncou_sim = 2131231231;

    public static int src_assets_images_cpap_icon_report_sem_sentimento = 2131231232;

    public static int src_assets_images_cpap_icon_report_usou_cpap = 2131231233;

    public static int src_assets_images_cpap_info_information = 2131231234;

    public static int src_assets_images_cpap_new_gaslive_icon = 2131231235;

    public static int src_assets_images_cpap_new_gaslive_rounded_icon = 2131231236;

    public static int src_assets_images_cpap_new_gaslive_white_icon = 2131231237;

    public static int src_assets_images_cpap_onboarding1_android = 2131231238;

    public static int src_assets_images_cpap_onboarding2_android = 2131231239;

    public static int src_assets_images_cpap_onboarding3_android = 2131231240;

    public static int src_assets_images_cpap_onboarding4_android = 2131231241;

    public static int src_assets_images_cpap_qr_code_scan = 2131231242;

    public static int src_assets_images_cpap_qrcodebottomleft = 2131231243;

    public static int src_assets_images_cpap_qrcodebottomright = 2131231244;

    public static int src_assets_images_cpap_qrcodetopleft = 2131231245;

    public static int src_assets_images_cpap_qrcodetopright = 2131231246;

    public static int src_assets_images_cpap_remove_gaslive_img = 2131231247;

    public static int src_assets_images_cpap_sad_face = 2131231248;

    public static int src_assets_images_cpap_sad_face_escuro = 2131231249;

    public static int src_assets_images_cpap_wifi_connect = 2131231250;

    public static int src_assets_images_cpap_wifi_help = 2131231251;

    public static int src_assets_images_eeg_alert_eeg_left = 2131231252;

    public static int src_assets_images_eeg_alert_eeg_right = 2131231253;

    public static int src_assets_images_eeg_cadeado = 2131231254;

    public static int src_assets_images_eeg_clock_icon = 2131231255;

    public static int src_assets_images_eeg_eeg_icon = 2131231256;

    public static int src_assets_images_eeg_eeg_icon_black = 2131231257;

    public static int src_assets_images_eeg_eeg_instructions_bk_icon = 2131231258;

    public static int src_assets_images_eeg_eeg_monitor_icon = 2131231259;

    public static int src_assets_images_eeg_empty_exams = 2131231260;

    public static int src_assets_images_eeg_headband_back_position = 2131231261;

    public static int src_assets_images_eeg_headband_energy = 2131231262;

    public static int src_assets_images_eeg_headband_position = 2131231263;

    public static int src_assets_images_eeg_item_exam = 2131231264;

    public static int src_assets_images_eeg_load_exam = 2131231265;

    public static int src_assets_images_eeg_moon_icon = 2131231266;

    public static int src_assets_images_eeg_orientations_apneia_1 = 2131231267;

    public static int src_assets_images_eeg_orientations_apneia_2 = 2131231268;

    public static int src_assets_images_eeg_orientations_comisa_1 = 2131231269;

    public static int src_assets_images_eeg_orientations_comisa_2 = 2131231270;

    public static int src_assets_images_eeg_orientations_general_1 = 2131231271;

    public static int src_assets_images_eeg_orientations_general_2 = 2131231272;

    public static int src_assets_images_eeg_orientations_insonia_1 = 2131231273;

    public static int src_assets_images_eeg_orientations_insonia_2 = 2131231274;

    public static int src_assets_images_eeg_orientations_med_desmame_1 = 2131231275;

    public static int src_assets_images_eeg_orientations_med_desmame_2 = 2131231276;

    public static int src_assets_images_eeg_orientations_med_sono_1 = 2131231277;

    public static int src_assets_images_eeg_orientations_med_sono_2 = 2131231278;

    public static int src_assets_images_eeg_orientations_narcolepsia_1 = 2131231279;

    public static int src_assets_images_eeg_orientations_narcolepsia_2 = 2131231280;

    public static int src_assets_images_eeg_orientations_trat_aio_1 = 2131231281;

    public static int src_assets_images_eeg_orientations_trat_aio_2 = 2131231282;

    public static int src_assets_images_eeg_orientations_trat_cpap_1 = 2131231283;

    public static int src_assets_images_eeg_orientations_trat_cpap_2 = 2131231284;

    public static int src_assets_images_eeg_orientations_trat_insonia_1 = 2131231285;

    public static int src_assets_images_eeg_orientations_trat_insonia_2 = 2131231286;

    public static int src_assets_images_eeg_report_img_arco_bom = 2131231287;

    public static int src_assets_images_eeg_report_img_arco_medio = 2131231288;

    public static int src_assets_images_eeg_report_img_arco_ruim = 2131231289;

    public static int src_assets_images_eeg_report_latencia_card_img = 2131231290;

    public static int src_assets_images_eeg_report_latencia_card_img_bom = 2131231291;

    public static int src_assets_images_eeg_report_latencia_card_img_ruim = 2131231292;

    public static int src_assets_images_eeg_report_sono_elevado_img = 2131231293;

    public static int src_assets_images_eeg_report_sono_reduzido_img = 2131231294;

    public static int src_assets_images_eeg_report_sono_regular_img = 2131231295;

    public static int src_assets_images_eeg_settings_settings_icon_1 = 2131231296;

    public static int src_assets_images_eeg_settings_settings_icon_2 = 2131231297;

    public static int src_assets_images_eeg_settings_settings_icon_3 = 2131231298;

    public static int src_assets_images_eeg_settings_settings_icon_4 = 2131231299;

    public static int src_assets_images_eeg_settings_settings_icon_5 = 2131231300;

    public static int src_assets_images_eeg_settings_settings_icon_6 = 2131231301;

    public static int src_assets_images_eeg_settings_settings_icon_7 = 2131231302;

    public static int src_assets_images_eeg_eldano_faixa_perspective = 2131231303;

    public static int src_assets_images_eeg_sun_icon = 2131231304;

    public static int src_assets_images_eeg_upload_icon = 2131231305;

    public static int src_assets_images_feedback_angry = 2131231306;

    public static int src_assets_images_feedback_anxious = 2131231307;

    public static int src_assets_images_feedback_cheeredup = 2131231308;

    public static int src_assets_images_feedback_confused = 2131231309;

    public static int src_assets_images_feedback_frustrated = 2131231310;

    public static int src_assets_images_feedback_grateful = 2131231311;

    public static int src_assets_images_feedback_happy = 2131231312;

    public static int src_assets_images_feedback_proud = 2131231313;

    public static int src_assets_images_feedback_relaxed = 2131231314;

    public static int src_assets_images_feedback_sad = 2131231315;

    public static int src_assets_images_feedback_satisfied = 2131231316;

    public static int src_assets_images_feedback_scared = 2131231317;

    public static int src_assets_images_help_approve_icon = 2131231318;

    public static int src_assets_images_help_icon_doc = 2131231319;

    public static int src_assets_images_help_icon_trofeu = 2131231320;

    public static int src_assets_images_help_map_marker_flag_icon = 2131231321;

    public static int src_assets_images_help_reservation_icon = 2131231322;

    public static int src_assets_images_help_target_icon = 2131231323;

    public static int src_assets_images_home_bg_eeg = 2131231324;

    public static int src_assets_images_home_bg_meditacao = 2131231325;

    public static int src_assets_images_home_bg_meditacao_split = 2131231326;

    public static int src_assets_images_home_bg_oximeter = 2131231327;

    public static int src_assets_images_home_bg_oximeter_rectangular = 2131231328;

    public static int src_assets_images_home_tcci_koala = 2131231329;

    public static int src_assets_images_home_tcci_koala_joinha = 2131231330;

    public static int src_assets_images_icon_algar_icon = 2131231331;

    public static int src_assets_images_icon_analysis = 2131231332;

    public static int src_assets_images_icon_anamnese_activefem = 2131231333;

    public static int src_assets_images_icon_anamnese_activemasc = 2131231334;

    public static int src_assets_images_icon_anamnese_activenotsay = 2131231335;

    public static int src_assets_images_icon_anamnese_activeother = 2131231336;

    public static int src_assets_images_icon_anamnese_inactivefem = 2131231337;

    public static int src_assets_images_icon_anamnese_inactivemasc = 2131231338;

    public static int src_assets_images_icon_anamnese_inactivenotsay = 2131231339;

    public static int src_assets_images_icon_anamnese_inactiveother = 2131231340;

    public static int src_assets_images_icon_answeractive0 = 2131231341;

    public static int src_assets_images_icon_answeractive1 = 2131231342;

    public static int src_assets_images_icon_answeractive2 = 2131231343;

    public static int src_assets_images_icon_answeractive3 = 2131231344;

    public static int src_assets_images_icon_answeractive4 = 2131231345;

    public static int src_assets_images_icon_answerinactive0 = 2131231346;

    public static int src_assets_images_icon_answerinactive1 = 2131231347;

    public static int src_assets_images_icon_answerinactive2 = 2131231348;

    public static int src_assets_images_icon_answerinactive3 = 2131231349;

    public static int src_assets_images_icon_answerinactive4 = 2131231350;

    public static int src_assets_images_icon_calendar = 2131231351;

    public static int src_assets_images_icon_chat = 2131231352;

    public static int src_assets_images_icon_choosegoals = 2131231353;

    public static int src_assets_images_icon_claroassinatura = 2131231354;

    public static int src_assets_images_icon_confront_depression = 2131231355;

    public static int src_assets_images_icon_cpap_diary_icon = 2131231356;

    public static int src_assets_images_icon_cpapstore_logo = 2131231357;

    public static int src_assets_images_icon_cupompromocional = 2131231358;

    public static int src_assets_images_icon_diary = 2131231359;

    public static int src_assets_images_icon_dr_consulta_logo = 2131231360;

    public static int src_assets_images_icon_edit_icon = 2131231361;

    public static int src_assets_images_icon_female = 2131231362;

    public static int src_assets_images_icon_galaxyfit = 2131231363;

    public static int src_assets_images_icon_galaxywatch = 2131231364;

    public static int src_assets_images_icon_goals = 2131231365;

    public static int src_assets_images_icon_google = 2131231366;

    public static int src_assets_images_icon_ic_delete = 2131231367;

    public static int src_assets_images_icon_ic_mindfulness = 2131231368;

    public static int src_assets_images_icon_ic_mindfulness_off = 2131231369;

    public static int src_assets_images_icon_improve_children_sleep = 2131231370;

    public static int src_assets_images_icon_info_information = 2131231371;

    public static int src_assets_images_icon_lock = 2131231372;

    public static int src_assets_images_icon_lock2 = 2131231373;

    public static int src_assets_images_icon_logo_gaslive = 2131231374;

    public static int src_assets_images_icon_logo_icelera_original = 2131231375;

    public static int src_assets_images_icon_logo_samarco = 2131231376;

    public static int src_assets_images_icon_male = 2131231377;

    public static int src_assets_images_icon_medicine_delete_icon = 2131231378;

    public static int src_assets_images_icon_medicine_icon_add = 2131231379;

    public static int src_assets_images_icon_medicine_info_information = 2131231380;

    public static int src_assets_images_icon_medicine_medicine_empty_icon = 2131231381;

    public static int src_assets_images_icon_middleface = 2131231382;

    public static int src_assets_images_icon_middlefacegreen = 2131231383;

    public static int src_assets_images_icon_mindfulness_mindfulnesscircle = 2131231384;

    public static int src_assets_images_icon_mindfulness_mindfulnesswhite_1 = 2131231385;

    public static int src_assets_images_icon_mindfulness_mindfulnesswhite_2 = 2131231386;

    public static int src_assets_images_icon_mindfulness_mindfulnesswhite_3 = 2131231387;

    public static int src_assets_images_icon_mindfulness_mindfulnesswhite_4 = 2131231388;

    public static int src_assets_images_icon_mindfulness_mindfulnesswhite_5 = 2131231389;

    public static int src_assets_images_icon_mindfulness_mindfulnesswhite_6 = 2131231390;

    public static int src_assets_images_icon_mindfulness_mindfulnesswhite_7 = 2131231391;

    public static int src_assets_images_icon_mindfulness_mindfulnesswhite_8 = 2131231392;

    public static int src_assets_images_icon_new_diary_icon = 2131231393;

    public static int src_assets_images_icon_noface = 2131231394;

    public static int src_assets_images_icon_nofacewhite = 2131231395;

    public static int src_assets_images_icon_notifications_grupo10742 = 2131231396;

    public static int src_assets_images_icon_partner = 2131231397;

    public static int src_assets_images_icon_play_circle = 2131231398;

    public static int src_assets_images_icon_questionnary = 2131231399;

    public static int src_assets_images_icon_recommendation_icon = 2131231400;

    public static int src_assets_images_icon_report_filter = 2131231401;

    public static int src_assets_images_icon_report_title_image = 2131231402;

    public static int src_assets_images_icon_sleeping_after_childbirth = 2131231403;

    public static int src_assets_images_icon_sleeping_well_menopause = 2131231404;

    public static int src_assets_images_icon_sleepupfaixa = 2131231405;

    public static int src_assets_images_icon_special_modules = 2131231406;

    public static int src_assets_images_icon_tcc_facingcircle = 2131231407;

    public static int src_assets_images_icon_tcc_facingicon = 2131231408;

    public static int src_assets_images_icon_tcc_learnaboutcircle = 2131231409;

    public static int src_assets_images_icon_tcc_learnabouticon = 2131231410;

    public static int src_assets_images_icon_tcc_meditationcircle = 2131231411;

    public static int src_assets_images_icon_tcc_meditationicon = 2131231412;

    public static int src_assets_images_icon_tcc_newhabitscircle = 2131231413;

    public static int src_assets_images_icon_tcc_newhabitsicon = 2131231414;

    public static int src_assets_images_icon_tcc_rebuildingcircle = 2131231415;

    public static int src_assets_images_icon_tcc_rebuildingicon = 2131231416;

    public static int src_assets_images_icon_tcc_restrictioncircle = 2131231417;

    public static int src_assets_images_icon_tcc_restrictionicon = 2131231418;

    public static int src_assets_images_icon_telemedicine = 2131231419;

    public static int src_assets_images_icon_telemedicine_modal = 2131231420;

    public static int src_assets_images_icon_telemedicine_white = 2131231421;

    public static int src_assets_images_icon_timer = 2131231422;

    public static int src_assets_images_icon_treatment = 2131231423;

    public static int src_assets_images_icon_unimed_logo2 = 2131231424;

    public static int src_assets_images_icon_video = 2131231425;

    public static int src_assets_images_icon_yesface = 2131231426;

    public static int src_assets_images_icon_yesfacewhite = 2131231427;

    public static int src_assets_images_img_alemanha = 2131231428;

    public static int src_assets_images_img_brasil = 2131231429;

    public static int src_assets_images_img_bussola = 2131231430;

    public static int src_assets_images_img_button_aprendendo = 2131231431;

    public static int src_assets_images_img_button_meditacao = 2131231432;

    public static int src_assets_images_img_china = 2131231433;

    public static int src_assets_images_img_diary_moon = 2131231434;

    public static int src_assets_images_img_diary_moon_forte = 2131231435;

    public static int src_assets_images_img_emirates = 2131231436;

    public static int src_assets_images_img_espanha = 2131231437;

    public static int src_assets_images_img_eua = 2131231438;

    public static int src_assets_images_img_franca = 2131231439;

    public static int src_assets_images_img_plans_region_not_available = 2131231440;

    public static int src_assets_images_img_portugal = 2131231441;

    public static int src_assets_images_img_report = 2131231442;

    public static int src_assets_images_improvechildrensleep_disorderbruxism = 2131231443;

    public static int src_assets_images_improvechildrensleep_disorderepilepsy = 2131231444;

    public static int src_assets_images_improvechildrensleep_disorderinsomnia = 2131231445;

    public static int src_assets_images_improvechildrensleep_disordermovement = 2131231446;

    public static int src_assets_images_improvechildrensleep_disorderparasomnias = 2131231447;

    public static int src_assets_images_improvechildrensleep_disorderrespiratory = 2131231448;

    public static int src_assets_images_improvechildrensleep_topic1 = 2131231449;

    public static int src_assets_images_improvechildrensleep_topic10intro = 2131231450;

    public static int src_assets_images_improvechildrensleep_topic11intro = 2131231451;

    public static int src_assets_images_improvechildrensleep_topic12intro = 2131231452;

    public static int src_assets_images_improvechildrensleep_topic4intro = 2131231453;

    public static int src_assets_images_improvechildrensleep_topic6intro = 2131231454;

    public static int src_assets_images_improvechildrensleep_topic7intro = 2131231455;

    public static int src_assets_images_info = 2131231456;

    public static int src_assets_images_insomniatest_insomnia_ico = 2131231457;

    public static int src_assets_images_insomniatest_insomnia_ico_2 = 2131231458;

    public static int src_assets_images_koala = 2131231459;

    public static int src_assets_images_lifestyletips_behavior = 2131231460;

    public static int src_assets_images_lifestyletips_health = 2131231461;

    public static int src_assets_images_lifestyletips_mentalhealth = 2131231462;

    public static int src_assets_images_lifestyletips_nutrition = 2131231463;

    public static int src_assets_images_lifestyletips_physicalexercise = 2131231464;

    public static int src_assets_images_lifestyletips_sleepdisorders = 2131231465;

    public static int src_assets_images_logo = 2131231466;

    public static int src_assets_images_logotext = 2131231467;

    public static int src_assets_images_logotint = 2131231468;

    public static int src_assets_images_logotintnewtext = 2131231469;

    public static int src_assets_images_luna = 2131231470;

    public static int src_assets_images_medicine_feelings = 2131231471;

    public static int src_assets_images_menu_backgrounds_bg1 = 2131231472;

    public static int src_assets_images_menu_backgrounds_bg2 = 2131231473;

    public static int src_assets_images_menu_backgrounds_bg3 = 2131231474;

    public static int src_assets_images_menu_backgrounds_bg4 = 2131231475;

    public static int src_assets_images_menu_backgrounds_bg5 = 2131231476;

    public static int src_assets_images_menu_backgrounds_bg6 = 2131231477;

    public static int src_assets_images_menu_backgrounds_bg7 = 2131231478;

    public static int src_assets_images_menu_backgrounds_bg8 = 2131231479;

    public static int src_assets_images_modulecards_mindfulness1 = 2131231480;

    public static int src_assets_images_modulecards_mindfulness2 = 2131231481;

    public static int src_assets_images_modulecards_mindfulness3 = 2131231482;

    public static int src_assets_images_modulecards_mindfulness4 = 2131231483;

    public static int src_assets_images_modulecards_mindfulness5 = 2131231484;

    public static int src_assets_images_modulecards_mindfulness6 = 2131231485;

    public static int src_assets_images_modulecards_mindfulness7 = 2131231486;

    public static int src_assets_images_modulecards_mindfulness8 = 2131231487;

    public static int src_assets_images_monitoring_applehealth = 2131231488;

    public static int src_assets_images_monitoring_healthconnect = 2131231489;

    public static int src_assets_images_monitoring_samsunghealth = 2131231490;

    public static int src_assets_images_noimage = 2131231491;

    public static int src_assets_images_oximeter_activities_empty_img = 2131231492;

    public static int src_assets_images_oximeter_activities_icon_1 = 2131231493;

    public static int src_assets_images_oximeter_activities_icon_bluetooth = 2131231494;

    public static int src_assets_images_oximeter_activities_icon_reload = 2131231495;

    public static int src_assets_images_oximeter_activities_img_1 = 2131231496;

    public static int src_assets_images_oximeter_activities_img_2 = 2131231497;

    public static int src_assets_images_oximeter_activities_img_3 = 2131231498;

    public static int src_assets_images_oximeter_activities_img_4 = 2131231499;

    public static int src_assets_images_oximeter_alert_icon_circle_bg_gray = 2131231500;

    public static int src_assets_images_oximeter_background_sample_img = 2131231501;

    public static int src_assets_images_oximeter_bluetooth_light_gray = 2131231502;

    public static int src_assets_images_oximeter_brand_safari = 2131231503;

    public static int src_assets_images_oximeter_cadeado_icon = 2131231504;

    public static int src_assets_images_oximeter_calendar_gray = 2131231505;

    public static int src_assets_images_oximeter_calm_dreaming_bedroom = 2131231506;

    public static int src_assets_images_oximeter_check_circle = 2131231507;

    public static int src_assets_images_oximeter_exam_icon_1 = 2131231508;

    public static int src_assets_images_oximeter_exam_icon_2 = 2131231509;

    public static int src_assets_images_oximeter_exam_icon_3 = 2131231510;

    public static int src_assets_images_oximeter_exam_icon_4 = 2131231511;

    public static int src_assets_images_oximeter_exam_icon_5 = 2131231512;

    public static int src_assets_images_oximeter_exam_icon_6 = 2131231513;

    public static int src_assets_images_oximeter_exam_icon_7 = 2131231514;

    public static int src_assets_images_oximeter_exam_img_lupa = 2131231515;

    public static int src_assets_images_oximeter_exams_empty_img = 2131231516;

    public static int src_assets_images_oximeter_fundosinal4x = 2131231517;

    public static int src_assets_images_oximeter_guideline_appointments_icon = 2131231518;

    public static int src_assets_images_oximeter_guideline_therapy_icon = 2131231519;

    public static int src_assets_images_oximeter_heart_gray_icon = 2131231520;

    public static int src_assets_images_oximeter_heart_red_icon = 2131231521;

    public static int src_assets_images_oximeter_ico_bluetooth_white = 2131231522;

    public static int src_assets_images_oximeter_info_dark = 2131231523;

    public static int src_assets_images_oximeter_o2_icon = 2131231524;

    public static int src_assets_images_oximeter_ox_bluetooth_info_icon = 2131231525;

    public static int src_assets_images_oximeter_ox_config_start = 2131231526;

    public static int src_assets_images_oximeter_ox_connected = 2131231527;

    public static int src_assets_images_oximeter_ox_doubts_icon = 2131231528;

    public static int src_assets_images_oximeter_ox_instruction_1 = 2131231529;

    public static int src_assets_images_oximeter_ox_instruction_2 = 2131231530;

    public static int src_assets_images_oximeter_ox_loader_img = 2131231531;

    public static int src_assets_images_oximeter_ox_re_scann = 2131231532;

    public static int src_assets_images_oximeter_ox_searching = 2131231533;

    public static int src_assets_images_oximeter_oximeter_icon = 2131231534;

    public static int src_assets_images_oximeter_oximeter_icon_white = 2131231535;

    public static int src_assets_images_oximeter_oximeter_onboarding_1_android = 2131231536;

    public static int src_assets_images_oximeter_oximeter_onboarding_2_android = 2131231537;

    public static int src_assets_images_oximeter_oximeter_onboarding_3_android = 2131231538;

    public static int src_assets_images_oximeter_oximeter_welcome_icon = 2131231539;

    public static int src_assets_images_oximeter_red_heart_icon = 2131231540;

    public static int src_assets_images_oximeter_reload_dark = 2131231541;

    public static int src_assets_images_oximeter_settings_ajuda_icon = 2131231542;

    public static int src_assets_images_oximeter_settings_connect_icon = 2131231543;

    public static int src_assets_images_oximeter_settings_dicas_icon = 2131231544;

    public static int src_assets_images_oximeter_settings_duvidas_icon = 2131231545;

    public static int src_assets_images_oximeter_settings_instructions_icon = 2131231546;

    public static int src_assets_images_oximeter_settings_reset_icon = 2131231547;

    public static int src_assets_images_oximeter_settings_screen_icon = 2131231548;

    public static int src_assets_images_oximeter_tests_icon_1 = 2131231549;

    public static int src_assets_images_oximeter_tests_icon_2 = 2131231550;

    public static int src_assets_images_oximeter_tests_icon_3 = 2131231551;

    public static int src_assets_images_oximeter_tests_icon_4 = 2131231552;

    public static int src_assets_images_oximeter_tests_icon_5 = 2131231553;

    public static int src_assets_images_oximeter_tests_icon_6 = 2131231554;

    public static int src_assets_images_oximeter_tests_icon_7 = 2131231555;

    public static int src_assets_images_oximeter_tests_icon_8 = 2131231556;

    public static int src_assets_images_oximeter_tests_icon_plus = 2131231557;

    public static int src_assets_images_oximeter_therapy_apnea_icon = 2131231558;

    public static int src_assets_images_oximeter_therapy_insomnia_icon = 2131231559;

    public static int src_assets_images_oximeter_therapy_mindfulness_icon = 2131231560;

    public static int src_assets_images_oximeter_zoom_in_icon = 2131231561;

    public static int src_assets_images_oximeter_zoom_out_icon = 2131231562;

    public static int src_assets_images_plan_premium_euro_header = 2131231563;

    public static int src_assets_images_plan_premium_header = 2131231564;

    public static int src_assets_images_plan_standard_header = 2131231565;

    public static int src_assets_images_premium_plan_circle = 2131231566;

    public static int src_assets_images_propharma_logo = 2131231567;

    public static int src_assets_images_quiz_angryimg = 2131231568;

    public static int src_assets_images_quiz_disgustingimg = 2131231569;

    public static int src_assets_images_quiz_fearimg = 2131231570;

    public static int src_assets_images_quiz_happyimg = 2131231571;

    public static int src_assets_images_quiz_sadimg = 2131231572;

    public static int src_assets_images_quiz_surpriseimg = 2131231573;

    public static int src_assets_images_review_luna_report = 2131231574;

    public static int src_assets_images_review_review_check = 2131231575;

    public static int src_assets_images_sleepapnea_topic1diagram = 2131231576;

    public static int src_assets_images_sleepapnea_topic2hero = 2131231577;

    public static int src_assets_images_sleepapnea_topic3hero = 2131231578;

    public static int src_assets_images_sleepapnea_topic3section1 = 2131231579;

    public static int src_assets_images_sleepapnea_topic3section2 = 2131231580;

    public static int src_assets_images_sleepapnea_topic3section3 = 2131231581;

    public static int src_assets_images_sleepapnea_topic3section4 = 2131231582;

    public static int src_assets_images_sleepapnea_topic4section1 = 2131231583;

    public static int src_assets_images_sleepapnea_topic4section2 = 2131231584;

    public static int src_assets_images_sleepapnea_topic4section3 = 2131231585;

    public static int src_assets_images_sleepapnea_topic4section4 = 2131231586;

    public static int src_assets_images_sleepapnea_topic5sectionfamily = 2131231587;

    public static int src_assets_images_sleepapnea_topic6hero = 2131231588;

    public static int src_assets_images_sleepapnea_topic7hero = 2131231589;

    public static int src_assets_images_sleepapnea_topic8hero = 2131231590;

    public static int src_assets_images_sleepapnea_topic8section1 = 2131231591;

    public static int src_assets_images_sleepapnea_topic8section2 = 2131231592;

    public static int src_assets_images_sleepapnea_topic8section3 = 2131231593;

    public static int src_assets_images_sleepapnea_topic8section4 = 2131231594;

    public static int src_assets_images_sleepapnea_topic8section5 = 2131231595;

    public static int src_assets_images_sleepapnea_topic8section6 = 2131231596;

    public static int src_assets_images_sleepapnea_topic9hero = 2131231597;

    public static int src_assets_images_sleepingwellmenopause_topic1 = 2131231598;

    public static int src_assets_images_sleepingwellmenopause_topic10 = 2131231599;

    public static int src_assets_images_sleepingwellmenopause_topic11 = 2131231600;

    public static int src_assets_images_sleepingwellmenopause_topic2 = 2131231601;

    public static int src_assets_images_sleepingwellmenopause_topic3 = 2131231602;

    public static int src_assets_images_sleepingwellmenopause_topic4 = 2131231603;

    public static int src_assets_images_sleepingwellmenopause_topic5 = 2131231604;

    public static int src_assets_images_sleepingwellmenopause_topic6 = 2131231605;

    public static int src_assets_images_sleepingwellmenopause_topic7 = 2131231606;

    public static int src_assets_images_sleepingwellmenopause_topic72 = 2131231607;

    public static int src_assets_images_sleepingwellmenopause_topic73 = 2131231608;

    public static int src_assets_images_sleepingwellmenopause_topic8 = 2131231609;

    public static int src_assets_images_sleepingwellmenopause_topic8acupuncture = 2131231610;

    public static int src_assets_images_sleepingwellmenopause_topic8massage = 2131231611;

    public static int src_assets_images_sleepingwellmenopause_topic9 = 2131231612;

    public static int src_assets_images_specialmodules_comisa = 2131231613;

    public static int src_assets_images_specialmodules_confrontdepression = 2131231614;

    public static int src_assets_images_specialmodules_improvechildrensleep = 2131231615;

    public static int src_assets_images_specialmodules_managemedicines = 2131231616;

    public static int src_assets_images_specialmodules_mindfulness = 2131231617;

    public static int src_assets_images_specialmodules_moodsleepmanagement = 2131231618;

    public static int src_assets_images_specialmodules_physicalactivity = 2131231619;

    public static int src_assets_images_specialmodules_sleepapnea = 2131231620;

    public static int src_assets_images_specialmodules_sleepingafterchildbirth = 2131231621;

    public static int src_assets_images_specialmodules_sleepingwellmenopause = 2131231622;

    public static int src_assets_images_specialmodules_sleepworkturn = 2131231623;

    public static int src_assets_images_specialmodules_tcci = 2131231624;

    public static int src_assets_images_splash_06 = 2131231625;

    public static int src_assets_images_standard_plan_circle = 2131231626;

    public static int src_assets_images_tccmodules_aprendendo_sobre_sono = 2131231627;

    public static int src_assets_images_tccmodules_enfrentando_insonia = 2131231628;

    public static int src_assets_images_tccmodules_estabelecendo_novos_habitos = 2131231629;

    public static int src_assets_images_tccmodules_higiene_do_sono = 2131231630;

    public static int src_assets_images_tccmodules_reconstruindo_pensamentos = 2131231631;

    public static int src_assets_images_tccmodules_relaxamento_meditacao = 2131231632;

    public static int src_assets_images_tccmodules_restricao_do_sono = 2131231633;

    public static int src_assets_images_therapy_2 = 2131231634;

    public static int src_assets_images_therapy_3 = 2131231635;

    public static int src_assets_images_therapy_4 = 2131231636;

    public static int src_assets_images_therapy_5 = 2131231637;

    public static int src_assets_images_therapy_6 = 2131231638;

    public static int src_assets_images_therapy_7 = 2131231639;

    public static int src_assets_images_therapy_8 = 2131231640;

    public static int src_assets_images_triagem_plan_circle = 2131231641;

    public static int src_assets_images_workturnshift_alimentacao = 2131231642;

    public static int src_assets_images_workturnshift_alternateshift = 2131231643;

    public static int src_assets_images_workturnshift_ambiente = 2131231644;

    public static int src_assets_images_workturnshift_atividadefisica = 2131231645;

    public static int src_assets_images_workturnshift_cafeina = 2131231646;

    public static int src_assets_images_workturnshift_cochilos = 2131231647;

    public static int src_assets_images_workturnshift_dayshift = 2131231648;

    public static int src_assets_images_workturnshift_handcuppingstethoscope = 2131231649;

    public static int src_assets_images_workturnshift_irregularshift = 2131231650;

    public static int src_assets_images_workturnshift_lunajoinha = 2131231651;

    public static int src_assets_images_workturnshift_nightshift = 2131231652;

    public static int src_assets_images_workturnshift_topic1 = 2131231653;

    public static int src_assets_images_workturnshift_topic2 = 2131231654;

    public static int src_assets_images_workturnshift_topic3 = 2131231655;

    public static int src_assets_images_workturnshift_topic5 = 2131231656;

    public static int src_assets_images_workturnshift_topic6 = 2131231657;

    public static int src_assets_images_workturnshift_topic7 = 2131231658;

    public static int src_assets_images_workturnshift_topic8 = 2131231659;

    public static int src_assets_images_workturnshift_topic9 = 2131231660;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427398;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689473;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131820548;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820549;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820550;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820551;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820552;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820553;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820554;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820555;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820556;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820557;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820558;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820559;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820560;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820561;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820562;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820563;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820564;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820565;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820566;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820567;

    public static int src_assets_fonts_spacemonoregular = 2131820568;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886111;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886158;

    public static int default_web_client_id = 2131886183;

    public static int expo_splash_screen_resize_mode = 2131886267;

    public static int firebase_database_url = 2131886275;

    public static int gcm_defaultSenderId = 2131886276;

    public static int google_api_key = 2131886277;

    public static int google_app_id = 2131886278;

    public static int google_crash_reporting_api_key = 2131886279;

    public static int google_storage_bucket = 2131886280;

    public static int project_id = 2131886413;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952202;
  }
}
