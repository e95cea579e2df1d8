/*
 * Gathers the app's shared constants as interface fields, which are implicitly public static
 * final: status codes, input ranges and defaults, two-language UI strings, intent extra keys and
 * request ids, and dialog item lists. Message arrays put Japanese at index 0 and English at index
 * 1, the same numbers as JAPAN and NOT_JAPAN. Several arrays run parallel, so a position chosen in
 * a label array picks the value at the same position in its companion int array.
 */
package com.selsalia.web.animatedgifmakerfree;

/*
 * 定数クラス
 *
 */
interface Const{
    //エラー・ステータス系
    int FRAME_SIZE_ERROR            = 1;
    /**
     * -1 lies below both DELAY_MIN and LOOP_MIN, so it can never equal an accepted delay or loop
     * value.
     */
    int DELAY_ERROR                 = -1;
    int LOOP_ERROR                  = -1;   //エラー
    int PALETTE_SIZE_MIN            = 4;
    int PALETTE_SIZE_OVER           = -1;   //エラー
    /**
     * The three make results are distinct values of zero and below; MAKE_COMPLETE shares -1 with
     * the error codes above, so compare only within one group.
     */
    int MAKE_COMPLETE               = -1;
    int MAKE_FILE_NOT_FOUND         = 0;
    int MAKE_CANCEL                 = -2;

    int ANIMATED_TIME_DEFAULT       = 0;    //初期アニメーション秒数
    /**
     * Sentinel width meaning no resize; RESIZE_LIST starts with it.
     */
    int RESIZE_OFF                  = 99999;//リサイズなし定数
    /**
     * Delay units are hundredths of a second per INPUT_DELAY_MSG, so 100 means 1000 ms.
     */
    int DELAY_DEFAULT               = 100;  //ディレイ初期値
    int VIDEO_QUALITY_DEFAULT       = 85;    //動画ファイルから画像を切り出す時のビデオクオリティ
    int SIZE_DEFAULT                = 0;
    int FILE_SIZE_DEFAULT           = 0;

    //入力系
    int SORT_TITLE_ASC              = 0;
    /**
     * Sort codes 0 to 3 equal the positions of the four labels in DIALOG_ITEMS_SORT.
     */
    int SORT_TITLE_DESC             = 1;
    int SORT_DATE_ASC               = 2;
    int SORT_DATE_DESC              = 3;
    /**
     * One less than PALETTE_SIZE (256).
     */
    int PALETTE_255                 = 255;
    /**
     * Zero stands for monochrome, not a colour count; USE_PALETTE_SIZE_LIST ends with it.
     */
    int PALETTE_MONOCHROME          = 0;    //使用パレット数: モノクロ
    /**
     * Zero loops means endless, and it is also LOOP_MIN.
     */
    int LOOP_DEFAULT                = 0;    //エンドレス
    int LOOP_MIN                    = 0;
    /**
     * 65535 is the largest unsigned 16-bit value, the width of the GIF loop-count and delay
     * fields; DELAY_MAX uses the same bound.
     */
    int LOOP_MAX                    = 65535;
    int DELAY_MIN                   = 1;
    int DELAY_MAX                   = 65535;//ディレイ最大値
    int DIALOG_SORT                 = 0;

    String DIALOG_BUTTON_OK         = "OK";
    String DIALOG_BUTTON_CANCEL     = "Cancel";

    //保存系   項目
    String[] TOAST_STORAGE_ERROR    = {"ストレージへのアクセスを許可してください。",
            "Please allow storage access permission."};
    String[] MSG_FILE_SAVE          = {"ファイルを作成しています。", "Creating file."};
    String[] MSG_CLEAR              = {"リストをクリアしますか？", "Clear the list?"};
    String[] TOAST_CANCEL           = {"キャンセルしました。", "Canceled."};
    String[] TOAST_STORAGE_READ_ERROR = {"ストレージを読み込めません。",
            "Can not read the storage."};
    String[] TOAST_GALLERY_ERROR    = {"ギャラリーアプリが見つかりません。",
            "Gallery application not found."};
    String[] TOAST_FILE_NOT_ERROR   = {"ファイルが登録されていません。",
            "File is not registered."};
    String[] IMAGE_SAVE             = {"保存", "Save"};

    //保存系   値
    String FILE_NAME_GIF            = ".gif";
    String FILE_MIME_GIF            = "image/gif";

    //入力系   項目
    String[] INPUT_LOOP_MSG         = {"範囲 ( 0 ~ 65535 )\n0 = 無限ループ",
            "MIN ~ MAX ( 0 ~ 65535 )\n0 = Infinity loop"};
    String[] INPUT_LOOP_TITLE   = {"ループ回数", "Loop count"};
    String[] TOAST_INPUT_ERROR      = {"値が不正です。", "Value is invalid."};
    /**
     * One unit is 10 ms: 1 gives 10 ms, 100 gives 1000 ms.
     */
    String[] INPUT_DELAY_MSG        = {"範囲 ( 1 ~ 65535 )\n1 = 10 ms ( 1/100 秒 )\n100 = 1000 ms ( 1 秒 )",
            "MIN ~ MAX ( 1 ~ 65535 )\n1 = 10 ms ( 1/100 sec )\n100 = 1000 ms ( 1 sec )"};
    /**
     * Indexed [language][kind]; kinds 0 and 1 match INPUT_DELAY_CHANGE_DEFAULT and
     * INPUT_DELAY_CHANGE_ITEM, while kind 2 has no constant here.
     */
    String[][] INPUT_DELAY_TITLE ={{"ディレイデフォルト値", "ディレイ変更", "ディレイ一括変更"},
            {"Delay default value", "Delay change", "Delay batch change"}};
    String[] DIALOG_ALPHA_CHANNEL   = {"アルファチャンネル（透過）", "alpha channel(transparent)"};
    String[] DIALOG_MSG_FILE_CREATE_ERROR = {"ファイルを作成に失敗しました。", "Failed to create a file."};
    String[] TOAST_FILE_NUM_ERROR   = {"ファイルは2つ以上登録してください。",
            "Please register 2 or more files."};
    String[] TITLE_PROCESS          = {"処理中", "processing "};
    String[] DIALOG_MSG_SEARCH      = {"お待ちください。", "Please wait."};
    String[] DIALOG_TITLE_SEARCH    = {"画像ファイル検索", "Image file search"};

    //入力系   項目
    String[] TEXT_VIEW_FRAME_SIZE   = {" フレーム", " frame"};
    String[] TEXT_VIEW_ANIMATED_TIME = {" 秒", " sec"};
    //入力系   値
    String TEXT_VIEW_TIME_MS        = "0 ms";
    String TEXT_VIEW_FILE_SIZE      = " KB";
    String TEXT_VIEW_RESOLUTION     = " x ";

    //init系 値
    String[][]   DIALOG_RESIZE_ITEM    = {{"オフ", "160", "240", "320", "480", "520", "640", "720", "800", "960"},
            {"Off", "160", "240", "320", "480", "520", "640", "720", "800", "960"}};
    /**
     * Parallel to DIALOG_RESIZE_ITEM, ten entries each: label position 3 ("320") gives 320,
     * position 0 ("Off") gives RESIZE_OFF.
     */
    int[]       RESIZE_LIST         = {RESIZE_OFF, 160, 240, 320, 480, 520, 640, 720, 800, 960};
    /**
     * Indexed [language][choice], with choice 0 for yes and 1 for no.
     */
    String[][]   DIALOG_ALPHA_CHANNEL_ITEM = {{"あり", "なし"},{"Yes", "No"}};
    /**
     * Nine labels per language, parallel to USE_PALETTE_SIZE_LIST: position 2 ("64") gives 64, and
     * position 8, the monochrome label, gives 0.
     */
    String[][]   DIALOG_USE_PALETTE_SIZE_ITEM = {{"256", "128", "64", "32", "16", "8", "4", "2", "モノクロ"},
                                                 {"256", "128", "64", "32", "16", "8", "4", "2", "Monochrome"}};
    /**
     * Parallel to DIALOG_USE_PALETTE_SIZE_ITEM.
     */
    int[]       USE_PALETTE_SIZE_LIST = {256, 128, 64, 32, 16, 8, 4, 2, PALETTE_MONOCHROME};
    /**
     * Indexed [language][0][sort code]; the middle level holds a single slot, 0, which equals
     * DIALOG_SORT, as does DIALOG_TITLE_SORT's second index.
     */
    String[][][] DIALOG_ITEMS_SORT      = {{{"タイトル昇順", "タイトル降順",
                                             "日付昇順", "日付降順"}},
            {{"Title Ascending", "Title Descending",
                    "Date Ascending", "Date Descending"}}};
    String[][]   DIALOG_TITLE_SORT      = {{"ソート"}, {"Sort"}};
    String[]     TOAST_FILE_NOT_FOUND   = {"ファイルが見つかりません。", "File not found."};
    String[]     TOAST_VIDEO_FILE_ERROR = {"動画ファイルを取得出来ません", "Can not get the video file"};


    //広告表示フラグ
    int DEFAULT_AD             = 0;
    /**
     * Same value as DEFAULT_AD.
     */
    int AD_SHOW                 = 0;

    /**
     * Largest choice in USE_PALETTE_SIZE_LIST.
     */
    int PALETTE_SIZE                = 256;

    /**
     * Extra keys for width, height, animation time, file size and frame count sent in an Intent.
     */
    String INTENT_KEY_WEB_VIEW_HEIGHT       = "height";
    String INTENT_KEY_WEB_VIEW_WIDTH        = "width";
    String INTENT_KEY_WEB_VIEW_ANIMATED_TIME    = "animatedTime";
    String INTENT_KEY_WEB_VIEW_FILE_SIZE    = "fileSize";
    String INTENT_KEY_WEB_VIEW_FRAME_SIZE   = "frameSize";

    //国判定
    int JAPAN                       = 0;
    /**
     * Also the English index into every two-language message array.
     */
    int NOT_JAPAN                   = 1;

    //Intentの拡張データ系キー or フラグ値
    String INTENT_KEY_VIDEO_PATH    = "videoPath";
    String INTENT_KEY_VIDEO_START   = "videoStart";
    String INTENT_KEY_VIDEO_END     = "videoEnd";
    String INTENT_KEY_VIDEO_RESIZE  = "videoResize";

    //Gallery Pickerから
    String INTENT_GALLERY_FILE_PATH = "filePath";
    String INTENT_GALLERY_DELAY     = "delay";
    String INTENT_GALLERY_ERROR     = "error";
    /**
     * Request ids are distinct (3, 9, 4, 10), so each result can be told apart by its id.
     */
    int INTENT_ID_INTERNAL_IMAGE_GALLERY = 3;
    int INTENT_ID_VIDEO_GALLERY     = 9;
    int INTENT_ID_PREVIEW           = 4;
    int INTENT_ID_VIDEO_PREVIEW     = 10;

    /**
     * Declared long, unlike the int error codes above.
     */
    long INTENT_KEY_VIDEO_ERROR     = -1;   //エラー

    //フラグ
    int MODE_DIR                    = 0;
    int MODE_IMAGE                  = 1;

    //ディレイ入力種別
    int INPUT_DELAY_CHANGE_DEFAULT  = 0;
    int INPUT_DELAY_CHANGE_ITEM     = 1;

    //メニュー
    String[][] MENU_GALLERY_TITLE   = {{"追加", "全選択", "ソート"},
                                        {"Add",  "Select all", "Sort"}};
    /**
     * Menu ids equal the positions of their titles in MENU_GALLERY_TITLE.
     */
    int MENU_ADD                    = 0;
    int MENU_SELECT_ALL             = 1;
    int MENU_SORT                   = 2;
}
