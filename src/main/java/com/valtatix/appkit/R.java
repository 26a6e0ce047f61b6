package com.valtatix.appkit;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int account_button_type = 2130968578;

    public static int connect_button_size = 2130968917;

    public static int modalAccent100 = 2130969476;

    public static int modalAccent80 = 2130969477;

    public static int modalAccent90 = 2130969478;

    public static int modalBackground100 = 2130969479;

    public static int modalBackground125 = 2130969480;

    public static int modalBackground150 = 2130969481;

    public static int modalBackground175 = 2130969482;

    public static int modalBackground200 = 2130969483;

    public static int modalBackground225 = 2130969484;

    public static int modalBackground250 = 2130969485;

    public static int modalBackground275 = 2130969486;

    public static int modalBackground300 = 2130969487;

    public static int modalError = 2130969488;

    public static int modalForeground100 = 2130969489;

    public static int modalForeground125 = 2130969490;

    public static int modalForeground150 = 2130969491;

    public static int modalForeground175 = 2130969492;

    public static int modalForeground200 = 2130969493;

    public static int modalForeground225 = 2130969494;

    public static int modalForeground250 = 2130969495;

    public static int modalForeground275 = 2130969496;

    public static int modalForeground300 = 2130969497;

    public static int modalGrayGlass = 2130969498;

    public static int modalMode = 2130969499;

    public static int modalSuccess = 2130969500;

    public static int open_network_select = 2130969570;

    private attr() {
    }
  }

  public static final class drawable {
    public static int browser = 2131230860;

    public static int dao = 2131230891;

    public static int defi = 2131230892;

    public static int defi_alt = 2131230893;

    public static int eth = 2131230902;

    public static int ic_all_wallets = 2131230911;

    public static int ic_browser = 2131230917;

    public static int ic_check = 2131230930;

    public static int ic_chevron_left = 2131230931;

    public static int ic_chevron_right = 2131230932;

    public static int ic_close = 2131230936;

    public static int ic_compass = 2131230938;

    public static int ic_copy = 2131230939;

    public static int ic_disconnect = 2131230940;

    public static int ic_email = 2131230948;

    public static int ic_error = 2131230949;

    public static int ic_external_link = 2131230951;

    public static int ic_forward_chevron = 2131230974;

    public static int ic_google_playstore = 2131230976;

    public static int ic_info = 2131230980;

    public static int ic_mobile = 2131230987;

    public static int ic_question_mark = 2131231003;

    public static int ic_retry = 2131231005;

    public static int ic_scan = 2131231006;

    public static int ic_scan_qr = 2131231008;

    public static int ic_search = 2131231009;

    public static int ic_select_network = 2131231011;

    public static int ic_success = 2131231012;

    public static int ic_swap = 2131231014;

    public static int ic_wallet = 2131231018;

    public static int ic_wallet_connect_logo = 2131231019;

    public static int ic_wallet_connect_qr_logo = 2131231020;

    public static int ic_web = 2131231022;

    public static int layers = 2131231026;

    public static int lock = 2131231027;

    public static int login = 2131231028;

    public static int network = 2131231088;

    public static int nft = 2131231089;

    public static int noun = 2131231103;

    public static int profile = 2131231109;

    public static int system = 2131231311;

    public static int wallet_placeholder = 2131231348;

    public static int walletconnect_blue = 2131231354;

    private drawable() {
    }
  }

  public static final class id {
    public static int AUTO = 2131361793;

    public static int DARK = 2131361797;

    public static int LIGHT = 2131361799;

    public static int MIXED = 2131361801;

    public static int NORMAL = 2131361805;

    public static int SMALL = 2131361811;

    public static int root = 2131362336;

    public static int web3ModalGraph = 2131362515;

    public static int web3ModalSheet = 2131362516;

    private id() {
    }
  }

  public static final class layout {
    public static int view_button = 2131558590;

    public static int view_web3modal = 2131558591;

    private layout() {
    }
  }

  public static final class navigation {
    public static int web3modal_graph = 2131820544;

    private navigation() {
    }
  }

  public static final class style {
    public static int Web3ModalBottomSheetDialogTheme = 2132083538;

    public static int Web3ModalStyle = 2132083539;

    public static int Web3ModalTheme = 2132083540;

    public static int Web3ModalTheme_DialogTheme = 2132083541;

    private style() {
    }
  }

  public static final class styleable {
    public static int AccountButton_account_button_type;

    public static int ConnectButton_connect_button_size;

    public static int Web3Button_account_button_type;

    public static int Web3Button_connect_button_size = 1;

    public static int Web3ModalView_open_network_select;

    /**
     * Attributes for the AccountButton
     */
    public static int[] AccountButton = {2130968578};

    /**
     * Attributes for the ConnectButton
     */
    public static int[] ConnectButton = {2130968917};

    /**
     * Attributes for the Web3Button
     */
    public static int[] Web3Button = {2130968578, 2130968917};

    /**
     * Attributes for the Web3ModalView
     */
    public static int[] Web3ModalView = {2130969570};

    private styleable() {
    }
  }
}
