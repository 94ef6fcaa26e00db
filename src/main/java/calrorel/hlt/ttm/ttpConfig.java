/*
 * Holds app-wide static settings: server endpoints, paging and photo sizes, the post status codes
 * used by the upload log, and tables of string and drawable resource ids for report choices,
 * emoticons, tabs and map pointers. Most tables keep 0 at index 0, so index 1 holds the first real
 * entry. getSubChoice maps a main choice position to its table of sub-choices.
 */
package calrorel.hlt.ttm;

public class ttpConfig {
	
	//connection
	public static String SERVERIP = "http://api-host.example/facebook_ttm/";
	public static String WRAPTEXTAPI = "http://www.sansarn.com/WSegClient/sampleBnSegProxy/output.jsp";
	public static String POIAPI = "http://poi.example/mobileapi/search_source.php";
	public static String FBGRAPHAPI = "https://graph.facebook.com/";
	public static String FILEPATH = "/ThaiTourism Monitoring/";
	
	//setting
	public static int defualt_limit = 20;
	public static String POI_SRC = "a"; 
	public static int[] PHOTO_SIZE = {612, 612};
	/**
	 * Status codes are stored in the post log as strings through String.valueOf. coreService
	 * uploads the rows at 2 and rewrites each one to 0 or 1.
	 */
	public static int POST_FAIL = 0;
	public static int POST_SUCESS = 1;
	public static int POST_UPLOADING = 2;
	public static int POST_PROCESSING = 3;
	
	//report factor
	public static int[] eventChoice = {0,R.string.tourism_report_choice_1,R.string.tourism_report_choice_2,R.string.tourism_report_choice_3};
	/**
	 * Parallel to eventChoiceImg_0, so one index gives a choice's label and its icon; the last
	 * entry reuses the label of main choice 3.
	 */
	public static int[] eventChoice_0 = {0, R.string.tourism_report_choice_0_0, R.string.tourism_report_choice_0_1, R.string.tourism_report_choice_0_2, R.string.tourism_report_choice_0_3, R.string.tourism_report_choice_3};
	public static int[] eventChoiceImg_0 = {0, R.drawable.bt_submenu1_1, R.drawable.bt_submenu1_1, R.drawable.bt_submenu1_1, R.drawable.bt_submenu1_1, R.drawable.bt_submenu1_1};
	
	/**
	 * Eight entries, matching eventChoiceImg_1 one to one.
	 */
	public static int[] eventChoice_1 = {0, R.string.tourism_report_choice_1_0, R.string.tourism_report_choice_1_1, R.string.tourism_report_choice_1_2, R.string.tourism_report_choice_1_3, 
														   R.string.tourism_report_choice_1_4, R.string.tourism_report_choice_1_5, R.string.tourism_report_choice_3};
	public static int[] eventChoiceImg_1 = {0, R.drawable.bt_submenu1_1, R.drawable.bt_submenu1_2, R.drawable.bt_submenu1_3, R.drawable.bt_submenu1_4, 
														  R.drawable.bt_submenu1_5, R.drawable.bt_submenu1_6, R.drawable.bt_submenu1_7};
	
	/**
	 * Six entries, matching eventChoiceImg_2 one to one; the last again reuses the label of main
	 * choice 3.
	 */
	public static int[] eventChoice_2 = {0, R.string.tourism_report_choice_2_0, R.string.tourism_report_choice_2_1, R.string.tourism_report_choice_2_2,
														   R.string.tourism_report_choice_2_3, R.string.tourism_report_choice_3};
	public static int[] eventChoiceImg_2 = {0, R.drawable.bt_submenu2_1, R.drawable.bt_submenu2_2, R.drawable.bt_submenu2_3,
														  R.drawable.bt_submenu2_4, R.drawable.bt_submenu2_5};
	
	public static int[] eventChoice_3 = {0, R.string.tourism_report_choice_3};
	public static int[] eventChoiceImg_3 = {0, R.drawable.bt_submenu2_5};
	
	//sub choices of a main choice, null when it has none
	public static int[] getSubChoice(int mainPos){
		// Positions 0 and any value outside 1 to 3 give null. For example getSubChoice(2) returns
		// the six-entry eventChoice_2, and getSubChoice(5) returns null.
		int[] sub = null;
		switch(mainPos){
			case 0:
				break;
			case 1:
				sub = eventChoice_1;
				break;
			case 2:
				sub = eventChoice_2;
				break;
			case 3:
				sub = eventChoice_3;
				break;
		}
		
		return sub;
		
	}
	
	/**
	 * Index 0 is an empty placeholder, so main choice n from 1 to 3 maps to ico_marge_main_(n-1).
	 */
	public static int[] mainMargeIconResId = new int[]{0, R.drawable.ico_marge_main_0, R.drawable.ico_marge_main_1, R.drawable.ico_marge_main_2};
	/**
	 * Emoticon n from 1 to 5 maps to emo_n here and to emo_large_n in the next table.
	 */
	public static int[] emoticonResId = new int[]{0, R.drawable.emo_1, R.drawable.emo_2, R.drawable.emo_3, R.drawable.emo_4, R.drawable.emo_5 };
	public static int[] emoticonLargeResId = new int[]{0, R.drawable.emo_large_1, R.drawable.emo_large_2, R.drawable.emo_large_3, R.drawable.emo_large_4, R.drawable.emo_large_5 };
	/**
	 * Unlike the tables above, this has no placeholder, so tab position 0 is the first label.
	 */
	public static int[] TabsMenu = new int[]{R.string.menu_tab_0, R.string.menu_tab_1, R.string.menu_tab_2};
	
	public static int zoomlv = 15;
	public static int zoomlv_Reg = 15;
	/**
	 * The camera zoom is one level closer than the other two.
	 */
	public static int zoomlv_Cam = 16;
	/**
	 * Default map position as latitude and longitude in degrees.
	 */
	public static double Default_lat = 13.771149;
	public static double Default_lng = 100.490141;
	public static int AnimationDuration = 300;
	
	//point direction
	public static int[] pointerDirection = new int[]{R.drawable.map_pointer, R.drawable.map_pointer_n, R.drawable.map_pointer_ne, R.drawable.map_pointer_e, R.drawable.map_pointer_se, R.drawable.map_pointer_s, R.drawable.map_pointer_sw, R.drawable.map_pointer_w, R.drawable.map_pointer_nw};
	/**
	 * Nine entries: index 0 is N/A, then eight compass points clockwise from N. pointerDirection
	 * uses the same order, with the plain pointer at index 0.
	 */
	public static String[] directionString = new String[]{"N/A", "N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	/**
	 * Nine entries in the same order as directionString.
	 */
	public static String[] directionStringTH = new String[]{"\u2030\u00a1\u00cb\u00a0\u201c\u00a1\u201c\u221a\u2202\u221a\u2013\u222b\u00ff\u2211\u2018\u00bb\u2211\u201c\u00df\u2030\u00a5\u00c8",
			"\u2211\u2018\u00bb\u2021\u00c0\u03c0\u25ca\u00d5",
			"\u2211\u2018\u00bb\u00b5\u2013\u00ab\u2014\u03c0\u00d5\u00d5\u00b0\u2021\u00a9\u2019\u00ac\u00df\u2021\u00c0\u03c0\u25ca\u00d5",
			"\u2211\u2018\u00bb\u00b5\u2013\u00ab\u2014\u03c0\u00d5\u00d5\u00b0",
			"\u2211\u2018\u00bb\u00b5\u2013\u00ab\u2014\u03c0\u00d5\u00d5\u00b0\u2021\u00a9\u2019\u00ac\u00df\u201e\u00b5\u00c8",
			"\u2211\u2018\u00bb\u201e\u00b5\u00c8",
			"\u2211\u2018\u00bb\u00b5\u2013\u00ab\u2014\u03c0\u00b5\u00b0\u2021\u00a9\u2019\u00ac\u00df\u201e\u00b5\u00c8",
			"\u2211\u2018\u00bb\u00b5\u2013\u00ab\u2014\u03c0\u00b5\u00b0",
			"\u2211\u2018\u00bb\u00b5\u2013\u00ab\u2014\u03c0\u00b5\u00b0\u2021\u00a9\u2019\u00ac\u00df\u2021\u00c0\u03c0\u25ca\u00d5"};

}
