package android.support.a;

public final class R {
  public static final class styleable {
    public static final int[] ColorStateListItem;
    
    public static final int ColorStateListItem_android_alpha = 1;
    
    public static final int ColorStateListItem_android_color = 0;
    
    public static final int ColorStateListItem_alpha = 2;
    
    public static final int[] FontFamily;
    
    public static final int[] FontFamilyFont;
    
    public static final int FontFamilyFont_android_font = 0;
    
    public static final int FontFamilyFont_android_fontStyle = 2;
    
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    
    public static final int FontFamilyFont_android_fontWeight = 1;
    
    public static final int FontFamilyFont_android_ttcIndex = 3;
    
    public static final int FontFamilyFont_font = 6;
    
    public static final int FontFamilyFont_fontStyle = 5;
    
    public static final int FontFamilyFont_fontVariationSettings = 8;
    
    public static final int FontFamilyFont_fontWeight = 7;
    
    public static final int FontFamilyFont_ttcIndex = 9;
    
    public static final int FontFamily_fontProviderAuthority = 0;
    
    public static final int FontFamily_fontProviderCerts = 3;
    
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    
    public static final int FontFamily_fontProviderPackage = 1;
    
    public static final int FontFamily_fontProviderQuery = 2;
    
    public static final int[] GradientColor;
    
    public static final int[] GradientColorItem;
    
    public static final int GradientColorItem_android_color = 0;
    
    public static final int GradientColorItem_android_offset = 1;
    
    public static final int GradientColor_android_centerColor = 7;
    
    public static final int GradientColor_android_centerX = 3;
    
    public static final int GradientColor_android_centerY = 4;
    
    public static final int GradientColor_android_endColor = 1;
    
    public static final int GradientColor_android_endX = 10;
    
    public static final int GradientColor_android_endY = 11;
    
    public static final int GradientColor_android_gradientRadius = 5;
    
    public static final int GradientColor_android_startColor = 0;
    
    public static final int GradientColor_android_startX = 8;
    
    public static final int GradientColor_android_startY = 9;
    
    public static final int GradientColor_android_tileMode = 6;
    
    public static final int GradientColor_android_type = 2;
    
    static {
      int[] values = new int[3];
      values[0] = 16843173;
      values[1] = 16843551;
      values[2] = 2130772148;
      ColorStateListItem = values;
      values = new int[6];
      values[0] = 2130772167;
      values[1] = 2130772168;
      values[2] = 2130772169;
      values[3] = 2130772170;
      values[4] = 2130772171;
      values[5] = 2130772172;
      FontFamily = values;
      values = new int[10];
      values[0] = 16844082;
      values[1] = 16844083;
      values[2] = 16844095;
      values[3] = 16844143;
      values[4] = 16844144;
      values[5] = 2130772173;
      values[6] = 2130772174;
      values[7] = 2130772175;
      values[8] = 2130772176;
      values[9] = 2130772177;
      FontFamilyFont = values;
      values = new int[12];
      values[0] = 16843165;
      values[1] = 16843166;
      values[2] = 16843169;
      values[3] = 16843170;
      values[4] = 16843171;
      values[5] = 16843172;
      values[6] = 16843265;
      values[7] = 16843275;
      values[8] = 16844048;
      values[9] = 16844049;
      values[10] = 16844050;
      values[11] = 16844051;
      GradientColor = values;
      values = new int[2];
      values[0] = 16843173;
      values[1] = 16844052;
      GradientColorItem = values;
    }
  }
  
  public static final class attr {
    public static final int alpha = 2130772148;
    
    public static final int font = 2130772174;
    
    public static final int fontProviderAuthority = 2130772167;
    
    public static final int fontProviderCerts = 2130772170;
    
    public static final int fontProviderFetchStrategy = 2130772171;
    
    public static final int fontProviderFetchTimeout = 2130772172;
    
    public static final int fontProviderPackage = 2130772168;
    
    public static final int fontProviderQuery = 2130772169;
    
    public static final int fontStyle = 2130772173;
    
    public static final int fontVariationSettings = 2130772176;
    
    public static final int fontWeight = 2130772175;
    
    public static final int ttcIndex = 2130772177;
  }
  
  public static final class id {
    public static final int action_container = 2131493085;
    
    public static final int action_divider = 2131493096;
    
    public static final int action_image = 2131493086;
    
    public static final int action_text = 2131493087;
    
    public static final int actions = 2131493097;
    
    public static final int async = 2131492915;
    
    public static final int blocking = 2131492916;
    
    public static final int chronometer = 2131493093;
    
    public static final int forever = 2131492917;
    
    public static final int icon = 2131492948;
    
    public static final int icon_group = 2131493098;
    
    public static final int info = 2131493094;
    
    public static final int italic = 2131492918;
    
    public static final int line1 = 2131492870;
    
    public static final int line3 = 2131492871;
    
    public static final int normal = 2131492883;
    
    public static final int notification_background = 2131493088;
    
    public static final int notification_main_column = 2131493090;
    
    public static final int notification_main_column_container = 2131493089;
    
    public static final int right_icon = 2131493095;
    
    public static final int right_side = 2131493091;
    
    public static final int tag_transition_group = 2131492875;
    
    public static final int tag_unhandled_key_event_manager = 2131492876;
    
    public static final int tag_unhandled_key_listeners = 2131492877;
    
    public static final int text = 2131492878;
    
    public static final int text2 = 2131492879;
    
    public static final int time = 2131493092;
    
    public static final int title = 2131492880;
  }
}
